package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * BeanDeployment implements JrBeanDeployment: jrUpdateBeansXml makes the bean manager's enabled
 * interceptors, decorators and alternatives again from its archive's current beans.xml.
 */
public class BeanDeploymentCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDeployment.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateBeansXml() {" +
        "  createEnabled();" +
        "}", ctClass));
  }
}
