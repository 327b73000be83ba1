// Stand-in for the host agent's SDK: loggers printing to System.err.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getLogger(String name) { return new Log(name); }

  private static final class Log implements Logger {
    private final String name;

    Log(String name) { this.name = name; }

    private static boolean on(String p) { return Boolean.getBoolean(p); }

    private static boolean debugOn() { return on("host.log.debug") || on("host.log.trace"); }

    private void print(String level, String msg, Throwable t, Object... args) {
      StringBuilder sb = new StringBuilder(String.valueOf(msg));
      int from = 0;
      for (Object a : args) {
        int i = sb.indexOf("{}", from);
        if (i < 0) {
          if (a instanceof Throwable && t == null) t = (Throwable) a;
          continue;
        }
        String s = String.valueOf(a);
        sb.replace(i, i + 2, s);
        from = i + s.length();
      }
      synchronized (System.err) {
        System.err.println("[" + name + "] " + level + " " + sb);
        if (t != null) t.printStackTrace();
      }
    }

    public void debug(String m) { if (debugOn()) print("DEBUG", m, null); }
    public void debug(String m, Object a) { if (debugOn()) print("DEBUG", m, null, a); }
    public void debug(String m, Object a, Object b) { if (debugOn()) print("DEBUG", m, null, a, b); }
    public void info(String m) { print("INFO", m, null); }
    public void info(String m, Object a) { print("INFO", m, null, a); }
    public void info(String m, Object a, Object b) { print("INFO", m, null, a, b); }
    public void info(String m, Throwable t) { print("INFO", m, t); }
    public void warn(String m) { print("WARN", m, null); }
    public void warn(String m, Object a) { print("WARN", m, null, a); }
    public void warn(String m, Object a, Object b) { print("WARN", m, null, a, b); }
    public void trace(String m) { if (isTraceEnabled()) print("TRACE", m, null); }
    public void trace(String m, Object a) { if (isTraceEnabled()) print("TRACE", m, null, a); }
    public void trace(String m, Object a, Object b) { if (isTraceEnabled()) print("TRACE", m, null, a, b); }
    public void error(String m) { print("ERROR", m, null); }
    public void error(String m, Object a) { print("ERROR", m, null, a); }
    public void error(String m, Object a, Object b) { print("ERROR", m, null, a, b); }
    public void error(String m, Throwable t) { print("ERROR", m, t); }
    public void error(Throwable t) { print("ERROR", String.valueOf(t), t); }
    public void warnEcho(String m) { warn(m); }
    public void errorEcho(String m) { error(m); }
    public void errorEcho(String m, Throwable t) { error(m, t); }
    public boolean isTraceEnabled() { return on("host.log.trace"); }

    public StopWatch createStopWatch(final String watch) {
      final long start = System.nanoTime();
      return new StopWatch() {
        public void stop() { debug("{} took {} ms", watch, (System.nanoTime() - start) / 1000000); }
      };
    }
  }
}
