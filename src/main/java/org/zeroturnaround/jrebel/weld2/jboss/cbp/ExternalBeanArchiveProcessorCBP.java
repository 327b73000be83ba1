package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Leaves ExternalBeanArchiveProcessor as it is: the archives it builds for external modules have no
 * directories to rescan, and as no scanner is handed to them (see JbossBeanDeploymentArchiveCBP)
 * they are not rescannable. Nothing of it runs after deployment.
 */
public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
  }
}
