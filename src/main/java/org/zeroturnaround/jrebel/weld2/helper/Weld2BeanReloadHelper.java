package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Set;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * Rebuilds Weld's metadata of reloaded bean classes.
 */
public class Weld2BeanReloadHelper {

  public static EnhancedAnnotatedType loadEnhancedAnnotationType(Class clazz, BeanManagerImpl beanManager, String bdaId) {
    return beanManager.getServices().get(ClassTransformer.class).getEnhancedAnnotatedType(clazz, bdaId);
  }

  /**
   * The bean is reloaded on the next request that its deployment serves.
   */
  public static void markDirty(Object bean, BeanManagerImpl beanManager) {
    Weld2Reloader reloader = beanManager.getServices().get(Weld2Reloader.class);
    if (reloader != null) {
      reloader.markDirty((JrReloadable) bean);
    }
  }

  public static void recreateObservers(String className, BeanManagerImpl beanManager) {
  }

  public static void recreateObservers(Set changedClasses, BeanManagerImpl beanManager) {
  }
}
