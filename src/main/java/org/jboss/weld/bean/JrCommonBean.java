package org.jboss.weld.bean;

import javax.enterprise.inject.spi.BeanAttributes;

public interface JrCommonBean {

  void jrUpdateAttributes(BeanAttributes attributes);

  /**
   * The id is a BeanIdentifier in Weld 2.1 and a String in 2.0.
   */
  void jrUpdateId(Object id);

}
