package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WeldAnnotationDiscovery answers from the deployment's Jandex index, which cleanupAfterBoot drops;
 * a rescan's ProcessAnnotatedType events would then fail on it. The index is kept: classes added
 * later are not in it, and WildFly answers for those by reflection.
 */
public class WeldAnnotationDiscoveryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("cleanupAfterBoot").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // The writes there set the index (and, in WeldClassFileServices, the cache) to null.
        if (f.isWriter()) {
          f.replace("{}");
        }
      }
    });
  }
}
