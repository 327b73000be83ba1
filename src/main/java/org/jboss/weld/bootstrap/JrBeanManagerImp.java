/*
 * Extends BeanDeploymentArchive with hooks to clear resolver caches and a class's interceptor
 * model, and to register interception models and a bean's chosen decorators. It also provides
 * lookups of beans by interceptor class name and by decorator class.
 */
package org.jboss.weld.bootstrap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.Decorator;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;

public interface JrBeanManagerImp extends BeanDeploymentArchive {

  public void jrClearResolverCaches();
  
  public void jrClearInterceptorModelRegistry(Class clazz);
  
  public void registerInterceptorModel(Object key, InterceptionModel model);
  
  public void registerDecorators(Bean bean, List<Decorator> selectedDecorators);

  Map<String, Set<Class>> getBeansByInterceptorClassName();

  Map<String, Set<Bean>> getBeansByDecoratorClass();

}
