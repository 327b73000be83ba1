package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Leaves the class as it is: on Weld 2.1.2 the rescan and reload jobs needed nothing of it (checked
 * by running them): ProcessProducer events fired for the producers of beans a rescan adds.
 */
public class ProcessProducerImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
  }
}
