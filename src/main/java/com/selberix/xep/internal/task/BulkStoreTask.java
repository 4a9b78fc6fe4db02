/*
 * Runnable that stores an event's first count serialized objects in the class info's global, in
 * one of two key modes. With server ids, one bulk call sends every record to the caret-prefixed
 * global, and the returned ids are written back into the event by position. Otherwise, each record
 * is stored on its own under the id the event already holds for it.
 */
package com.selberix.xep.internal.task;

import com.selberix.jdbc.CacheConnection;
import com.selberix.xep.Event;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;

import java.util.List;

public final class BulkStoreTask implements Runnable {
  /** Key types: ids assigned by the server, or ids given by the caller with each object. */
  public static final int SERVER_IDS = 1;
  public static final int CALLER_IDS = 2;

  private final Event event;
  /**
   * Any value other than SERVER_IDS takes the caller-id path in run.
   */
  private final int idKeyType;
  private final ClassInfo classInfo;
  private final int count;

  public BulkStoreTask(Event event, ClassInfo ci, int idKeyType, int count) {
    this.classInfo = ci;
    this.event = event;
    this.idKeyType = idKeyType;
    this.count = count;
  }

  public void run() {
    CacheConnection connection = event.getPersister().getConnection();
    String global = classInfo.getGlobalName();
    List<byte[]> data = event.getData(count);
    if (idKeyType == SERVER_IDS) {
      long[] ids = Util.bulkRemoteStore(connection, event.getPersister(), ('^' + global).getBytes(), data);
      // Entry i of the returned ids is taken as the id of record i, so the array needs at least
      // count entries.
      for (int i = 0; i < count; i++)
        event.setId(i, String.valueOf(ids[i]));
    } else {
      for (int i = 0; i < count; i++)
        Util.remoteStore(connection, global, event.getId(i), data.get(i), data.get(i).length);
    }
  }

}
