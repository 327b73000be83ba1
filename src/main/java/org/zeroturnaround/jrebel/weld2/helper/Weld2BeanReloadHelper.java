/*
 * Static helpers that rebuild Weld's metadata after a class reload. The annotated type is taken
 * fresh from the ClassTransformer service. A bean can be queued on the Weld2Reloader service. A
 * class's observer methods are dropped and made again from its new type. recreateObservers reads
 * the type through loadEnhancedAnnotationType and clears the observer notifiers last, so the next
 * event resolves against the new observers.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.ObserverMethod;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedMethod;
import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier;
import org.jboss.weld.bean.AbstractClassBean;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.event.ObserverFactory;
import org.jboss.weld.event.ObserverMethodImpl;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.jboss.weld.util.BeanMethods;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * Rebuilds Weld's metadata of reloaded bean classes.
 */
public class Weld2BeanReloadHelper {

  /**
   * The type is looked up by both the class and the bean archive id, through the manager's
   * ClassTransformer service.
   */
  public static EnhancedAnnotatedType loadEnhancedAnnotationType(Class clazz, BeanManagerImpl beanManager, String bdaId) {
    return beanManager.getServices().get(ClassTransformer.class).getEnhancedAnnotatedType(clazz, bdaId);
  }

  /**
   * The bean is reloaded on the next request that its deployment serves.
   */
  public static void markDirty(Object bean, BeanManagerImpl beanManager) {
    Weld2Reloader reloader = beanManager.getServices().get(Weld2Reloader.class);
    // A manager with no Weld2Reloader service leaves the bean as it is; otherwise the bean must
    // implement JrReloadable or the cast throws.
    if (reloader != null) {
      reloader.markDirty((JrReloadable) bean);
    }
  }

  /**
   * Replaces the observer methods that the beans of the class declare with ones made from its
   * current type.
   */
  public static void recreateObservers(String className, BeanManagerImpl beanManager) {
    // Old observers are collected first and removed together, so the loop never changes the list
    // it walks.
    List<ObserverMethod<?>> old = new ArrayList<ObserverMethod<?>>();
    for (ObserverMethod<?> observer : beanManager.getObservers()) {
      if (observer instanceof ObserverMethodImpl && observer.getBeanClass().getName().equals(className)) {
        old.add(observer);
      }
    }
    beanManager.getObservers().removeAll(old);
    for (Bean<?> bean : beanManager.getBeans()) {
      if (bean instanceof AbstractClassBean && bean.getBeanClass().getName().equals(className)) {
        AbstractClassBean classBean = (AbstractClassBean) bean;
        // The archive id comes from the bean's current annotated type, so the new type is loaded
        // for the same archive.
        String bdaId = ((AnnotatedTypeIdentifier) classBean.getAnnotated().getIdentifier()).getBdaId();
        for (Object method : BeanMethods.getObserverMethods(loadEnhancedAnnotationType(bean.getBeanClass(), beanManager, bdaId))) {
          ObserverMethodImpl observer = ObserverFactory.create((EnhancedAnnotatedMethod) method, classBean, beanManager);
          observer.initialize((EnhancedAnnotatedMethod) method);
          beanManager.addObserver(observer);
        }
      }
    }
    // The notifiers are cleared after the list changes, so no earlier resolution survives the
    // swap.
    beanManager.getAccessibleLenientObserverNotifier().clear();
    beanManager.getGlobalLenientObserverNotifier().clear();
    beanManager.getGlobalStrictObserverNotifier().clear();
  }

  /**
   * Each element must be a Class. A changed class with no beans only loses its observers.
   */
  public static void recreateObservers(Set changedClasses, BeanManagerImpl beanManager) {
    for (Object clazz : changedClasses) {
      recreateObservers(((Class<?>) clazz).getName(), beanManager);
    }
  }
}
