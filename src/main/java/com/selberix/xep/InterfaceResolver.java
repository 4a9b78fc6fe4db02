package com.selberix.xep;

/**
 * Implemented by the library's caller and handed to the persister: names the class to use for a
 * field whose declared type is an interface or abstract class.
 */
public interface InterfaceResolver {

    Class getImplementationClass(Class declaringClass, String fieldName, Class declaredClass);
}
