/*
 * Checks that the plugin activates only when Weld's ConcurrentBeanDeployer class can be found.
 * visible() finds class files on the test's loader but hides the one class it is given. Passing
 * null hides nothing, because no class name equals null.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class Weld2PluginTest {

  private static ClassResourceSource visible(final String hidden) {
    return new ClassResourceSource() {
      public org.zeroturnaround.javarebel.Resource getClassResource(String className) {
        // getClass() here is the anonymous class, which has the same loader as the test.
        URL url = getClass().getClassLoader().getResource(className.replace('.', '/') + ".class");
        return url == null || className.equals(hidden) ? null : ResourceUtil.asResource(url);
      }
    };
  }

  @Test
  public void activatesOnlyWithAWeldThatHasConcurrentBeanDeployer() {
    ClassLoader cl = getClass().getClassLoader();
    assertTrue(new Weld2Plugin().checkDependencies(cl, visible(null)));
    assertFalse(new Weld2Plugin().checkDependencies(cl, visible("org.jboss.weld.bootstrap.ConcurrentBeanDeployer")));
  }
}
