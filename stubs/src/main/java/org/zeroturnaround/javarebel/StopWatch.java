// Stand-in for the host agent's SDK: timer that logs on stop.
package org.zeroturnaround.javarebel;

public interface StopWatch {
  void stop();
}
