// Stand-in for the host agent's SDK: Reloader singleton.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class ReloaderFactory {
  public static Reloader getInstance() { return Agent.HOST; }
}
