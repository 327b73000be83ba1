/*
 * Rewrites a GlassFish Weld bean deployment archive class with Javassist so that JRebel can rescan
 * it on reload. The process method adds state fields and then edits the constructors to capture
 * and wrap the archive. It makes populate skip WEB-INF/lib and reuse a cached beans.xml while a
 * reload is active, and routes parse calls to a cached WeldBootstrap. Finally it implements
 * JrBeanDeploymentArchive with rescan and change-detection methods. The added fields are shared
 * between the constructor patch, populate, jrRescan and getChanges, and the first added field also
 * marks the class as already instrumented.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Each patch below relies on fields and methods added earlier in process, so the order of the
 * steps matters: the fields must exist before any injected source that names them is compiled.
 */
public class GlassfishBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

  /**
   * Source text spliced into the injected code strings, not evaluated here; it compiles only
   * because the needed packages are imported into the ClassPool in process.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  @Override
  @SuppressWarnings("Since15")
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Javassist's compiler resolves simple names such as URI, Collection, ReadableArchive,
    // BdaClasspathManager or GlassfishUtil only through packages imported into the pool, so these
    // imports must precede every make, insert or replace call.
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.api.deployment.archive");

    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    cp.importPackage("org.zeroturnaround.jrebel.weld2.glassfish");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    try {
      // _archiveUri is added first as a marker: if it already exists, addField throws
      // DuplicateMemberException and process returns before adding anything else, so a class is
      // never patched twice.
      ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
    } catch (DuplicateMemberException e) {
      // Class is already instrumented.
      return;
    }

    // Filled lazily from the deployment context by the injected prologues of populate and
    // getBeansXml, then used for every redirected parse call.
    ctClass.addField(CtField.make("org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));

    // Returned by getBdaClasspathManager, queried by isRescanNeeded and reset by rescanFinished.
    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor" +
        "= new BdaClasspathManager();", ctClass));

    //Beans.xml support
    ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));

    // Holds the constructor's second argument so jrRescan can replay populate with the same EJB
    // descriptors.
    ctClass.addField(CtField.make("private Collection _ejbs = new ArrayList();", ctClass));
    // Set only when the constructor writes a ReadableArchive; while it stays null, jrIsRescannable
    // returns false and jrRescan does nothing.
    ctClass.addField(CtField.make("private ReadableArchive _archive = null;", ctClass));
    ctClass.addField(CtField.make("private boolean _isRescannable = true;", ctClass));
    // Cached beans.xml of populate(), reparsed only when the resource is modified.
    ctClass.addField(CtField.make("private BeansXml lastPopulateBeansXml = null;", ctClass));
    // Monitor for the beans.xml read by populate; null until the first parse, which is how the
    // populate patch detects its first run.
    ctClass.addField(CtField.make("private MonitoredResource populateResource = null;", ctClass));

    // Filled from beanClasses at the end of each constructor and passed to
    // WebAppBeanDeploymentArchiveUtil.getChanges.
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    // Baseline beans.xml that getChanges compares against; it is replaced after each comparison.
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));

    //------------------------------------------------------------------
    //   Constructor
    //------------------------------------------------------------------
    CtConstructor[] constructors = ctClass.getConstructors();

    // Every constructor receives the same field-write rewrite, close suppression and trailing
    // snapshot.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].instrument(
        new ExprEditor() {
          public void edit(FieldAccess f) throws CannotCompileException {
            if (f.isWriter() && "archive".equals(f.getFieldName())) {
              // A ReadableArchive written to archive is kept raw in _archive with its URI, and the
              // field itself receives the archive returned by GlassfishUtil.wrapIfManaged, which
              // is given this object as the JrBeanDeploymentArchive.
              f.replace("{ if ($1 instanceof ReadableArchive) { " +
                  "  _archive = $1;" +
                  "  this._archiveUri = this._archive.getURI();" +
                  "  this.archive = GlassfishUtil.wrapIfManaged(_archive, _archiveUri, (JrBeanDeploymentArchive)this);" +
                  "  $_ = this.archive;" +
                  "} else if ($1 == null){ " +
                  " $_ = archive;" +
                  "}}");

            }
          }
          public void edit(MethodCall m) throws CannotCompileException {
            // Every call named close inside the constructors becomes an empty block.
            if("close".equals(m.getMethodName())){
              m.replace("{}");
            }
          }
        }
      );

      // Runs at each constructor's end: $2 is the second constructor parameter, and the class and
      // beans.xml snapshots taken here form the baseline for the first getChanges call.
      constructors[i].insertAfter("{" +
          "  _ejbs = $2;" +
          "  WebAppBeanDeploymentArchiveUtil.loadNewClasses(beanClasses, _loadedClassesByName);" +
          "  _previousBeansXml = getBeansXml();" +
          "}");
    }

    // On reloads, skip the JARs in WEB-INF/lib and reparse beans.xml only when it has changed.
    ctClass.getDeclaredMethod("populate").instrument(new ExprEditor() {
      // Only the first parseBeansXML call in populate gets the caching replacement; once the flag
      // is cleared, later calls in the same method stay untouched.
      boolean first = true;

      public void edit(MethodCall m) throws CannotCompileException {
        // When the argument equals WeldUtils.WEB_INF_LIB and the weld-beforeRequest monitor is
        // active, exists reports false so the library JARs are not scanned again; every other call
        // proceeds normally.
        if ("exists".equals(m.getMethodName())) {
          m.replace(
              "if (org.glassfish.weld.connector.WeldUtils.WEB_INF_LIB.equals($1) " +
                  " && MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
                  JR_LOG + ".trace(\"SKIP processing JAR's in WEB-INF/lib on reloads, the BDAs exists already\");" +
                  "$_ =  false;" +
                  "} else {" +
                  "  $_ =  $proceed($$);" +
                  "}");
        } else if (first && "parseBeansXML".equals(m.getMethodName())) {
          first = false;

          // Example: the first call parses and creates populateResource; during an active reload
          // with the file unchanged, the cached result is returned; if the file was modified, it
          // is reparsed; outside a reload, it is always reparsed and the monitored resource is
          // recreated.
          m.replace(
              "if (populateResource == null || !MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
                  "  lastPopulateBeansXml = $proceed($$);" +
                  "  populateResource = new MonitoredResource(ResourceUtil.asResource(getBeansXMLFileURL($1, $2)), true);" +
                  "} else if (populateResource.modified()){" +
                  "  lastPopulateBeansXml = $proceed($$);" +
                  "}" +
                // Otherwise the previously parsed beans.xml is returned.
                "$_ = lastPopulateBeansXml;");
        }

      }


    });


    // Adds the interface and its methods before the method patches below; jrRescan calls populate,
    // so both must be present in the final class.
    implementJrBeanDeploymentArchive(cp, ctClass);

    //------------------------------------------------------------------
    //   Populate(Collection<EjbDescriptor>)
    //------------------------------------------------------------------
    patchPopulateMethod(ctClass);

    //------------------------------------------------------------------
    //   ParseBeansXML
    //------------------------------------------------------------------
    patchParseBeansXML(ctClass);

    //------------------------------------------------------------------
    //   GetBeansXML
    //------------------------------------------------------------------
    patchGetBeansXmlMethod(ctClass);

    //------------------------------------------------------------------
    //   GetBeansXMLFileURL
    //------------------------------------------------------------------
    patchGetBeansXMLFileURLMethod(ctClass);

    //------------------------------------------------------------------
    //   AddBeansXMLURL
    //------------------------------------------------------------------
    ctClass.getDeclaredMethod("addBeansXMLURL").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // A monitored resource is created only for a URL not already in beansXmlURLs, so
          // repeated population during rescans does not register the same beans.xml twice; the
          // original add still runs in both cases.
          if ("add".equals(m.getMethodName())) {
            m.replace(
               "{ if (!this.beansXmlURLs.contains($1)) { " +
               " " + JR_LOG + ".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));" +
               " this._beansXmlMonitor.createMonitoredResources((URL)$1); }" +
               " $_ = $proceed($$); }");
          }
        }
    });
  }

  private void patchGetBeansXMLFileURLMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("getBeansXMLFileURL");
    // The original method is copied under a new name before its body is replaced, so the original
    // lookup remains callable as the fallback.
    CtMethod getBeansXMLFileURLCopy = CtNewMethod.copy(method, "_getBeansXMLFileURL", ctClass, null);
    ctClass.addMethod(getBeansXMLFileURLCopy);

    // GlassfishUtil.resolveToUrl is tried first, and only a null result falls back to the original
    // lookup.
    method.setBody("{" +
        "  URL url = GlassfishUtil.resolveToUrl($1, $2);" +
        "  if (url != null) {" +
        "    return url;" +
        "  } " +
        "  return _getBeansXMLFileURL($$);" +
        "}");
  }

  private void patchPopulateMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("populate");
    // Fetches the WeldBootstrap from the deployment context once and caches it; _archiveUri is
    // refreshed from _archive on every populate, including calls from jrRescan.
    method.insertBefore(
        "if (this._bootstrap == null) {" +
        "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" +
        "    org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" +
        "  this._bootstrap = bootstrap;" +
        "}" +
        "if (this._archive != null ) { this._archiveUri = this._archive.getURI();};");

    method.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Here basically we are patching all calls to the bootstrap.parse... We don't
          // want to ask from the app metadata.
          if (m.getMethodName().equals("parse")) {
              // Every parse call is redirected to the cached _bootstrap instead of the call's own
              // target, which is used only while nothing is cached.
              m.replace(
                  "if (this._bootstrap == null) {" +
                  JR_LOG + ".warn(\"NB! this._bootstrap == null. This is very strange.\");" +
                  "  $_ = $proceed($$);" +
                  "} else {" +
                  "  $_ = this._bootstrap.parse($$);" +
                  "}");
          }
        }
    });
  }

  private void patchParseBeansXML(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("parseBeansXML");
    // The whole body is replaced, so this method expects _bootstrap to be set already, as the
    // populate and getBeansXml prologues do.
    method.setBody("{ return _bootstrap.parse(getBeansXMLFileURL($$)); }");
  }

  @SuppressWarnings("Since15")
  private void patchGetBeansXmlMethod(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod("getBeansXml");
    // Same lazy bootstrap lookup as in populate, so getBeansXml can parse through _bootstrap even
    // when it is reached from getChanges before populate has run.
    method.insertBefore(
            "if (this._bootstrap == null) {" +
                    "  WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData(" +
                    "      org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class);" +
                    "  this._bootstrap = bootstrap;" +
                    "}");

    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Here basically we are patching all calls to the bootstrap.parse... We don't
        // want to ask from the app metadata.
        if (m.getMethodName().equals("parse")) {
          // Falls back to the original parse target only while no bootstrap could be cached.
          m.replace(
                  "if (this._bootstrap == null) {" +
                          JR_LOG + ".warn(\"NB! this._bootstrap == null. This is very strange.\");" +
                          "  $_ = $proceed($$);" +
                          "} else {" +
                          "  $_ = this._bootstrap.parse($$);" +
                          "}");
        }
      }
    });
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Declares JrBeanDeploymentArchive; each method added below supplies one of its operations,
    // backed by the fields added in process.
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public BdaClasspathManager getBdaClasspathManager() {" +
      "  return _bdaclasspathMonitor;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public void rescanFinished() {" +
      "  _bdaclasspathMonitor.reset();" +
      "}", ctClass));

    // True exactly when a constructor captured a ReadableArchive.
    ctClass.addMethod(CtNewMethod.make(
      "public boolean jrIsRescannable() {" +
      "    return this._archive != null;" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
      "public boolean isRescanNeeded() {" +
      "  return _bdaclasspathMonitor.isRescanNeeded();" +
      "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {" +
            "  return this._beansXmlMonitor;" +
            "}", ctClass));

    // We only want to process the distinct EJB's...
    ctClass.addMethod(CtNewMethod.make(
      "private void _removeDuplicateEjbDescriptors(Collection list) {" +
      "  List tempList = new ArrayList(list.size());" +
      "  Set idSet = new HashSet();" +
      "  Iterator iter = list.iterator();" +
      "  while (iter.hasNext()) {" +
      "    org.jboss.weld.ejb.spi.EjbDescriptor ejbDescriptor " +
      "  = iter.next();" +
      "    if (!idSet.contains(ejbDescriptor.getBeanClass())) {" +
      "      tempList.add(ejbDescriptor);" +
      "      idSet.add(ejbDescriptor.getBeanClass());" +
      "    }" +
      "  }" +
      "  list.clear();" +
      "  list.addAll(tempList);" +
      "}", ctClass));

    // Replays population with the saved EJB descriptors, then deduplicates the collections that
    // repeated population can grow. _removeDuplicateEjbDescriptors keeps the first descriptor per
    // bean class and preserves order, so descriptors A(Foo), B(Bar), C(Foo) become A, B.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrRescan() {" +
      "  if (this._archive != null) {" +
      "    populate(_ejbs);" +
      "    populateEJBsForThisBDA(_ejbs);" +
        "    beanClasses = GlassfishUtil.removeDuplicates(beanClasses);" +
        "    moduleClasses = GlassfishUtil.removeDuplicates(moduleClasses);" +
        "    beansXmlURLs = GlassfishUtil.removeDuplicates(beansXmlURLs);" +
      "    _removeDuplicateEjbDescriptors(ejbDescImpls);" +
        "    beanDeploymentArchives = GlassfishUtil.removeDuplicateBDAs(beanDeploymentArchives);" +
      "  }" +
      "}", ctClass));

    // beans.xml is reread only when the monitor reports a change since the last rescan; otherwise
    // the previous value is reused. The baseline is advanced after the comparison, so each call
    // reports only changes since the previous call.
    ctClass.addMethod(CtNewMethod.make(
        "public " + BeanDeploymentArchiveChanges.class.getName() + " getChanges() { " +
            "  BeansXml beansXml = _previousBeansXml;" +
            "  if (_beansXmlMonitor.isBeansXmlChangedForRescan())" +
            "    beansXml = getBeansXml();" +
            "  BeanDeploymentArchiveChanges changes = WebAppBeanDeploymentArchiveUtil.getChanges(this, beanClasses, _loadedClassesByName, beansXml, _previousBeansXml);" +
            "  _previousBeansXml = beansXml;" +
            "  return changes;" +
            "}", ctClass));
  }
}
