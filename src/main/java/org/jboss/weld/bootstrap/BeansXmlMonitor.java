/*
 * Polls a set of beans.xml resources for modification and reports each detected change once to two
 * separate consumers. A poll sets both flags for any modified resource. Each query method polls
 * and then clears only its own flag, so isBeansXmlModified and isBeansXmlChangedForRescan each see
 * the same change one time. The public methods lock on the instance, directly or by delegation, so
 * polling and registration don't overlap.
 */
package org.jboss.weld.bootstrap;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class BeansXmlMonitor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");
  
  /**
   * Keyed by the URL string, so a URL given twice is monitored only once.
   */
  private Map<String, MonitoredResource> monitoredResources = new HashMap<String, MonitoredResource>();
  private boolean isBeansXmlModified = false;
  
  private boolean isBeansXmlChangedForRescan = false;
  
  public BeansXmlMonitor() {
    
  }

  /**
   * Wraps the single URL in a list so registration goes through the synchronized collection
   * version.
   */
  public void createMonitoredResources(URL url) {
    ArrayList<URL> list = new ArrayList<URL>();
    list.add(url);
    createMonitoredResources(list);
  }
  
  public synchronized void createMonitoredResources(Collection<URL> urls) {
    for (URL url : urls) {
      String resourcePath = url.toString();
      if (!monitoredResources.containsKey(resourcePath)) {
        log.info("Monitoring beans.xml: " + resourcePath);
        MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url), true);
        monitoredResources.put(resourcePath, resource);
      }
    }
  }
  
  public synchronized boolean isBeansXmlChangedForRescan() {
    checkBeansXmlModified();
    if (isBeansXmlChangedForRescan) {
      isBeansXmlChangedForRescan = false;
      return true;
    }
    return false;
  }
  
  public synchronized boolean isBeansXmlModified() {
    checkBeansXmlModified();
    // Reported once per change; the rescan flag is left for isBeansXmlChangedForRescan.
    if (isBeansXmlModified) {
      isBeansXmlModified = false;
      return true;
    }
    return false;
  }

  private void checkBeansXmlModified() {
    for (Map.Entry<String, MonitoredResource> entry : monitoredResources.entrySet()) {
      MonitoredResource resource = entry.getValue();
      // The loop does not stop at the first hit, so every modified resource is logged in the same
      // poll.
      if (resource.modified()) {
        isBeansXmlModified = true;
        isBeansXmlChangedForRescan = true;
        log.info("beans.xml modified: " + resource);
      } 
    }
  }

}
