/*
 * Wraps every put call inside the init method of Weld's interception model initializer. The
 * original put still runs first and its return value is kept. Afterwards the same key and value
 * are also registered with the bean manager whenever it is a JrBeanManagerImp.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InterceptionModelInitializerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.annotated.slim"); 
    cp.importPackage("org.jboss.weld.interceptor.spi.model");

    ctClass.getDeclaredMethod("init").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches by method name only, so every put call in init is wrapped. $_ = $proceed($$)
        // preserves the original call and its result. The cast of $2 to InterceptionModel runs
        // only when manager is a JrBeanManagerImp.
        if ("put".equals(m.getMethodName())) {//1: SlimAnnotatedType , 2: InterceptionModel
          m.replace("{" +
              " $_ = $proceed($$); " +
              " if (manager instanceof JrBeanManagerImp) { " +
              "  ((JrBeanManagerImp)manager).registerInterceptorModel($1, (InterceptionModel)$2); " +
              " } " +
              "}");
        }
      }
    });
  }
}
