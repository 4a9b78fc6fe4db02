/*
 * Checks each Util request against a fresh CacheConnection and persister, reading results back
 * through remoteGetObject and remoteExists. Store tests cover caller-given keys, server-assigned
 * ids and bulk ranges; call tests cover functions, procedures, class methods and their bytes and
 * list forms. Lower-level tests pin down the header layout, the parameter list that
 * writeParameters builds and how empty and null replies are swapped.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.*;

public class UtilTest {
    private CacheConnection connection;
    private EventPersister persister;

    @Before
    public void setUp() {
        connection = new CacheConnection();
        // A new connection per test starts every global's id counter over, so server-assigned ids
        // in each test begin at 1.
        persister = new EventPersister(connection);
    }

    private String fetch(String global, String id) {
        return new String(Util.remoteGetObject(connection, global, id));
    }

    @Test
    public void storeFetchAndExists() {
        Util.remoteStore(connection, "^A(1)".getBytes(), 5, "abc".getBytes(), 3);
        assertEquals("abc", fetch("A", "1"));
        assertTrue(Util.remoteExists(connection, "A", "1"));
        assertFalse(Util.remoteExists(connection, "A", "2"));
        // The connection answers a missing key with an empty array, so an absent object reads as
        // "".
        assertEquals("", fetch("A", "2"));
    }

    @Test
    public void storeUnderIdSendsOnlyDataLength() {
        // Only the given length of 2 is sent, so just "ab" of "abc" is kept.
        Util.remoteStore(connection, "A", "5", "abc".getBytes(), 2);
        assertEquals("ab", fetch("A", "5"));
    }

    @Test
    public void storeWithServerIdReturnsEachNewId() {
        // Each store without an id takes the next value of the counter for ^A: 1, then 2.
        assertEquals(1, Util.remoteStore(connection, persister, "^A".getBytes(), 2, "x".getBytes(), 1));
        assertEquals(2, Util.remoteStore(connection, persister, "^A".getBytes(), 2, "y".getBytes(), 1));
        assertEquals("y", fetch("A", "2"));
    }

    @Test
    public void bulkStoreReturnsEveryIdOfTheRange() {
        long[] ids = Util.bulkRemoteStore(connection, persister, "^A".getBytes(),
                Arrays.asList("x".getBytes(), "yy".getBytes(), "zzz".getBytes()));
        // The reply carries only the first and last id, so Util is expected to fill in the range
        // between them.
        assertArrayEquals(new long[] {1, 2, 3}, ids);
        assertEquals("yy", fetch("A", "2"));
        assertEquals("zzz", fetch("A", "3"));
    }

    @Test
    public void updateReplacesTheObject() {
        Util.remoteStore(connection, "A", "1", "old".getBytes(), 3);
        // The length 3 cuts "newer" to "new" before it replaces "old", and the call itself returns
        // null.
        assertNull(Util.remoteUpdate(connection, persister, "A", "1", 3, "newer".getBytes()));
        assertEquals("new", fetch("A", "1"));
    }

    @Test
    public void functionsAndClassMethodsReturnTheServerResult() {
        connection.define("Add", "Math", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                return (Integer) a[0] + (Integer) a[1];
            }
        });
        // Function and class method both reach the server code registered as "Add Math".
        assertEquals(5, Util.remoteFunction(connection, persister, "Add", "Math", new Object[] {2, 3}));
        assertEquals(9, Util.remoteClassMethod(connection, persister, "Add", "Math", new Object[] {4, 5}));
    }

    @Test
    public void proceduresRunOnTheServer() {
        final List<Object> calls = new ArrayList<Object>();
        connection.define("Log", "R", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                calls.add(a[0]);
                return null;
            }
        });
        Util.remoteProcedure(connection, persister, "Log", "R", new Object[] {"p"});
        Util.remoteVoidClassMethod(connection, persister, "Log", "R", new Object[] {7L});
        // The Long 7L arrives as a Long, since VList keeps that type.
        assertEquals(Arrays.<Object>asList("p", 7L), calls);
    }

    @Test
    public void bytesAndListFormsHandBackTheReply() {
        connection.define("F", "R", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                VList list = new VList();
                list.append((String) a[0]);
                return list.copyData();
            }
        });
        Object[] args = {"v"};
        byte[] reply = Util.remoteBytesFunction(connection, persister, "F", "R", args);
        // The bytes forms hand back the server's raw bytes, here an encoded one-element list, and
        // both forms give the same bytes.
        assertArrayEquals(reply, Util.remoteBytesClassMethod(connection, persister, "F", "R", args));
        assertEquals("v", new VList(reply).getString());
        assertEquals("v", Util.remoteListFunction(connection, persister, "F", "R", args).getString());
        assertEquals("v", Util.remoteListClassMethod(connection, persister, "F", "R", args).getString());
    }

    @Test
    public void undefinedServerCodeThrows() {
        try {
            // Null arguments still reach the server; the failure comes from "No Such" having no
            // code defined, and Util is expected to raise it as an XEPException carrying that
            // text.
            Util.remoteClassMethod(connection, persister, "No", "Such", null);
            fail();
        } catch (XEPException expected) {
            assertTrue(expected.getMessage().contains("No Such"));
        }
    }

    @Test
    public void nullAndEmptyRepliesSwap() {
        connection.define("Echo", "R", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                return a.length == 0 ? null : a[0];
            }
        });
        // Echo returns null when there are no arguments, yet the caller sees ""; the next case
        // shows "" turning into null.
        assertEquals("", Util.remoteFunction(connection, persister, "Echo", "R", null));
        connection.define("Empty", "R", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                return "";
            }
        });
        assertNull(Util.remoteFunction(connection, persister, "Empty", "R", null));
    }

    @Test
    public void remoteMethodSendsItsSubCode() {
        Object reply = Util.remoteMethod(connection, persister, "Handshake", null);
        // The connection answers an unhandled 'F' code with text naming that code, so this reply
        // shows Handshake goes out as function 1.
        assertTrue(((String) reply).contains("function 1 "));
        try {
            Util.remoteMethod(connection, persister, "NoSuchMethod", null);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Unknown XEP function.", expected.getMessage());
        }
    }

    @Test
    public void callApiXEPThrowsTheErrorText() {
        try {
            // Compile goes out as code 5; its non-empty reply text is expected to come back as the
            // exception's message.
            Util.callApiXEP(persister, "Compile");
            fail();
        } catch (XEPException expected) {
            assertTrue(expected.getMessage().contains("function 5 "));
        }
    }

    @Test
    public void loadClassSendsTheTextInChunks() {
        StringBuilder text = new StringBuilder();
        // 9500 lines of five characters give 47500 characters, which must fit in the five parts
        // that code 4 reads.
        for (int i = 0; i < 9500; i++)
            text.append("line\n");
        Util.loadClass(persister, text.toString());
        // The parts are joined and stored under the first id of ^LoadedClass.
        assertEquals(text.toString(), fetch("LoadedClass", "1"));
        try {
            // Each append of the builder to itself doubles it, so 47500 becomes 380000 characters,
            // too long for the five chunks.
            Util.loadClass(persister, text.append(text).append(text).append(text).toString());
            fail();
        } catch (XEPException expected) {
            assertEquals("Class text too long.", expected.getMessage());
        }
    }

    @Test
    public void implementationClassComesFromTheResolver() {
        Util util = new Util();
        // With no resolver set on the persister the answer is null.
        assertNull(util.getImplementationClass(persister, String.class, List.class));
        persister.setInterfaceResolver(new InterfaceResolver() {
            public Class getImplementationClass(Class declaringClass, String fieldName, Class declaredClass) {
                return declaredClass == List.class ? ArrayList.class : null;
            }
        });
        assertEquals(ArrayList.class, util.getImplementationClass(persister, String.class, List.class));
    }

    @Test
    public void headerIsThreeLittleEndianIntsThenXAndTheCode() {
        Util.writeHeader((byte) 'S', 300, 7, 65536);
        // 300 is 0x12C, giving 44, 1, 0, 0; 65536 is 0x10000, giving 0, 0, 1, 0; then 'X' and the
        // code byte.
        assertArrayEquals(new byte[] {44, 1, 0, 0, 7, 0, 0, 0, 0, 0, 1, 0, 'X', 'S'}, Arrays.copyOf(Util.buffer, 14));
    }

    @Test
    public void parametersDropTrailingNullsAndSendEmptyAsNull() {
        // The two trailing nulls are dropped, so the count is 2, and "" is sent as a null element.
        VList list = new VList(Util.writeParameters(persister, "f", "r", new Object[] {"", "a", null, null}));
        assertEquals("f", list.getString());
        assertEquals("r", list.getString());
        assertEquals(2, list.getLong());
        assertNull(list.getObject());
        assertEquals("a", list.getString());
        // Two strings of 6 bytes each, a 5-byte int count, a 1-byte null and the 6-byte "a" add up
        // to 24, which shows the count is written as an int.
        assertEquals(24, list.getLength());
        try {
            // A null with a non-null after it cannot be dropped, so this call throws instead.
            Util.writeParameters(persister, "f", "r", new Object[] {"a", null, "b"});
            fail();
        } catch (XEPException expected) {
            assertTrue(expected.getMessage().contains("right of a null"));
        }
    }
}
