// Stand-in for the host agent's SDK: logging API.
package org.zeroturnaround.javarebel;

public interface Logger {
  void debug(String msg);
  void debug(String msg, Object arg);
  void debug(String msg, Object arg1, Object arg2);
  void info(String msg);
  void info(String msg, Object arg);
  void info(String msg, Object arg1, Object arg2);
  void info(String msg, Throwable t);
  void warn(String msg);
  void warn(String msg, Object arg);
  void warn(String msg, Object arg1, Object arg2);
  void trace(String msg);
  void trace(String msg, Object arg);
  void trace(String msg, Object arg1, Object arg2);
  void error(String msg);
  void error(String msg, Object arg);
  void error(String msg, Object arg1, Object arg2);
  void error(String msg, Throwable t);
  void error(Throwable t);
  void warnEcho(String msg);
  void errorEcho(String msg);
  void errorEcho(String msg, Throwable t);
  boolean isTraceEnabled();
  StopWatch createStopWatch(String name);
}
