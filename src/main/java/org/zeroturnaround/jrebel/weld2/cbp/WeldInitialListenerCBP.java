/*
 * Inserts a call to Weld2Reloader.beforeRequest(beanManager) at the start of requestInitialized,
 * so each request first passes through the reloader.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class WeldInitialListenerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage ("javax.servlet");

    // Classes whose direct superclass is WeldInitialListener are left unchanged.
    if (!"org.jboss.weld.servlet.WeldInitialListener".equals(ctClass.getSuperclass().getName())) {
      ctClass.getDeclaredMethod("requestInitialized").insertBefore(
        "{" +
        "  " + Weld2Reloader.class.getName() + ".beforeRequest(beanManager); " +
        "}");
    }
  }
}
