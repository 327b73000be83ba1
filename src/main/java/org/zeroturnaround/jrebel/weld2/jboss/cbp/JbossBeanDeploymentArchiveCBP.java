package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Turns WildFly's bean deployment archive into a JrBeanDeploymentArchive. It is rescannable once
 * BeanArchiveProcessorCBP has scanned its resource root and handed it the scanner (jrSetScanner);
 * the archives that WildFly builds otherwise (external modules, synthetic roots) have no
 * directories and are not rescanned.
 */
public class JbossBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  private static final String SCANNER = Scanner.class.getName();

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor = new BdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    ctClass.addField(CtField.make("private " + SCANNER + " _scanner;", ctClass));
    ctClass.addField(CtField.make("private Set _beanDefiningAnnotations;", ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));
    // A rescan parses a changed beans.xml into this field.
    CtField beansXml = ctClass.getDeclaredField("beansXml");
    beansXml.setModifiers(beansXml.getModifiers() & ~Modifier.FINAL);

    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod.make(
        "public BdaClasspathManager getBdaClasspathManager() {" +
        "  return _bdaclasspathMonitor;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public boolean jrIsRescannable() {" +
        "  return _scanner != null;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public boolean isRescanNeeded() {" +
        "  return _bdaclasspathMonitor.isRescanNeeded();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void rescanFinished() {" +
        "  _bdaclasspathMonitor.reset();" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public BeansXmlMonitor jrGetBeansXmlMonitor() {" +
        "  return _beansXmlMonitor;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public void setBeanDefiningAnnotationsFQCN(Set fqcns) {" +
        "  _beanDefiningAnnotations = fqcns;" +
        "}", ctClass));

    // Called once the archive is complete (EJB classes included): the baseline that getChanges
    // compares against.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrSetScanner(" + SCANNER + " scanner) {" +
        "  _scanner = scanner;" +
        "  _previousBeansXml = beansXml;" +
        "  WebAppBeanDeploymentArchiveUtil.loadNewClasses(beanClasses, _loadedClassesByName, resourceLoader);" +
        "}", ctClass));

    // Adds the classes found in the mapped directories; an annotated (implicit) archive takes only
    // those with a bean defining annotation.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrRescan() {" +
        "  Iterator it = _scanner.rescan(_bdaclasspathMonitor).iterator();" +
        "  while (it.hasNext()) {" +
        "    String name = (String) it.next();" +
        "    if (!beanClasses.contains(name) && (beanArchiveType != org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl$BeanArchiveType.IMPLICIT" +
        "        || JBossBeanDeploymentArchiveHelper.isCDIBean(name, _beanDefiningAnnotations, resourceLoader))) {" +
        "      beanClasses.add(name);" +
        "    }" +
        "  }" +
        "  if (_beansXmlMonitor.isBeansXmlChangedForRescan()) {" +
        "    beansXml = new org.jboss.weld.xml.BeansXmlParser().parse(_scanner.getBeansXmlUrls());" +
        "  }" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public BeanDeploymentArchiveChanges getChanges() {" +
        "  BeanDeploymentArchiveChanges changes = WebAppBeanDeploymentArchiveUtil.getChanges(this, resourceLoader, _loadedClassesByName, _previousBeansXml);" +
        "  _previousBeansXml = beansXml;" +
        "  return changes;" +
        "}", ctClass));
  }

  /**
   * The JbossJrDirScanner that BeanArchiveProcessorCBP runs on a resource root and the archive keeps
   * for its rescans; it also collects the names of the class files it finds.
   */
  public static class Scanner extends JbossJrDirScanner {

    private final Set<String> classNames = new HashSet<String>();
    private URL url;
    private File dir;

    @Override
    public void scan(URL resourceRootUrl, File dir, BdaClasspathManager bdaClasspathManager, boolean isInitialScan) {
      this.url = resourceRootUrl;
      this.dir = dir;
      classNames.clear();
      super.scan(resourceRootUrl, dir, bdaClasspathManager, isInitialScan);
    }

    /**
     * @return the names of the classes now in the directories of the first scan
     */
    public Set<String> rescan(BdaClasspathManager bdaClasspathManager) {
      scan(url, dir, bdaClasspathManager, false);
      return classNames;
    }

    @Override
    protected void scanFile(File file, String prefix, String rootUrl, RebelSource rebelSource) {
      super.scanFile(file, prefix, rootUrl, rebelSource);
      String name = prefix + file.getName();
      if (name.endsWith(".class")) {
        classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
      }
    }
  }
}
