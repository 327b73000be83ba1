/*
 * Slim annotated type that gives a fresh copy once its class reloads.
 */
package org.jboss.weld.annotated.slim;

public interface JrSlimAnnotatedType {

  SlimAnnotatedType getLatest();

}
