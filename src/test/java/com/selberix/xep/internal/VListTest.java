/*
 * Writes one element of each kind VList handles and reads them back in order from a copy of its
 * bytes.
 */
package com.selberix.xep.internal;

import org.junit.Test;

import static org.junit.Assert.*;

public class VListTest {

    @Test
    public void readsBackEachElementAsWritten() {
        VList list = new VList();
        list.append(-2);
        list.append(1L << 40);
        list.append("\u00e9t\u00e9");
        // 100 bytes outgrow the first 64-byte array, so the list must grow.
        list.append(new byte[100]);
        list.append((Object) null);
        // A Double has no type of its own and is read back as its text "1.5".
        list.append((Object) 1.5);
        VList read = new VList(list.copyData());
        assertEquals(-2, read.getObject());
        assertEquals(1L << 40, read.getLong());
        assertEquals("\u00e9t\u00e9", read.getString());
        assertArrayEquals(new byte[100], (byte[]) read.getObject());
        assertNull(read.getObject());
        assertEquals("1.5", read.getString());
    }
}
