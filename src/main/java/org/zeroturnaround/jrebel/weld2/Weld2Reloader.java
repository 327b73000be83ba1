/*
 * beforeRequest looks the reloader up among the bean manager's services and runs reload inside the
 * weld-beforeRequest monitor; the bytecode processors test that monitor name to change Weld's
 * behaviour while a rescan deploys. reload is synchronized, so concurrent requests run it one at a
 * time. It rescans through the bootstrap, then reloads the beans that markDirty queued since the
 * last run, in the order they were first marked. A failing rescan or bean reload is logged and
 * stops neither the rest nor the request.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * The Weld service that brings a deployment up to date before a request: it rescans the bean
 * archives and reloads the beans whose classes were reloaded.
 */
public class Weld2Reloader implements Service {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * When false, file events are not trusted and every request rescans.
   */
  public static final boolean USE_FILESYSTEM_NOTIFICATIONS = !"false".equals(System.getProperty("weld2.filesystemNotifications"));

  private static final String MONITOR = "weld-beforeRequest";

  private final JrWeldBootstrap bootstrap;
  /**
   * Insertion-ordered and duplicate-free, so a bean marked twice before a request reloads once.
   */
  private final Set<JrReloadable> dirtyBeans = Collections.synchronizedSet(new LinkedHashSet<JrReloadable>());

  public Weld2Reloader(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
  }

  public static void beforeRequest(BeanManagerImpl beanManager) {
    Weld2Reloader reloader = beanManager == null ? null : beanManager.getServices().get(Weld2Reloader.class);
    if (reloader == null) {
      return;
    }
    MonitorUtil.enter(MONITOR);
    try {
      reloader.reload();
    } finally {
      MonitorUtil.exit(MONITOR);
    }
  }

  public void markDirty(JrReloadable bean) {
    dirtyBeans.add(bean);
  }

  private synchronized void reload() {
    try {
      bootstrap.jrRescan();
    } catch (Exception e) {
      log.error("Rescanning bean archives failed", e);
    }
    List<JrReloadable> beans;
    // Copying and clearing under the set's lock keeps any bean marked during the reloads below for
    // the next request.
    synchronized (dirtyBeans) {
      beans = new ArrayList<JrReloadable>(dirtyBeans);
      dirtyBeans.clear();
    }
    for (JrReloadable bean : beans) {
      try {
        bean.jrReload();
      } catch (Exception e) {
        log.error("Reloading bean " + bean + " failed", e);
      }
    }
  }

  public void cleanup() {
    dirtyBeans.clear();
  }
}
