package com.selberix.xep;

import java.util.Hashtable;
import java.util.Map;

/**
 * Objects fetched from the server, by id. Several fetch tasks may fill one at once.
 */
public class RemoteEvent {
  private final EventPersister persister;
  private final Map<String, byte[]> objects = new Hashtable<String, byte[]>();

  public RemoteEvent(EventPersister persister) {
    this.persister = persister;
  }

  public EventPersister getPersister() {
    return persister;
  }

  public void put(String id, byte[] data) {
    objects.put(id, data);
  }

  public byte[] get(String id) {
    return objects.get(id);
  }
}
