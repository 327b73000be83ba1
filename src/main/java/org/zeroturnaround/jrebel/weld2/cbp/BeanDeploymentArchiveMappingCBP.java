package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * BeanDeploymentArchiveMapping implements JrBeanDeploymentArchiveMapping: its own getBeanDeployments
 * gives only the deployments, the added one the map from archive to deployment.
 */
public class BeanDeploymentArchiveMappingCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchiveMapping.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public java.util.Map getBeanDeployments() {" +
        "  return beanDeployments;" +
        "}", ctClass));
  }
}
