/*
 * Runs BulkStoreTask and BulkFetchTask directly on the calling thread against a fresh connection,
 * then checks the stored globals and the ids or objects the tasks wrote back.
 */
package com.selberix.xep.internal.task;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.Event;
import com.selberix.xep.EventPersister;
import com.selberix.xep.RemoteEvent;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class BulkTasksTest {
  private CacheConnection connection;
  private EventPersister persister;

  @Before
  public void setUp() {
    connection = new CacheConnection();
    persister = new EventPersister(connection);
  }

  @Test
  public void storeWithServerIdsWritesThemBack() {
    Event event = new Event(persister);
    event.add(null, "a".getBytes());
    event.add(null, "b".getBytes());
    event.add(null, "c".getBytes());
    // A count of 2 stores just the first two objects, ids 1 and 2, so the third keeps its null id
    // and ^Foo(3) is never written.
    new BulkStoreTask(event, new ClassInfo("Foo"), BulkStoreTask.SERVER_IDS, 2).run();
    assertEquals("2", event.getId(1));
    assertNull(event.getId(2));
    assertEquals("b", new String(Util.remoteGetObject(connection, "Foo", "2")));
    assertFalse(Util.remoteExists(connection, "Foo", "3"));
  }

  @Test
  public void storeWithCallerIdsKeepsThem() {
    Event event = new Event(persister);
    event.add("10", "a".getBytes());
    event.add("x", "b".getBytes());
    // With CALLER_IDS each object is stored under its own id text, even a non-number such as "x".
    new BulkStoreTask(event, new ClassInfo("Foo"), BulkStoreTask.CALLER_IDS, 2).run();
    assertEquals("b", new String(Util.remoteGetObject(connection, "Foo", "x")));
    assertEquals("a", new String(Util.remoteGetObject(connection, "Foo", "10")));
  }

  @Test
  public void fetchReadsTheRangeBothEndsIncluded() {
    Util.remoteStore(connection, "Foo", "1", "a".getBytes(), 1);
    Util.remoteStore(connection, "Foo", "2", "b".getBytes(), 1);
    RemoteEvent fetched = new RemoteEvent(persister);
    // Fetching from 2 down to 1 covers no ids, so nothing is put; both ends are included when the
    // range runs upward.
    new BulkFetchTask(fetched, new ClassInfo("Foo"), 2, 1).run();
    assertNull(fetched.get("1"));
    new BulkFetchTask(fetched, new ClassInfo("Foo"), 1, 2).run();
    assertEquals("a", new String(fetched.get("1")));
    assertEquals("b", new String(fetched.get("2")));
  }
}
