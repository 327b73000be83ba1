package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets a reloaded managed bean take its new slim type: annotatedType is no longer final.
 */
public class AbstractClassBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField field = ctClass.getDeclaredField("annotatedType");
    field.setModifiers(Modifier.clear(field.getModifiers(), Modifier.FINAL));
  }
}
