package com.selberix.xep;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects of one class queued for storing, each as its serialized bytes with its id. A null id
 * leaves the id to the server; a bulk store task writes the assigned ids back.
 */
public class Event {
  private final EventPersister persister;
  private final List<String> ids = new ArrayList<String>();
  private final List<byte[]> data = new ArrayList<byte[]>();

  public Event(EventPersister persister) {
    this.persister = persister;
  }

  public EventPersister getPersister() {
    return persister;
  }

  public synchronized void add(String id, byte[] bytes) {
    ids.add(id);
    data.add(bytes);
  }

  public synchronized String getId(int index) {
    return ids.get(index);
  }

  public synchronized void setId(int index, String id) {
    ids.set(index, id);
  }

  /**
   * The first count objects' bytes, in the order they were added.
   */
  public synchronized List<byte[]> getData(int count) {
    return new ArrayList<byte[]>(data.subList(0, count));
  }
}
