// Stand-in for the host agent's SDK: reports each change of a resource's lastModified once.
package org.zeroturnaround.javarebel.integration.monitor;

import org.zeroturnaround.javarebel.Resource;

public class MonitoredResource {
  private final Resource resource;
  private boolean baselined;
  private long last;

  public MonitoredResource(Resource resource, boolean baselineNow) {
    this.resource = resource;
    if (baselineNow) {
      last = resource.lastModified();
      baselined = true;
    }
  }

  public synchronized boolean modified() {
    long now = resource.lastModified();
    boolean changed = baselined && now != last;
    baselined = true;
    last = now;
    return changed;
  }

  public String toString() { return "MonitoredResource[" + resource.toURL() + "]"; }
}
