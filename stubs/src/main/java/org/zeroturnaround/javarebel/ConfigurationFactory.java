// Stand-in for the host agent's SDK: Configuration singleton.
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.host.Agent;

public class ConfigurationFactory {
  public static Configuration getInstance() { return Agent.HOST; }
}
