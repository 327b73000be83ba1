/*
 * Makes the Weld startup class implement JrWeldBootstrap. The added methods work on its deployment
 * and bdaMapping fields, so bootstrap code that delegates through this interface reaches them.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanDiscoveryHelper;

public class WeldStartupCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    addJrWeldBootstrapInterface(cp, ctClass);
  }

  private void addJrWeldBootstrapInterface(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public " + Deployment.class.getName() + " jrGetDeployment() {" +
            "  return this.deployment;" +
            "}", ctClass));
    // Deploys the beans again, then sets this startup's own container to INITIALIZED.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrDeployBeans() { " +
            " deployBeans(); " +
            " getContainer().setState(org.jboss.weld.ContainerState.INITIALIZED);" +
            "}", ctClass));
    // Bean deployments come from casting bdaMapping to JrBeanDeploymentArchiveMapping, so that
    // cast must hold for the mapping object at run time.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
            "  return " + Weld2BeanDiscoveryHelper.class.getName() + ".jrRescan(this, deployment, ((JrBeanDeploymentArchiveMapping)bdaMapping).getBeanDeployments());" +
            "}", ctClass));
  }
}
