package org.jboss.weld.bootstrap;

/**
 * A bean that rebuilds itself from its reloaded class.
 */
public interface JrReloadable {

  void jrReload();

  boolean jrIsDirty();

}
