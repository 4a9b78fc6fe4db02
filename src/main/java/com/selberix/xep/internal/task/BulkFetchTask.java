/*
 * Runnable that fetches each object whose id is in an inclusive range from the class info's
 * global, over the event's persister connection, and puts it into the event under its decimal id
 * string.
 */
package com.selberix.xep.internal.task;

import com.selberix.xep.RemoteEvent;
import com.selberix.xep.internal.ClassInfo;
import com.selberix.xep.internal.Util;

public final class BulkFetchTask implements Runnable {
  private RemoteEvent event;
  private ClassInfo classInfo;
  private int start;
  private int end;
  
  public BulkFetchTask(RemoteEvent e, ClassInfo c, int start, int end) {
    this.start = start;
    this.end = end;
    event = e;
    classInfo = c;
  }

  public void run() {
    // Both ends are inclusive: start 3 and end 5 fetch ids 3, 4 and 5, while start above end
    // fetches nothing.
    for (int id = start; id <= end; id++)
      event.put(String.valueOf(id), Util.remoteGetObject(event.getPersister().getConnection(),
          classInfo.getGlobalName(), String.valueOf(id)));
  }

}
