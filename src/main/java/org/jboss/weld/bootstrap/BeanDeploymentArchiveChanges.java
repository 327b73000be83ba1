/*
 * Holds one rescan's result, as built by WebAppBeanDeploymentArchiveUtil.getChanges. The
 * constructor keeps the given sets as they are, without copying them. getAllClasses and
 * getChangedClasses return those sets directly, while the interceptor and decorator getters wrap
 * them read-only.
 */
package org.jboss.weld.bootstrap;

import java.util.Collections;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * What a rescan of one bean deployment archive found: the classes to deploy, the classes that
 * changed, and the interceptor and decorator class names that beans.xml added or removed.
 */
public class BeanDeploymentArchiveChanges {

  private final BeanDeploymentArchive beanDeploymentArchive;
  private final Set<Class<?>> allClasses;
  private final Set<Class<?>> changedClasses;
  private final boolean beansXmlChanged;
  private final Set<String> addedInterceptors;
  private final Set<String> removedInterceptors;
  private final Set<String> addedDecorators;
  private final Set<String> removedDecorators;

  public BeanDeploymentArchiveChanges(BeanDeploymentArchive beanDeploymentArchive, Set<Class<?>> allClasses,
      Set<Class<?>> changedClasses, boolean beansXmlChanged, Set<String> addedInterceptors,
      Set<String> removedInterceptors, Set<String> addedDecorators, Set<String> removedDecorators) {
    this.beanDeploymentArchive = beanDeploymentArchive;
    this.allClasses = allClasses;
    this.changedClasses = changedClasses;
    this.beansXmlChanged = beansXmlChanged;
    this.addedInterceptors = addedInterceptors;
    this.removedInterceptors = removedInterceptors;
    this.addedDecorators = addedDecorators;
    this.removedDecorators = removedDecorators;
  }

  /**
   * The interceptor and decorator name sets are not checked: when getChanges builds this object,
   * any difference in them already makes beansXmlChanged true.
   */
  public boolean isEmpty() {
    return allClasses.isEmpty() && changedClasses.isEmpty() && !beansXmlChanged;
  }

  public BeanDeploymentArchive getBeanDeploymentArchive() {
    return beanDeploymentArchive;
  }

  public boolean isBeansXmlChanged() {
    return beansXmlChanged;
  }

  public Set<Class<?>> getAllClasses() {
    return allClasses;
  }

  public Set<Class<?>> getChangedClasses() {
    return changedClasses;
  }

  /**
   * True only if an interceptor was enabled or disabled. A reorder alone leaves both sets empty,
   * so this returns false while isBeansXmlChanged is true.
   */
  public boolean isXMLInterceptorsChanged() {
    return !addedInterceptors.isEmpty() || !removedInterceptors.isEmpty();
  }

  public boolean isXMLDecoratorsChanged() {
    return !addedDecorators.isEmpty() || !removedDecorators.isEmpty();
  }

  /**
   * These are read-only views, so they still show any later change to the sets given to the
   * constructor.
   */
  public Set<String> getAddedInterceptors() {
    return Collections.unmodifiableSet(addedInterceptors);
  }

  public Set<String> getRemovedInterceptors() {
    return Collections.unmodifiableSet(removedInterceptors);
  }

  public Set<String> getAddedDecorators() {
    return Collections.unmodifiableSet(addedDecorators);
  }

  public Set<String> getRemovedDecorators() {
    return Collections.unmodifiableSet(removedDecorators);
  }

  @Override
  public String toString() {
    // The archive id leads, and beans.xml is mentioned only when it changed.
    return beanDeploymentArchive.getId() + ": classes " + allClasses + ", changed " + changedClasses
        + (beansXmlChanged ? ", beans.xml changed" : "");
  }
}
