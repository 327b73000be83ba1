package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The globally enabled (@Priority) alternatives, interceptors and decorators outlast boot, so that
 * the enablement made again for a changed beans.xml still has them.
 */
public class GlobalEnablementBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("cleanupAfterBoot").setBody("{}");
  }
}
