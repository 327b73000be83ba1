// Stand-in for the host agent's SDK: agent settings.
package org.zeroturnaround.javarebel;

public interface Configuration {
  /** Milliseconds between change checks (system property host.checkInterval, default 1000). */
  int getCheckInterval();
}
