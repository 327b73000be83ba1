package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A bean's injection target records the decorators it resolves with its bean manager, so that a
 * beans.xml change can find the beans a decorator applied to.
 */
public class BeanInjectionTargetCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    ctClass.getDeclaredMethod("initializeAfterBeanDiscovery").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("resolveDecorators".equals(m.getMethodName())) {
          m.replace("{" +
              " $_ = $proceed($$); " +
              " if (beanManager instanceof JrBeanManagerImp) { " +
              "  ((JrBeanManagerImp) beanManager).registerDecorators(getBean(), $_); " +
              " } " +
              "}");
        }
      }
    });
  }
}
