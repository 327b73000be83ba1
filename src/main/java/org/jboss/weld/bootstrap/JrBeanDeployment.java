package org.jboss.weld.bootstrap;

/**
 * A bean deployment that applies its archive's beans.xml again.
 */
public interface JrBeanDeployment {

  void jrUpdateBeansXml();

}
