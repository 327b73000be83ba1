package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WeldClassFileServices answers from the deployment's Jandex index, which cleanupAfterBoot drops
 * with its cache; loading a class's annotated type in a rescan would then fail on it. Both are kept:
 * a class added later is not in the index, and Weld falls back to reflection on the
 * ClassFileInfoException that WildFly throws for it.
 */
public class WeldClassFileServicesCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("cleanupAfterBoot").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // The cache and the index are set to null there.
        if (f.isWriter()) {
          f.replace("{}");
        }
      }
    });
  }
}
