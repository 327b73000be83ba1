// Stand-in for the host agent's SDK: class reloading API.
package org.zeroturnaround.javarebel;

public interface Reloader {
  boolean isReloadableClass(Class<?> c);
  void addHierarchyReloadListener(Class<?> c, ClassEventListener l);
  void addClassReloadListener(ClassEventListener l);
}
