package com.selberix.xep.internal.task;

import com.selberix.xep.Event;
import com.selberix.xep.internal.ClassInfo;

/**
 * Fields are final, so a task keeps the event, class info, key type and count given at
 * construction.
 */
public final class BulkStoreTask implements Runnable {
  private final Event event;
  private final int idKeyType;
  private final ClassInfo classInfo;
  private final int count;

  public BulkStoreTask(Event event, ClassInfo ci, int idKeyType, int count) {
    this.classInfo = ci;
    this.event = event;
    this.idKeyType = idKeyType;
    this.count = count;
  }

  public void run() {}

}
