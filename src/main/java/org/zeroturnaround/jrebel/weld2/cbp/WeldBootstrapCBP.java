/*
 * Patches the Weld bootstrap class to create a Weld2Reloader and register it as a service, and to
 * implement JrWeldBootstrap. Two layouts are handled, chosen by whether a weldStartup field
 * exists. Without it (the 2.0 form), the added methods work on the bootstrap's own deployment
 * fields. With it (the 2.1 form), every constructor copies weldStartup into _weldStartup, and the
 * added methods delegate to that object.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.JrWeldRuntime;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanDiscoveryHelper;

public class WeldBootstrapCBP extends JavassistClassBytecodeProcessor {

  // Weld 2.1 API signatures:
  public static final String START_CONTAINER_METHOD_SIGNATURE_21 = "(Ljava/lang/String;Lorg/jboss/weld/bootstrap/api/Environment;Lorg/jboss/weld/bootstrap/spi/Deployment;)Lorg/jboss/weld/bootstrap/api/Bootstrap;";

  // Weld 2.0 API signatures:
  public static final String START_CONTAINER_METHOD_SIGNATURE_20 = "(Lorg/jboss/weld/bootstrap/api/Environment;Lorg/jboss/weld/bootstrap/spi/Deployment;)Lorg/jboss/weld/bootstrap/api/Bootstrap;";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    // _reloader stays null until startContainer runs.
    ctClass.addField(CtField.make("private " + Weld2Reloader.class.getName() + " _reloader;", ctClass));
    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    // With a weldStartup field the class has the 2.1 layout: the delegating methods need
    // _weldStartup, which the constructor patch fills.
    if (!isWeld20(ctClass)) {
      ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.WeldStartup _weldStartup;", ctClass));
      patch21Constructors(ctClass);
      addJrWeldBootstrap21Interface(cp, ctClass);
    } else {
      addJrWeldBootstrap20Interface(cp, ctClass);
    }

    if (isWeld20(ctClass)) {
      CtMethod startContainerMethod = ctClass.getMethod("startContainer", START_CONTAINER_METHOD_SIGNATURE_20);
      // The reloader is added to the deployment's services before the original body runs, then to
      // the deployment manager's services after it returns.
      startContainerMethod.insertBefore("_reloader = new " + Weld2Reloader.class.getName() + " (this);"
          + "$2.getServices().add(_reloader.getClass(), _reloader);");
      startContainerMethod.insertAfter("deploymentManager.getServices().add(_reloader.getClass(), _reloader);");
    } else {
      CtMethod startContainerMethod = ctClass.getMethod("startContainer", START_CONTAINER_METHOD_SIGNATURE_21);
      startContainerMethod.insertBefore("_reloader = new " + Weld2Reloader.class.getName() + " (this);"
          + "$3.getServices().add(_reloader.getClass(), _reloader);");
      // The runtime field is cast to JrWeldRuntime to reach its deployment manager; the cast holds
      // only if the runtime's class implements that interface.
      startContainerMethod.insertAfter("((" + JrWeldRuntime.class.getName() + ")weldRuntime).jrGetDeploymentManager().getServices().add(_reloader.getClass(), _reloader);");
    }
  }

  /**
   * Every declared constructor copies weldStartup at its end, so any constructor leaves
   * _weldStartup set.
   */
  private void patch21Constructors(CtClass ctClass)
      throws CannotCompileException {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("_weldStartup = weldStartup;");
    }
  }

  private void addJrWeldBootstrap20Interface(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public " + Deployment.class.getName() + " jrGetDeployment() {" +
            "  return this.deployment;" +
            "}", ctClass));
    // Deploys the beans again and then marks the global container INITIALIZED.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrDeployBeans() { " +
            " deployBeans(); " +
            " org.jboss.weld.Container.instance().setState(org.jboss.weld.ContainerState.INITIALIZED);" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() { return " + Weld2BeanDiscoveryHelper.class.getName() +
            ".jrRescan(this, deployment, beanDeployments);" +
            "}", ctClass));
  }

  /**
   * Each method casts _weldStartup to JrWeldBootstrap, so that object's class must already
   * implement the interface or the call fails at run time.
   */
  private void addJrWeldBootstrap21Interface(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public " + Deployment.class.getName() + " jrGetDeployment() {" +
            "  return ((" + JrWeldBootstrap.class.getName() + ")_weldStartup).jrGetDeployment();" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrDeployBeans() { " +
            " ((" + JrWeldBootstrap.class.getName() + ")_weldStartup).jrDeployBeans();" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() { return ((" + JrWeldBootstrap.class.getName() + ")_weldStartup).jrRescan();" +
            "}", ctClass));
  }

  /**
   * The field lookup is the only test: when weldStartup is found the class is treated as 2.1, and
   * otherwise as 2.0.
   */
  private boolean isWeld20(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("weldStartup");
      return false;
    } catch (NotFoundException e) {
    }

    return true;
  }
}
