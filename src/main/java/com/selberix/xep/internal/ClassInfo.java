package com.selberix.xep.internal;

/**
 * What a task needs of a class: the name of the global that holds its objects ("Foo" for ^Foo(id)).
 */
public class ClassInfo {
  private final String globalName;

  public ClassInfo(String globalName) {
    this.globalName = globalName;
  }

  public String getGlobalName() {
    return globalName;
  }
}
