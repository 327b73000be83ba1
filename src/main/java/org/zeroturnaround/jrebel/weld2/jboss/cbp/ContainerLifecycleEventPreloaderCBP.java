package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The preloader's executor is shut down after boot, so a rescan preloads nothing.
 */
public class ContainerLifecycleEventPreloaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("preloadContainerLifecycleEvent").insertBefore(
        "if (executor.isShutdown()) {" +
        "  return;" +
        "}");
  }
}
