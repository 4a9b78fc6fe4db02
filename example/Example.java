/*
 * Runs one pass over the XEP calls against a CacheConnection and prints what comes back. Util's
 * static calls store objects under a given id, under a server-assigned id and in bulk, then read,
 * test and update them, and call server code that the connection defines. Two BulkStoreTask
 * threads then share one persister, and a BulkFetchTask reads a range of ids back into a
 * RemoteEvent.
 */
import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.RemoteEvent;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;
import com.selberix.xep.internal.task.BulkFetchTask;
import com.selberix.xep.internal.task.BulkStoreTask;

import java.util.Arrays;
import java.util.function.Function;

/**
 * Stores, reads, updates and calls through Util against the in-memory stand-in server in stubs/.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        CacheConnection connection = new CacheConnection();
        // The persister's constructor calls Util.initBuffer, so it is made before any Util request
        // below.
        EventPersister persister = new EventPersister(connection);

        Util.remoteStore(connection, "Person", "7", "Ada".getBytes(), 3);
        // The store at 22 named its own id and does not move the per-global counter, so the first
        // server-assigned id of ^Person is 1 and the bulk store that follows gets 2 and 3.
        long id = Util.remoteStore(connection, persister, "^Person".getBytes(), 7, "Alan".getBytes(), 4);
        long[] ids = Util.bulkRemoteStore(connection, persister, "^Person".getBytes(),
                Arrays.asList("Grace".getBytes(), "Edsger".getBytes()));
        System.out.println("stored ^Person(7), ^Person(" + id + ") and bulk ids " + Arrays.toString(ids));
        System.out.println("^Person(7) = " + new String(Util.remoteGetObject(connection, "Person", "7")));
        System.out.println("^Person(7) exists: " + Util.remoteExists(connection, "Person", "7"));
        // The 8 is the byte length of "Ada King", so the whole new value replaces "Ada".
        Util.remoteUpdate(connection, persister, "Person", "7", 8, "Ada King".getBytes());
        System.out.println("after update ^Person(7) = " + new String(Util.remoteGetObject(connection, "Person", "7")));

        // Registered under "Add Math", the key that the remoteFunction call at 37 sends.
        connection.define("Add", "Math", new Function<Object[], Object>() {
            public Object apply(Object[] a) {
                return (Integer) a[0] + (Integer) a[1];
            }
        });
        System.out.println("Add^Math(2, 3) = " + Util.remoteFunction(connection, persister, "Add", "Math", new Object[] {2, 3}));

        Event event = new Event(persister);
        event.add(null, "Barbara".getBytes());
        event.add(null, "Donald".getBytes());
        Event given = new Event(persister);
        given.add("100", "Niklaus".getBytes());
        // SERVER_IDS with a count of 2 stores both queued objects and writes the assigned ids back
        // into event; the null ids passed to add leave that choice to the server.
        Thread serverIds = new Thread(new BulkStoreTask(event, new ClassInfo("Person"), BulkStoreTask.SERVER_IDS, 2));
        Thread callerIds = new Thread(new BulkStoreTask(given, new ClassInfo("Person"), BulkStoreTask.CALLER_IDS, 1));
        serverIds.start();
        callerIds.start();
        serverIds.join();
        callerIds.join();
        System.out.println("task stored ids " + event.getId(0) + ", " + event.getId(1) + " and " + given.getId(0));

        RemoteEvent fetched = new RemoteEvent(persister);
        // Both ends of the range are fetched, from 1 up to the last id written back into event.
        new BulkFetchTask(fetched, new ClassInfo("Person"), 1, Integer.parseInt(event.getId(1))).run();
        for (int i = 1; i <= Integer.parseInt(event.getId(1)); i++)
            System.out.println("fetched ^Person(" + i + ") = " + new String(fetched.get(String.valueOf(i))));
    }
}
