package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Each bean archive that WildFly's ResourceRootHandler creates gets its resource root scanned (the
 * directories that a rebel.xml maps it to, else the root itself), its beans.xml files monitored and
 * the deployment's bean defining annotations; the scanner is kept by the archive for its rescans.
 */
public class BeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment.module");
    cp.importPackage("org.jboss.as.weld.discovery");
    cp.importPackage("org.jboss.weld.bootstrap");

    String scanner = JbossBeanDeploymentArchiveCBP.Scanner.class.getName();
    // The WEB-INF/classes archive is made for the deployment root, but its classes are in the
    // classes root. The patched archive's own jrSetScanner is not visible to this compiler, so it
    // is called by reflection.
    ctClass.getDeclaredMethod("processResourceRoot").insertAfter(
        "if ($_ != null) {" +
        "  ResourceRoot root = $1 == deploymentResourceRoot && classesResourceRoot != null ? classesResourceRoot : $1;" +
        "  JrBeanDeploymentArchive bda = (JrBeanDeploymentArchive) $_;" +
        "  " + scanner + " scanner = new " + scanner + "();" +
        "  scanner.scan(root.getRoot().toURL(), root.getRoot().getPhysicalFile(), bda.getBdaClasspathManager(), true);" +
        "  bda.jrGetBeansXmlMonitor().createMonitoredResources(scanner.getBeansXmlUrls());" +
        "  Set names = new HashSet();" +
        "  for (Iterator it = beanDefiningAnnotations.iterator(); it.hasNext();) {" +
        "    names.add(((AnnotationType) it.next()).getName().toString());" +
        "  }" +
        "  bda.setBeanDefiningAnnotationsFQCN(names);" +
        "  $_.getClass().getMethod(\"jrSetScanner\", new Class[] {" + scanner + ".class}).invoke($_, new Object[] {scanner});" +
        "}");
  }
}
