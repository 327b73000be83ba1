package org.jboss.weld.bootstrap;

import org.jboss.weld.bootstrap.spi.Deployment;

/**
 * Bootstrap operations used to deploy again after boot.
 */
public interface JrWeldBootstrap {

  Deployment jrGetDeployment();

  void jrDeployBeans();

  void jrRescan();

}
