/*
 * Enhanced annotated type that reports change and gives its latest version.
 */
package org.jboss.weld.annotated.enhanced;

public interface JrEnhancedAnnotatedType {

  boolean hasChanged();

  EnhancedAnnotatedType getLatest();

}
