package com.selberix.xep.internal;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * The list encoding of every payload and reply. Each element is a type byte, then its value: ints
 * and longs little-endian, strings as UTF-8 and byte arrays each behind a 4-byte length. Elements
 * are read back in the order they were written.
 */
public class VList {
    private static final byte NULL = 0;
    private static final byte INT = 1;
    private static final byte LONG = 2;
    private static final byte STRING = 3;
    private static final byte BYTES = 4;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] data;
    private int length;
    private int position;

    public VList() {
        data = new byte[64];
    }

    /**
     * Wraps received bytes for reading.
     */
    public VList(byte[] data) {
        this.data = data;
        length = data.length;
    }

    /**
     * Empties the list so that it can be written again.
     */
    public void clear() {
        length = 0;
        position = 0;
    }

    public void append(int i) {
        reserve(5);
        data[length] = INT;
        write4ByteInt(data, length + 1, i);
        length += 5;
    }

    public void append(long l) {
        reserve(9);
        data[length++] = LONG;
        for (int k = 0; k < 8; k++)
            data[length++] = (byte) (l >> (8 * k));
    }

    public void append(String s) {
        if (s == null) {
            reserve(1);
            data[length++] = NULL;
        } else
            append(STRING, s.getBytes(UTF8));
    }

    public void append(byte[] bytes) {
        if (bytes == null)
            append((String) null);
        else
            append(BYTES, bytes);
    }

    /**
     * Null, Integer, Long, String and byte[] keep their type; any other value is sent as its text.
     */
    public void append(Object o) {
        if (o == null || o instanceof String)
            append((String) o);
        else if (o instanceof Integer)
            append(((Integer) o).intValue());
        else if (o instanceof Long)
            append(((Long) o).longValue());
        else if (o instanceof byte[])
            append((byte[]) o);
        else
            append(String.valueOf(o));
    }

    private void append(byte type, byte[] bytes) {
        reserve(5 + bytes.length);
        data[length] = type;
        write4ByteInt(data, length + 1, bytes.length);
        System.arraycopy(bytes, 0, data, length + 5, bytes.length);
        length += 5 + bytes.length;
    }

    private void reserve(int size) {
        if (length + size > data.length)
            data = Arrays.copyOf(data, Math.max(2 * data.length, length + size));
    }

    public int getLength() {
        return length;
    }

    /**
     * The internal array; only its first getLength() bytes belong to the list.
     */
    public byte[] getData() {
        return data;
    }

    public byte[] copyData() {
        return Arrays.copyOf(data, length);
    }

    /**
     * Reads an int or a long element.
     */
    public long getLong() {
        return ((Number) getObject()).longValue();
    }

    public String getString() {
        return (String) getObject();
    }

    /**
     * Reads the next element as the type it was written with; a null element reads as null.
     */
    public Object getObject() {
        byte type = data[position++];
        if (type == NULL)
            return null;
        if (type == LONG) {
            position += 8;
            return read(position - 8, 8);
        }
        int value = (int) read(position, 4);
        position += 4;
        if (type == INT)
            return value;
        position += value;
        if (type == STRING)
            return new String(data, position - value, value, UTF8);
        return Arrays.copyOfRange(data, position - value, position);
    }

    private long read(int offset, int size) {
        long value = 0;
        for (int k = size - 1; k >= 0; k--)
            value = (value << 8) | (data[offset + k] & 0xFF);
        return value;
    }

    /**
     * Little-endian write, as Util's own.
     */
    public static void write4ByteInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
