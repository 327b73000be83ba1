// Stand-in for the host agent's SDK: ResourceIntegration singleton.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class ResourceIntegrationFactory {
  public static ResourceIntegration getInstance() { return Agent.HOST; }
}
