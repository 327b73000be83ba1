/*
 * Injection producer type with a jrReload hook, as JrReloadable has for beans.
 */
package org.jboss.weld.injection.producer;

public interface JrInjector {

  void jrReload();

}
