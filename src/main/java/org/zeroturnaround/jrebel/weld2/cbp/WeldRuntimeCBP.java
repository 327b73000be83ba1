/*
 * Rewrites Weld's runtime class at load time so that it implements JrWeldRuntime, with one added
 * getter that returns its deploymentManager field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldRuntime;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WeldRuntime implements JrWeldRuntime, so the bootstrap can register its reloader with the
 * deployment manager.
 */
public class WeldRuntimeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrWeldRuntime.class.getName()));
    // The body is compiled against ctClass, so deploymentManager must be a field that the patched
    // class can read.
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.manager.BeanManagerImpl jrGetDeploymentManager() {" +
        "  return deploymentManager;" +
        "}", ctClass));
  }
}
