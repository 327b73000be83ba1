package org.jboss.weld.bootstrap;

import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * A bean deployment archive that can be scanned again while the application runs.
 */
public interface JrBeanDeploymentArchive extends BeanDeploymentArchive {

  BdaClasspathManager getBdaClasspathManager();

  boolean jrIsRescannable();

  boolean isRescanNeeded();

  void rescanFinished();

  void jrRescan();

  BeansXmlMonitor jrGetBeansXmlMonitor();

  void setBeanDefiningAnnotationsFQCN(Set fqcns);

  BeanDeploymentArchiveChanges getChanges();

}
