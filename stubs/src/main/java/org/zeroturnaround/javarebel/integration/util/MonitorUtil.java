// Stand-in for the host agent's SDK: per-thread nestable named monitors.
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTH = new ThreadLocal<Map<String, Integer>>() {
    protected Map<String, Integer> initialValue() { return new HashMap<String, Integer>(); }
  };

  public static boolean isActive(String name) { return DEPTH.get().containsKey(name); }

  public static void enter(String name) {
    Integer d = DEPTH.get().get(name);
    DEPTH.get().put(name, d == null ? 1 : d + 1);
  }

  public static void exit(String name) {
    Integer d = DEPTH.get().get(name);
    if (d == null || d <= 1) DEPTH.get().remove(name);
    else DEPTH.get().put(name, d - 1);
  }
}
