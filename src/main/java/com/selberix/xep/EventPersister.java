package com.selberix.xep;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.VList;

/**
 * Sends XEP requests over one connection. Making one sets up Util's shared request buffer.
 */
public class EventPersister {
    private final CacheConnection connection;
    private InterfaceResolver interfaceResolver;
    // One list given back through recycleList, kept for the next getList()
    private VList spareList;

    public EventPersister(CacheConnection connection) {
        this.connection = connection;
        Util.initBuffer();
    }

    public CacheConnection getConnection() {
        return connection;
    }

    /**
     * An empty list to write a request into.
     */
    public synchronized VList getList() {
        VList list = spareList;
        spareList = null;
        if (list == null)
            return new VList();
        list.clear();
        return list;
    }

    /**
     * Wraps a reply for reading.
     */
    public VList getList(byte[] data) {
        return new VList(data);
    }

    public synchronized void recycleList(VList list) {
        spareList = list;
    }

    public Object callFunction(String functionName, String routineName, Object... args) {
        return Util.remoteFunction(connection, this, functionName, routineName, args);
    }

    public InterfaceResolver getInterfaceResolver() {
        return interfaceResolver;
    }

    public void setInterfaceResolver(InterfaceResolver interfaceResolver) {
        this.interfaceResolver = interfaceResolver;
    }
}
