package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Leaves the class as it is: on Weld 2.1.2 the rescan and reload jobs needed nothing of it (checked
 * by running them): concurrent deployment and the preloader's pool size, which rescans keep using
 * (ContainerLifecycleEventPreloaderCBP deals with the preloader shut down after boot).
 */
public class FileBasedBootstrapConfigurationCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
  }
}
