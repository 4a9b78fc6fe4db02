/*
 * Frames requests in one shared static byte buffer and sends them over a CacheConnection. The
 * buffer holds a 14-byte header (three little-endian ints, then 'X' and a one-byte function code)
 * followed by the payload from offset 14. Each remote method builds its payload, often as a VList
 * from the EventPersister, then takes the buffer's lock. Inside the lock it copies the payload in,
 * writes the header and calls xepCall, xepCallReturn or xepCallError with the payload length,
 * which leaves out the header. initBuffer must run before any remote call, and replies are decoded
 * back through persister lists.
 */
package com.selberix.xep.internal;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.EventPersister;
import com.selberix.xep.InterfaceResolver;
import com.selberix.xep.XEPException;

import java.util.ArrayList;
import java.util.List;

final public class Util {

    /**
     * Shared request area for every connection in the JVM, 50,000,000 bytes once allocated.
     * Locking on it means only one request is framed and sent at a time. Before initBuffer it is
     * null, and the synchronized blocks then throw NullPointerException. A payload longer than its
     * capacity minus 14 makes System.arraycopy throw IndexOutOfBoundsException, which is outside
     * the try blocks and so is not wrapped.
     */
    public static byte[] buffer;
    /**
     * Separate 14-byte header, written only by the private writeHeader(int, byte, int, int).
     */
    private static byte[] header;

    /**
     * Locks the class rather than buffer, so it does not exclude remote calls in progress. The
     * buffer is allocated only on the first call, while header is replaced on every call.
     */
    public static synchronized void initBuffer() {
        if (buffer == null) {
            buffer = new byte[50000000];
            buffer[12] = 'X';
        }
        header = new byte[14];
        header[12] = 'X';
    }

