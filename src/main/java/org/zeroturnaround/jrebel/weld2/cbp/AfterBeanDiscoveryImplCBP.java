package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * AfterBeanDiscovery is fired at boot only: extensions observing it again on a rescan would add
 * their beans and observers a second time.
 */
public class AfterBeanDiscoveryImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("fire").insertBefore(
        "if (org.zeroturnaround.javarebel.integration.util.MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
        "  return;" +
        "}");
  }
}
