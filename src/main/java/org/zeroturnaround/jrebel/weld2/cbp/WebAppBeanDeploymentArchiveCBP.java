/*
 * Rewrites a Weld web application bean deployment archive class as it loads so that it can be
 * rescanned later. New fields hold state that the constructor captures: the bootstrap, the URL
 * scanner, the scanned directories and URLs, the resource loader, the classes loaded so far and
 * the last beans.xml. The constructor also replaces the directories it scans with paths from
 * WebAppBeanDeploymentArchiveUtil. JrBeanDeploymentArchive methods are then added that read this
 * state, so they work only on instances whose patched constructor has finished.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import javax.servlet.ServletContext;

import org.jboss.weld.WebAppBeanDeploymentArchiveUtil;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebAppBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {

    // These imports let the source strings compiled below use short names such as Set, File,
    // BdaClasspathManager, URLScanner and ResourceLoader; without them the injected snippets would
    // not compile.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.cbp");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");
    cp.importPackage("org.jboss.weld.resources.spi");

    // Added fields carry what the constructor sees over to the methods added later; the fields
    // with initializers start each instance with a fresh monitor, map and beans.xml monitor.
    ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;", ctClass));
    ctClass.addField(CtField.make("private Set _urls;", ctClass));
    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor= new BdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;", ctClass));
    ctClass.addField(CtField.make("private File[] _files;", ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new " + BeansXmlMonitor.class.getName() + "();", ctClass));
    ctClass.addField(CtField.make("private ResourceLoader _resourceLoader;", ctClass));
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));

    CtConstructor ctBehavior;
    // Two constructor shapes are accepted: (ServletContext, Bootstrap) is tried first, then the
    // form that also takes a URLScanner; if neither exists, the second lookup's NotFoundException
    // leaves process.
    try {
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {ServletContext.class.getName(), "org.jboss.weld.bootstrap.api.Bootstrap"}));
    } catch (NotFoundException e) {
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {ServletContext.class.getName(), "org.jboss.weld.bootstrap.api.Bootstrap", "org.jboss.weld.environment.servlet.deployment.URLScanner"}));
    }

    // $2 is the Bootstrap argument, kept so that jrRescan can parse beans.xml again.
    ctBehavior.insertBefore("_bootstrap = $2;");

    // The servlet context goes into a local variable of the constructor, so only code inserted
    // into that constructor, here the scanDirectories replacement, can read it.
    ctBehavior.addLocalVariable("_servletContext", cp.get(ServletContext.class.getName()));
    ctBehavior.insertBefore("_servletContext = $1;");

    // Rewrites calls made inside the constructor body; any call named scanResources or
    // scanDirectories is changed, whatever its target.
    ctBehavior.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("scanResources".equals(m.getMethodName())) {
         // After the original call runs, its target ($0), the scanner, is stored in _scanner for
         // jrRescan to reuse.
         m.replace("{" +
                 "  $_ = $proceed($$);" +
                 "  _scanner = $0;" +
                 "}");
        } else if ("scanDirectories".equals(m.getMethodName())) {
          // _files, the directories that rescans read too, is filled and scanned in place of the
          // original array. The third argument is kept as _urls, and after the call beans.xml
          // monitoring and logging run on those URLs.
          m.replace(
                  "{" +
                  "  _files = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getRebelPaths(_servletContext, _bdaclasspathMonitor);" +
                  "  _urls = $3; " +
                  "   $_ = $proceed(_files, $2, $3);" +
                  "  this._beansXmlMonitor.createMonitoredResources(_urls);" +
                  WebAppBeanDeploymentArchiveUtil.class.getName() + ".logInfo(_urls);" +
                  "}");
        }
      }
    });

    // Runs at the end of the constructor, after the original body has set services, classes and
    // beansXml: it stores the resource loader, records the classes into _loadedClassesByName and
    // keeps beansXml as the baseline for getChanges.
    ctBehavior.insertAfter(
            "{ _resourceLoader =" + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getResourceLoader(services);" +
            WebAppBeanDeploymentArchiveUtil.class.getName() + ".loadNewClasses(classes, _loadedClassesByName, _resourceLoader); " +
            " _previousBeansXml = beansXml;" +
            "}");

    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  /**
   * Declares JrBeanDeploymentArchive and adds its methods, each reading the fields set up in
   * process.
   */
  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(
            CtNewMethod.make(
                    "public BdaClasspathManager getBdaClasspathManager() {" +
                    "  return _bdaclasspathMonitor;" +
                    "}", ctClass));

    // Always true, so every patched archive reports that it can be rescanned.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public boolean jrIsRescannable() {" +
                    "  return true;" +
                    "}", ctClass));

    ctClass.addMethod(
            CtNewMethod.make(
                    "public boolean isRescanNeeded() {" +
                    "  return _bdaclasspathMonitor.isRescanNeeded();" +
                    "}", ctClass));

    // Resetting the monitor after a rescan means isRescanNeeded then reflects only classpath
    // changes made after that rescan.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public void rescanFinished() {" +
                    "  _bdaclasspathMonitor.reset();" +
                    "}", ctClass));

    // Rescans the directories, scanner and URLs captured during construction, then parses
    // beans.xml again from those same URLs.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public void jrRescan() {" +
                    "  " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".jrRescan(_files, _scanner, classes, _urls);"  +
                    "  this.beansXml = _bootstrap.parse(_urls);" +
                    "}", ctClass));

    ctClass.addMethod(
            CtNewMethod.make(
                    "public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {" +
                    "  return this._beansXmlMonitor;" +
                    "}", ctClass));
    // The body is empty, so names passed here are dropped.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public void setBeanDefiningAnnotationsFQCN(Set fqcns) { }", ctClass));

    // Compares against _previousBeansXml and then moves that baseline to the current beansXml, so
    // a second call compares only against the state at the first call.
    ctClass.addMethod(
            CtNewMethod.make(
                    "public " + BeanDeploymentArchiveChanges.class.getName() + " getChanges() { " +
                    "  BeanDeploymentArchiveChanges changes = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getChanges(this, _resourceLoader, _loadedClassesByName, _previousBeansXml);" +
                    "  _previousBeansXml = beansXml;" +
                    "  return changes;" +
                    "}", ctClass));
  }
}
