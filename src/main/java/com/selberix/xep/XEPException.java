package com.selberix.xep;

/**
 * Unchecked error of any XEP request.
 */
public class XEPException extends RuntimeException {

    public XEPException(String message) {
        super(message);
    }

    public XEPException(Throwable cause) {
        super(cause);
    }
}
