package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A rescan deploys no built-in beans: those of boot are still in the bean manager.
 */
public class AbstractBeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("addBuiltInBean").insertBefore(
        "if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
        "  return;" +
        "}");
  }
}
