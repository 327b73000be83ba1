// Stand-in for the host agent's SDK: Integration singleton.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class IntegrationFactory {
  public static Integration getInstance() { return Agent.HOST; }
}
