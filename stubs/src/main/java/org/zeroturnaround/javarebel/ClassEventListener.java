// Stand-in for the host agent's SDK: class load/reload callback.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_LOADED = 0;
  int EVENT_RELOADED = 1;
  int EVENT_DEPENDENCY_RELOADED = 2;
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass);
  int priority();
}
