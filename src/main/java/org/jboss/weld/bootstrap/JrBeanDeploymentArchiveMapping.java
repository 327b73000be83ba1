package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Gives the archive to bean deployment map itself, not only its values.
 */
public interface JrBeanDeploymentArchiveMapping {

  Map<BeanDeploymentArchive, BeanDeployment> getBeanDeployments();

}
