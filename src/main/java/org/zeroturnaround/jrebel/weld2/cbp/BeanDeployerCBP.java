package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * BeanDeployer and ConcurrentBeanDeployer deploy again after boot: a class is added once only;
 * while a rescan deploys, doAfterBeanDiscovery initializes only the beans of this deployment, as
 * the beans deployed before have lost their boot-time metadata; and the deployer's environment is
 * emptied once a rescan has deployed it, as at boot.
 */
public class BeanDeployerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    if ("org.jboss.weld.bootstrap.BeanDeployer".equals(ctClass.getName())) {
      ctClass.addField(CtField.make("private final Set _jrAddedClasses = Collections.synchronizedSet(new HashSet());", ctClass));
      ctClass.getDeclaredMethod("addClass").insertBefore(
          "if (!_jrAddedClasses.add($1)) {" +
          "  return this;" +
          "}");
      // The last step of a deployment: what a rescan deployed is not deployed again by the next.
      ctClass.getDeclaredMethod("registerCdiInterceptorsForMessageDrivenBeans").insertAfter(
          "if (MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
          "  cleanup();" +
          "}");
    }
    ctClass.getDeclaredMethod("doAfterBeanDiscovery").insertBefore(
        "if (MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
        "  Set deploying = Collections.newSetFromMap(new IdentityHashMap());" +
        "  deploying.addAll(getEnvironment().getBeans());" +
        "  deploying.addAll(getEnvironment().getDecorators());" +
        "  deploying.addAll(getEnvironment().getInterceptors());" +
        "  List beans = new ArrayList($1);" +
        "  beans.retainAll(deploying);" +
        "  $1 = beans;" +
        "}");
  }
}