    /**
     * Store request 'S' with a prebuilt global reference. Header slots are total length, global
     * length and data length. Example: 10 global bytes and 50 data bytes fill buffer[14..73] and
     * send length 60.
     */
    public static void remoteStore(CacheConnection jdbcConnection, byte[] globalBytes, int globalBytesLength,
                                   byte[] data, int dataLength) {
        int totalLength = dataLength + globalBytesLength;
        // Copying and sending under the same lock keeps another thread from overwriting the
        // payload between the copy and xepCall.
        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, buffer, globalBytesLength + 14, dataLength);
            writeHeader((byte) 'S', totalLength, globalBytesLength, dataLength);
            try {
                jdbcConnection.xepCall(buffer, totalLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Same framing as the void store but with code 'K', and the reply is read as a single long
     * through a persister list.
     */
    public static long remoteStore(CacheConnection jdbcConnection, EventPersister persister, byte[] globalBytes,
                                   int globalBytesLength, byte[] data, int dataLength) {
        int totalLength = dataLength + globalBytesLength;
        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, buffer, globalBytesLength + 14, dataLength);
            writeHeader((byte) 'K', totalLength, globalBytesLength, dataLength);
            try {
                return asLong(persister, jdbcConnection.xepCallReturn(buffer, totalLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Store with code 'I', building the reference as "^global(id)" with the platform default
     * charset. For example, global "Foo" and id "12" give the 8 bytes "^Foo(12)".
     */
    public static void remoteStore(CacheConnection jdbcConnection, String global, String id, byte[] data, int dataLength) {
        byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
        int globalBytesLength = globalBytes.length;
        int totalLength = dataLength + globalBytesLength;
        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytesLength);
            System.arraycopy(data, 0, buffer, globalBytesLength + 14, dataLength);
            writeHeader((byte) 'I', totalLength, globalBytesLength, dataLength);
            try {
                jdbcConnection.xepCall(buffer, totalLength);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Bulk store 'B': the global reference is followed by each record as a 4-byte length and then
     * its bytes. The dataLength header slot carries the record count instead of a byte length.
     */
    public static long[] bulkRemoteStore(CacheConnection jdbcConnection, EventPersister persister, byte[] globalBytes,
                                         List<byte[]> dataList) {
        int count = dataList.size();
        int globalBytesLength = globalBytes.length;

        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytesLength);
            int offset = globalBytesLength + 14;
            for (int i = 0; i < count; i++) {
                byte[] data = dataList.get(i);
                int dataLen = data.length;
                // The prefix takes 4 bytes, which is why the record starts at offset + 4 and
                // offset advances by dataLen + 4. Example: a 10-byte global and records of 5 and 7
                // bytes move offset 24 to 33 to 44.
                VList.write4ByteInt(buffer, offset, dataLen);
                System.arraycopy(data, 0, buffer, offset + 4, dataLen);
                offset = offset + dataLen + 4;
            }
            // The sent length excludes the header, so in that example it is 44 - 14 = 30 = 10 + 9
            // + 11.
            writeHeader((byte) 'B', offset - 14, globalBytesLength, count);
            try {
                byte[] idBytes = jdbcConnection.xepCallReturn(buffer, offset - 14);
                VList l = persister.getList(idBytes);
                // The reply holds two longs, the first and the last id of an inclusive range. The
                // call is accepted only when that range holds count ids.
                long first = l.getLong();
                long last = l.getLong();
                if (last - first + 1 != count) {
                    throw new XEPException("Error storing data.");
                }
                // With count 1, ids[0] is set to first and then to last, which the range check
                // made equal. With count 0, either the check or ids[0] throws, and the catch wraps
                // it as an XEPException.
                long[] ids = new long[count];
                ids[0] = first;
                ids[count - 1] = last;
                // Fills only the interior ids, since both ends are already set from the reply.
                for (int i = 1; i < count - 1; i++) {
                    ids[i] = first + i;
                }
                return ids;
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * The update request is a list: the literal 3, class name, id, length and data. It is sent
     * with code 'F' and sub-code 8, UpdateObject.
     */
    public static String remoteUpdate(CacheConnection jdbcConnection, EventPersister persister, String className, String id,
                                      int length, byte[] data) {
        // The list comes from the persister's pool and goes back to it through recycleList once
        // its bytes are copied.
        VList vList = persister.getList();
        vList.append(3);
        vList.append(className);
        vList.append(id);
        vList.append(length);
        vList.append(data);
        int vListLength = vList.getLength();
        synchronized (buffer) {
            // The header is written before the payload copy here, which is harmless because the
            // header and payload occupy separate regions of buffer. The global-length slot carries
            // sub-code 8.
            writeHeader((byte) 'F', vListLength, 8, 0);
            System.arraycopy(vList.getData(), 0, buffer, 14, vListLength);
            // Recycled only after arraycopy has moved its bytes into buffer, so a later reuse of
            // the list cannot change the request.
            persister.recycleList(vList);
            try {
                // asString swaps the reply's null and empty string, as described there.
                return asString(persister, jdbcConnection.xepCallReturn(buffer, vListLength));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Fetch 'O': the reference string is the whole payload, so the length and global-length slots
     * are equal and the data slot is 0. The raw reply bytes are returned undecoded.
     */
    public static byte[] remoteGetObject(CacheConnection jdbcConnection, String global, String id) {
        byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytes.length);
            writeHeader((byte) 'O', globalBytes.length, globalBytes.length, 0);
            try {
                return jdbcConnection.xepCallReturn(buffer, globalBytes.length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Existence check 'E' with the same framing as the fetch.
     */
    public static boolean remoteExists(CacheConnection jdbcConnection, String global, String id) {
        byte[] globalBytes = ('^' + global + '(' + id + ')').getBytes();
        synchronized (buffer) {
            System.arraycopy(globalBytes, 0, buffer, 14, globalBytes.length);
            writeHeader((byte) 'E', globalBytes.length, globalBytes.length, 0);
            try {
                int error = jdbcConnection.xepCallError(buffer, globalBytes.length);
                // Only the status value 1 counts as existing; any other value reports false.
                return error == 1;
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Function call 'M' with sub-code 1, whose payload is function name, routine name, argument
     * count and arguments.
     */
    public static Object remoteFunction(CacheConnection jdbcConnection, EventPersister persister, String functionName,
                                        String routineName, Object[] parameters) {
        // Calls aimed at the %apiXEP routine are routed to the 'F' function table instead, and
        // routineName must not be null here.
        if (routineName.equals("%apiXEP"))
            return remoteMethod(jdbcConnection, persister, functionName, parameters);

        byte[] data = writeParameters(persister, functionName, routineName, parameters);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 1, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return asObject(persister, jdbcConnection.xepCallReturn(buffer, length));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Procedure call 'M' with sub-code 0; the reply is read and then discarded.
     */
    public static void remoteProcedure(CacheConnection jdbcConnection, EventPersister persister, String procedureName,
                                       String routineName, Object[] parameters) {
        byte[] data = writeParameters(persister, procedureName, routineName, parameters);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 0, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                jdbcConnection.xepCallReturn(buffer, length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Maps each known method name to an 'F' sub-code from 1 to 17. The payload has only the
     * argument count and arguments, with no names.
     */
    public static Object remoteMethod(CacheConnection jdbcConnection, EventPersister persister, String methodName,
                                      Object[] parameters) {

        // Marshalled before the lock is taken, so list building does not hold up other senders.
        byte[] data = writeParameters(persister, parameters);
        int length = data.length;
        synchronized (buffer) {
            if (methodName.equals("Handshake")) {
                writeHeader((byte) 'F', length, 1, 0);
            } else if (methodName.equals("GetMetaData")) {
                writeHeader((byte) 'F', length, 2, 0);
            } else if (methodName.equals("CompareTimestamp")) {
                writeHeader((byte) 'F', length, 3, 0);
            } else if (methodName.equals("LoadClass")) {
                writeHeader((byte) 'F', length, 4, 0);
            } else if (methodName.equals("Compile")) {
                writeHeader((byte) 'F', length, 5, 0);
            } else if (methodName.equals("DeleteClass")) {
                writeHeader((byte) 'F', length, 6, 0);
            } else if (methodName.equals("DeleteObject")) {
                writeHeader((byte) 'F', length, 7, 0);
            } else if (methodName.equals("UpdateObject")) {
                writeHeader((byte) 'F', length, 8, 0);
            } else if (methodName.equals("DeleteExtent")) {
                writeHeader((byte) 'F', length, 9, 0);
            } else if (methodName.equals("IsExtentEmpty")) {
                writeHeader((byte) 'F', length, 10, 0);
            } else if (methodName.equals("CleanUpExtent")) {
                writeHeader((byte) 'F', length, 11, 0);
            } else if (methodName.equals("StartIndexing")) {
                writeHeader((byte) 'F', length, 12, 0);
            } else if (methodName.equals("StopIndexing")) {
                writeHeader((byte) 'F', length, 13, 0);
            } else if (methodName.equals("WaitForIndexing")) {
                writeHeader((byte) 'F', length, 14, 0);
            } else if (methodName.equals("InsertObjectNoId")) {
                // InsertObjectNoId, sub-code 15, alone decodes its reply with asObject and returns
                // from inside this branch. Every other known name falls through to asString.
                writeHeader((byte) 'F', length, 15, 0);
                System.arraycopy(data, 0, buffer, 14, length);
                try {
                    return asObject(persister, jdbcConnection.xepCallReturn(buffer, length));
                } catch (Exception ex) {
                    throw new XEPException(ex);
                }
            } else if (methodName.equals("InsertObject")) {
                writeHeader((byte) 'F', length, 16, 0);
            } else if (methodName.equals("GetGlobalName")) {
                writeHeader((byte) 'F', length, 17, 0);
            } else {
                // An unknown name throws a plain RuntimeException while holding the lock and
                // before anything is sent.
                throw new RuntimeException("Unknown XEP function.");
            }
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return asString(persister, jdbcConnection.xepCallReturn(buffer, length));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Class method call 'M' sub-code 3 with the payload class name, method name, count and
     * arguments.
     */
    public static Object remoteClassMethod(CacheConnection jdbcConnection, EventPersister persister, String className,
                                           String methodName, Object[] args) {
        byte[] data = writeParameters(persister, className, methodName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 3, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return asObject(persister, jdbcConnection.xepCallReturn(buffer, length));
            } catch (Exception ex) {
                // Only the cause's message is kept, so its stack trace and type are not attached.
                throw new XEPException(ex.getMessage());
            }
        }
    }

    /**
     * Void class method 'M' sub-code 2; the reply is ignored.
     */
    public static void remoteVoidClassMethod(CacheConnection jdbcConnection, EventPersister persister, String className,
                                             String methodName, Object[] args) {
        byte[] data = writeParameters(persister, className, methodName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 2, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                jdbcConnection.xepCallReturn(buffer, length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Returns the raw reply bytes for sub-code 4, the same code remoteListFunction sends.
     */
    public static byte[] remoteBytesFunction(CacheConnection jdbcConnection, EventPersister persister, String functionName,
                                             String routineName, Object[] args) {
        byte[] data = writeParameters(persister, functionName, routineName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 4, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return jdbcConnection.xepCallReturn(buffer, length);
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    public static byte[] remoteBytesClassMethod(CacheConnection jdbcConnection, EventPersister persister, String className,
                                                String methodName, Object[] args) {
        byte[] data = writeParameters(persister, className, methodName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 5, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return jdbcConnection.xepCallReturn(buffer, length);
            } catch (Exception ex) {
                throw new XEPException(ex.getMessage());
            }
        }
    }

    /**
     * Same request as remoteBytesFunction, with the reply wrapped as a VList that the caller then
     * owns and should recycle.
     */
    public static VList remoteListFunction(CacheConnection jdbcConnection, EventPersister persister, String functionName,
                                           String routineName, Object[] args) {
        byte[] data = writeParameters(persister, functionName, routineName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 4, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return asVList(persister, jdbcConnection.xepCallReturn(buffer, length));
            } catch (Exception ex) {
                throw new XEPException(ex);
            }
        }
    }

    /**
     * Same request as remoteBytesClassMethod, sub-code 5, with the reply returned as a VList.
     */
    public static VList remoteListClassMethod(CacheConnection jdbcConnection, EventPersister persister, String className,
                                              String methodName, Object[] args) {
        byte[] data = writeParameters(persister, className, methodName, args);
        int length = data.length;
        synchronized (buffer) {
            writeHeader((byte) 'M', length, 5, 0);
            System.arraycopy(data, 0, buffer, 14, length);
            try {
                return asVList(persister, jdbcConnection.xepCallReturn(buffer, length));
            } catch (Exception ex) {
                throw new XEPException(ex.getMessage());
            }
        }
    }

    /**
     * Fills the separate header array in a different slot order from the public writeHeader. Bytes
     * 0–3 take len, 4–7 take hasIds and 8–11 take count, each little-endian.
     */
    private static void writeHeader(int len, byte function, int count, int hasIds) {
        header[0] = (byte) len;
        header[1] = (byte) (len >> 8);
        header[2] = (byte) (len >> 16);
        header[3] = (byte) (len >> 24);
        header[4] = (byte) hasIds;
        header[5] = (byte) (hasIds >> 8);
        header[6] = (byte) (hasIds >> 16);
        header[7] = (byte) (hasIds >> 24);
        header[8] = (byte) count;
        header[9] = (byte) (count >> 8);
        header[10] = (byte) (count >> 16);
        header[11] = (byte) (count >> 24);
        header[12] = (byte) 'X';
        header[13] = function;
    }

    /**
     * Treats both null and the empty string from callFunction as success, and any other string is
     * thrown as the error message. Because asString swaps the two, neither an empty nor a null
     * server reply counts as an error.
     */
    public static void callApiXEP(EventPersister persister, String tag, Object... args) {
        String error = (String) persister.callFunction(tag, "%apiXEP", args);
        if (error != null && !error.equals(""))
            throw new XEPException(error);
    }

    /**
     * Sends class text as exactly five string arguments, split into 30,000-character slices and
     * padded with "". Example: 70,000 characters give slices [0,30000), [30000,60000),
     * [60000,70000), "", "". checkParameters turns each "" padding into a null element. Slicing is
     * by char count, not encoded bytes.
     */
    static void loadClass(EventPersister persister, String classText) {
        // Each bound is strict, so text of exactly 30,000 characters takes the two-argument branch
        // with an empty second slice.
        if (classText.length() < 30000) {
            callApiXEP(persister, "LoadClass", classText, "", "", "", "");
        } else if (classText.length() < 60000) {
            callApiXEP(persister, "LoadClass", classText.substring(0, 30000), classText.substring(30000), "", "", "");
        } else if (classText.length() < 90000) {
            callApiXEP(persister, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText
                    .substring(60000), "", "");
        } else if (classText.length() < 120000) {
            callApiXEP(persister, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText
                    .substring(60000, 90000), classText.substring(90000), "");
        } else if (classText.length() < 150000) {
            callApiXEP(persister, "LoadClass", classText.substring(0, 30000), classText.substring(30000, 60000), classText
                    .substring(60000, 90000), classText.substring(90000, 120000), classText.substring(120000));
        } else
            throw new XEPException("Class text too long.");
    }

    /**
     * Little-endian write into buffer: 258 at offset 0 stores 2, 1, 0, 0.
     */
    private static void write4ByteInt(int offset, int i) {
        buffer[offset] = (byte) i;
        buffer[offset+1] = (byte) (i >> 8);
        buffer[offset+2] = (byte) (i >> 16);
        buffer[offset+3] = (byte) (i >> 24);
    }

    // 14-byte header: three little-endian ints, then 'X' and the function code
    public static void writeHeader(byte function, int length, int globalLength, int dataLength) {
        // 'X' is rewritten on every request, so the byte initBuffer set is not relied on.
        buffer[12] = 'X';
        buffer[13] = function;
        write4ByteInt(0, length);
        write4ByteInt(4, globalLength);
        write4ByteInt(8, dataLength);
    }

    /**
     * Reads one string from the reply and swaps its empty values: null becomes "", and "" becomes
     * null. The list is recycled before the result is returned.
     */
    private static String asString(EventPersister persister, byte[] bytes) {
        VList vList = persister.getList(bytes);
        String str = vList.getString();
        persister.recycleList(vList);
        if (str == null) return "";
        if (str.equals("")) return null;
        return str;
    }

    /**
     * Same null/"" swap as asString, applied to any decoded object.
     */
    private static Object asObject(EventPersister persister, byte[] bytes) {
        VList vList = persister.getList(bytes);
        Object obj = vList.getObject();
        persister.recycleList(vList);
        if (obj == null) return "";
        if (obj.equals("")) return null;
        return obj;
    }

    /**
     * Reads only the first long of the reply.
     */
    private static long asLong(EventPersister persister, byte[] bytes) {
        VList vList = persister.getList(bytes);
        long l = vList.getLong();
        persister.recycleList(vList);
        return l;
    }

    /**
     * Does not recycle; the returned list stays in use by the caller.
     */
    private static VList asVList(EventPersister persister, byte[] bytes) {
        return persister.getList(bytes);
    }

    /**
     * Two strings with no count field, unlike the overloads that go through marshalParameters.
     */
    public static byte[] writeParameters(EventPersister persister, String first, String second) {
        VList vList = persister.getList();
        vList.append(first);
        vList.append(second);
        byte[] bytes = vList.copyData();
        persister.recycleList(vList);
        return bytes;
    }

    /**
     * Layout: function or class name, routine or method name, then the count and arguments from
     * marshalParameters.
     */
    public static byte[] writeParameters(EventPersister persister, String functionName, String routineName,
                                         Object[] parameters) {
        VList vList = persister.getList();
        vList.append(functionName);
        vList.append(routineName);
        return marshalParameters(vList, parameters, persister);
    }

    /**
     * Layout: one name, then the count and arguments.
     */
    public static byte[] writeParameters(EventPersister persister, String className, Object[] parameters) {
        VList vList = persister.getList();
        vList.append(className);
        return marshalParameters(vList, parameters, persister);
    }

    /**
     * Layout: just the count and arguments, used by remoteMethod.
     */
    private static byte[] writeParameters(EventPersister persister, Object[] parameters) {
        return marshalParameters(persister.getList(), parameters, persister);
    }

    /**
     * The count written is the checked list's size, so trailing nulls dropped by checkParameters
     * are not counted. copyData is taken before recycleList returns the list.
     */
    private static byte[] marshalParameters(VList vList, Object[] parameterArray, EventPersister persister) {
        List<Object> parameters = checkParameters(parameterArray);
        vList.append(parameters.size());
        for (int i = 0; i < parameters.size(); i++)
            vList.append(parameters.get(i));
        byte[] bytes = vList.copyData();
        persister.recycleList(vList);
        return bytes;
    }

    /**
     * Example: {"a", "", null, null} yields ["a", null], with the "" sent as null and the trailing
     * nulls dropped. {"a", null, "b"} throws, and a null array yields an empty list.
     */
    private static List<Object> checkParameters(Object[] parameters) {
        List<Object> parameterList = new ArrayList<Object>();
        if (parameters == null)
            return parameterList;
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i] == null) {
                for (int j = i + 1; j < parameters.length; j++)
                    if (parameters[j] != null)
                        throw new XEPException("Cannot pass a non-null argument to the right of a null argument.");
            } else if (parameters[i] instanceof String && ((String) parameters[i]).equals(""))
                parameterList.add(null);
            else
                parameterList.add(parameters[i]);
        // The empty-to-null mapping means an explicit empty string always reaches the server as a
        // null element.
        return parameterList;
    }

    /**
     * Builds a stream OID list of id, stream class name and "^" + globalName. The class name is
     * the binary or character global stream depending on the flag.
     */
    private static byte[] stitchOID(EventPersister persister, String globalName, long id, boolean binary) {
        VList list = persister.getList();
        list.append(id);
        if (binary) list.append("%Stream.GlobalBinary");
        else list.append("%Stream.GlobalCharacter");
        list.append("^" + globalName);
        byte[] oid = list.copyData();
        persister.recycleList(list);
        return oid;
    }

    /**
     * Same little-endian write as write4ByteInt, but returns the offset just past it so calls can
     * be chained; for example, offset 14 returns 18.
     */
    public static int set4ByteInt(int number, int offset) {
        buffer[offset] = (byte) number;
        buffer[offset + 1] = (byte) (number >> 8);
        buffer[offset + 2] = (byte) (number >> 16);
        buffer[offset + 3] = (byte) (number >> 24);
        return offset + 4;
    }

    /**
     * An instance method on this otherwise static class that asks the persister's resolver for the
     * implementation class, passing null as its second argument.
     */
    Class getImplementationClass(EventPersister persister, Class declaringClass, Class clazz) {
        InterfaceResolver interfaceResolver = persister.getInterfaceResolver();
        // Without a resolver, the method returns null rather than throwing.
        if (interfaceResolver == null)
            return null;
        return interfaceResolver.getImplementationClass(declaringClass, null, clazz);
    }
}
