/*
 * Turns Weld managed beans into class-event listeners that can rebuild their metadata and
 * re-inject live instances after a reload. Constructors that call super register the bean for
 * hierarchy reload events. The patched create records each created instance together with its
 * CreationalContext. onClassEvent only marks the bean dirty through Weld2BeanReloadHelper.
 * jrReload, from the added JrReloadable interface, loads a fresh enhanced type and applies it
 * through reloadTypeInfo, recreates observers, and re-injects the recorded instances through
 * jrReinject before clearing the dirty flag.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.bean.JrCommonBean;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class ManagedBeanCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.ref");
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.bean.attributes");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("javax.enterprise.inject.spi");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Wrapped with Collections.synchronizedMap, so iteration must hold the map's own lock, as
    // jrReinject does, while create adds entries concurrently.
    ctClass.addField(CtField.make("private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    // Only constructors that call super register the listener. Constructors delegating to
    // this(...) are skipped, so each construction chain registers once.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addHierarchyReloadListener(this.type, $0);");
      }
    }

    // Attributes and id are updated only when the bean implements JrCommonBean. The id is rebuilt
    // only when the runtime class's simple name is exactly ManagedBean, so subclasses keep their
    // id. The producer is recreated last because it is built from the enhanced type assigned just
    // before.
    ctClass.addMethod(CtNewMethod.make("public void reloadTypeInfo(" + EnhancedAnnotatedType.class.getName() + " annotatedType) { " +
        " if (this instanceof " + JrCommonBean.class.getName() + ") { " +
        "  BeanAttributes attributes = BeanAttributesFactory.forBean(annotatedType, beanManager); " +
        "  " + JrCommonBean.class.getName() + " jrCommonBean = (" + JrCommonBean.class.getName() + ")this; " +
        "  jrCommonBean.jrUpdateAttributes(attributes); " +
        "  if (this.getClass().getSimpleName().equals(\"ManagedBean\")) { " +
        "    jrCommonBean.jrUpdateId(" + getCreateIdMethodCall(ctClass) + "); " +
        "  }" +
        " } " +
        " this.enhancedAnnotatedItem = annotatedType; " +
        " this.annotatedType = annotatedType.slim(); " +
        " this.initType(); " +
        " setProducer(beanManager.getLocalInjectionTargetFactory(getEnhancedAnnotated()).createInjectionTarget(getEnhancedAnnotated(), this, false)); " +
        "}", ctClass));

    // Loads and applies a fresh type first, then injects each recorded instance using the new
    // producer. A failure on one instance is logged at info level and the loop continues; the
    // outer catch reports anything else thrown while iterating. The map lock is held for the whole
    // loop, so a concurrent create waits until re-injection finishes.
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() { " +
        " " + Class.class.getName() + " t = this.type; " +
        " " + BeanManagerImpl.class.getName() + " bm = this.beanManager; " +
        " " + EnhancedAnnotatedType.class.getName() + " newType = " + Weld2BeanReloadHelper.class.getName() + ".loadEnhancedAnnotationType(t, bm, ((AnnotatedTypeIdentifier)annotatedType.getIdentifier()).getBdaId()); " +
        " this.reloadTypeInfo(newType); " +
        " try { " +
        "   synchronized(_instances) { " +
        "     for (Iterator i = _instances.entrySet().iterator(); i.hasNext(); ) { " +
        "       Map$Entry me = (Map$Entry) i.next(); " +
        "       Object o = me.getKey();" +
        "       CreationalContext cc = (CreationalContext) me.getValue();" +
        "       " +
        "       try {" +
        "         getProducer().inject(o, cc); " +
        "       } catch (Exception e) {" +
        "         LoggerFactory.getLogger(\"Weld2\").info(\"Inject/PostConstruct failed on '\" + $0 + \"' [\" + $0.type + \"] maybe wrong context, scope: \", e); " +
        "       } " +
        "     }" +
        "   }" +
        " } " +
        " catch (Exception e) { " +
        "   LoggerFactory.getLogger(\"Weld2\").errorEcho(\"Failed to inject references to '\" + $0 + \"' [\" + $0.type + \"]\", e); " +
        " }" +
        "}", ctClass));

    addJrReloadableInterface(cp, ctClass);

    // Returns PRIORITY_DEFAULT plus 10000 as this listener's priority with the reloader.
    ctClass.addMethod(CtNewMethod.make("public int priority() { " +
        " return ClassEventListener.PRIORITY_DEFAULT + 10000;" +
        "}", ctClass));
    // Events other than reloaded and dependency-reloaded are only logged. Because of the _isDirty
    // check, repeated reload events mark the bean only once until jrReload resets the flag.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) { " +
        " if (eventType != ClassEventListener.EVENT_RELOADED && eventType != ClassEventListener.EVENT_DEPENDENCY_RELOADED) { " +
        "   LoggerFactory.getLogger(\"Weld2\").info(\"Class load/reload event on \" + clazz.getSimpleName() +\", but ignored.\"); " +
        "   return; " +
        "  } " +
        " LoggerFactory.getLogger(\"Weld2\").info(\"Class reload event on \" + clazz.getSimpleName()); " +
        " if (!_isDirty) { " +
        " " + Weld2BeanReloadHelper.class.getName() + ".markDirty(this, beanManager); _isDirty = true; }" +
        "}", ctClass));

    // $_ is the created instance and $1 the CreationalContext passed to create. Plain insertAfter
    // runs only on a normal return, so a creation that throws is not recorded.
    ctClass.getDeclaredMethod("create").insertAfter("{" +
        " _instances.put($_, $1);" +
        "}");
  }

  /**
   * When createId returns String (the Weld 2.0 case), the full id is assembled here from the
   * prefix, separators, manager id and createId. Otherwise createId(attributes, annotatedType) is
   * used, which depends on the local attributes variable declared in the reloadTypeInfo snippet.
   */
  private String getCreateIdMethodCall(CtClass ctClass) throws NotFoundException {
    return isWeld20(ctClass) ?
        "CommonBean.BEAN_ID_PREFIX + BEAN_ID_SEPARATOR + beanManager.getId() + BEAN_ID_SEPARATOR" +
        " + createId(org.jboss.weld.bean.ManagedBean.class.getSimpleName(), annotatedType)"
        : "createId(attributes, annotatedType)";
  }

  private void addJrReloadableInterface(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrReloadable.class.getName()));

    ctClass.addField(CtField.make("private boolean _isDirty = false;", ctClass));

    // The new type must be in place before observers are recreated and instances re-injected.
    // _isDirty is cleared only at the end, so if any step throws, the bean stays marked dirty and
    // later reload events do not mark it again.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() { " +
        " " + Class.class.getName() + " t = this.type; " +
        " " + BeanManagerImpl.class.getName() + " bm = this.beanManager; " +
        " " + EnhancedAnnotatedType.class.getName() + " newType = " + Weld2BeanReloadHelper.class.getName() + ".loadEnhancedAnnotationType(t, bm, ((AnnotatedTypeIdentifier)annotatedType.getIdentifier()).getBdaId()); " +
        " this.reloadTypeInfo(newType); " +
        " " + Weld2BeanReloadHelper.class.getName() + ".recreateObservers(this.type.getName(), beanManager); " +
        " this.jrReinject();" +
        "   LoggerFactory.getLogger(\"Weld2\").info(\"Reinjected references to '\" + this + \"' [\" + this.type + \"]\"); " +
        " _isDirty = false; " +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() { " +
        " return _isDirty;" +
        "}", ctClass));
  }


  /**
   * Checks the return type of the first declared createId. If the class has no createId, the
   * processor fails with a RuntimeException instead of patching a class of unknown shape.
   */
  private boolean isWeld20(CtClass ctClass) {
    try {
      return ctClass.getDeclaredMethod("createId").getReturnType().getName().equals(String.class.getName());
    } catch (NotFoundException e) {
      throw new RuntimeException("Unknown Weld version detected: no method crateId");
    }
  }

}
