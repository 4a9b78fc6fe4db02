/*
 * STAND-IN: the database connection and the server behind it can't be had here. This plain
 * in-memory replacement answers the requests that com.selberix.xep.internal.Util frames, keeping
 * globals as bytes keyed by their text (^Foo(5)). It is not the real driver.
 */
package com.selberix.jdbc;

import com.selberix.xep.internal.VList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CacheConnection {
    private final Map<String, byte[]> globals = new HashMap<String, byte[]>();
    private final Map<String, Long> lastIds = new HashMap<String, Long>();
    private final Map<String, Function<Object[], Object>> serverCode = new HashMap<String, Function<Object[], Object>>();

    /**
     * Defines the server code that 'M' requests run for a function and routine name, or for a class
     * and method name.
     */
    public synchronized void define(String first, String second, Function<Object[], Object> code) {
        serverCode.put(first + ' ' + second, code);
    }

    public void xepCall(byte[] buffer, int length) throws Exception {
        xepCallReturn(buffer, length);
    }

    public int xepCallError(byte[] buffer, int length) throws Exception {
        return xepCallReturn(buffer, length)[0];
    }

    /**
     * Reads the 14-byte header (three little-endian ints, 'X', the function code) and the payload
     * from offset 14.
     */
    public synchronized byte[] xepCallReturn(byte[] buffer, int length) throws Exception {
        int second = readInt(buffer, 4);
        int third = readInt(buffer, 8);
        String key = new String(buffer, 14, second);
        byte function = buffer[13];
        if (function == 'S' || function == 'I') {
            globals.put(key, Arrays.copyOfRange(buffer, 14 + second, 14 + second + third));
            return new byte[0];
        } else if (function == 'K') {
            return reply(store(key, Arrays.copyOfRange(buffer, 14 + second, 14 + second + third)));
        } else if (function == 'B') {
            VList ids = new VList();
            int offset = 14 + second;
            long id = 0;
            for (int i = 0; i < third; i++) {
                int dataLength = readInt(buffer, offset);
                id = store(key, Arrays.copyOfRange(buffer, offset + 4, offset + 4 + dataLength));
                if (i == 0)
                    ids.append(id);
                offset += 4 + dataLength;
            }
            if (offset != 14 + length)
                throw new Exception("Bulk request length " + length + " does not end at its last record.");
            ids.append(id);
            return ids.copyData();
        } else if (function == 'O') {
            byte[] data = globals.get(key);
            return data == null ? new byte[0] : data;
        } else if (function == 'E') {
            return new byte[] {(byte) (globals.containsKey(key) ? 1 : 0)};
        }
        VList request = new VList(Arrays.copyOfRange(buffer, 14, 14 + length));
        if (function == 'F')
            return apiXEP(second, request);
        if (function == 'M')
            return method(second, request);
        throw new Exception("Unknown request code " + (char) function);
    }

    // The arguments follow the list's first element.
    private byte[] apiXEP(int code, VList request) {
        request.getObject();
        if (code == 4) {
            StringBuilder classText = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                Object part = request.getObject();
                classText.append(part == null ? "" : part);
            }
            store("^LoadedClass", classText.toString().getBytes());
            return reply("");
        } else if (code == 8) {
            String key = "^" + request.getString() + "(" + request.getString() + ")";
            int length = (int) request.getLong();
            globals.put(key, Arrays.copyOf((byte[]) request.getObject(), length));
            return reply("");
        }
        return reply("XEP function " + code + " is not carried out by the stand-in server.");
    }

    // Kinds: 0 procedure, 1 function, 2 void class method, 3 class method, 4 and 5 their bytes forms
    private byte[] method(int kind, VList request) throws Exception {
        String name = request.getString() + ' ' + request.getString();
        Function<Object[], Object> code = serverCode.get(name);
        if (code == null)
            throw new Exception("No server code defined for " + name);
        Object[] args = new Object[(int) request.getLong()];
        for (int i = 0; i < args.length; i++)
            args[i] = request.getObject();
        Object result = code.apply(args);
        if (kind == 0 || kind == 2)
            return new byte[0];
        if (kind == 4 || kind == 5)
            return (byte[]) result;
        return reply(result);
    }

    private long store(String global, byte[] data) {
        Long last = lastIds.get(global);
        long id = last == null ? 1 : last + 1;
        lastIds.put(global, id);
        globals.put(global + "(" + id + ")", data);
        return id;
    }

    private static byte[] reply(Object value) {
        VList list = new VList();
        list.append(value);
        return list.copyData();
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16
                | (buffer[offset + 3] & 0xFF) << 24;
    }
}
