/*
 * Weld runtime that exposes the bean manager of its deployment.
 */
package org.jboss.weld.bootstrap;

import org.jboss.weld.manager.BeanManagerImpl;

public interface JrWeldRuntime {

  BeanManagerImpl jrGetDeploymentManager();

}
