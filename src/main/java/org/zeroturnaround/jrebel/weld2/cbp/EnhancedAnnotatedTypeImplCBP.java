/*
 * Patches Weld's enhanced annotated type so it can tell whether its Java class was reloaded and
 * build a fresh copy of itself. The constructor records a creation timestamp and the class
 * transformer, then registers the Java class with ClassReloadRegistry. hasChanged passes that
 * class and timestamp to the registry, and getLatest uses the result to decide whether to rebuild
 * through the static of factory. DefaultInjectorCBP's patched inject calls getLatest before each
 * injection and keeps the returned object.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EnhancedAnnotatedTypeImplCBP extends JavassistClassBytecodeProcessor {
  /**
   * This holds source text rather than a logger: it is spliced into the getLatest snippet, so the
   * "Weld2" logger is looked up each time the trace line runs.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
  private static final String CONSTRUCTOR_SIGNATURE = "(Lorg/jboss/weld/annotated/slim/SlimAnnotatedType;Ljava/util/Map;Ljava/util/Map;Lorg/jboss/weld/resources/ClassTransformer;)V";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.annotated.enhanced.jlr");
    cp.importPackage("org.jboss.weld.annotated.slim");
    
    ctClass.addField(CtField.make("private long _creationTimestamp = 0L;", ctClass));
    ctClass.addField(CtField.make("private ClassTransformer _classTransformer = null;", ctClass));
    // The fourth constructor argument ($4) is the ClassTransformer that getLatest later passes to
    // of(...). The timestamp is taken only after the original constructor body has finished.
    CtConstructor constructor = ctClass.getConstructor(CONSTRUCTOR_SIGNATURE);
    constructor.insertAfter("{ " +
        "_creationTimestamp = System.currentTimeMillis(); " +
        " _classTransformer = $4;" +
        "ClassReloadRegistry.getInstance().addClass(this.slim.getJavaClass()); }");

    implementJrEnhancedAnnotatedType(cp, ctClass);



  }



  public void implementJrEnhancedAnnotatedType(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrEnhancedAnnotatedType.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() { " +
        "return ClassReloadRegistry.getInstance().hasChanged(this.slim.getJavaClass(), this._creationTimestamp); " +
        "};", ctClass));
    // When hasChanged is true, it first replaces this.slim with that slim type's own latest
    // version, but only if it is a JrSlimAnnotatedType. It then calls cleanupAfterBoot on the
    // stored transformer and returns a new instance from of(this.slim, _classTransformer). The old
    // instance keeps its original _creationTimestamp, so callers must switch to the returned
    // object.
    ctClass.addMethod(CtNewMethod.make("public EnhancedAnnotatedType getLatest() { " +
        "if (hasChanged()) { " +
        "  if (this.slim instanceof JrSlimAnnotatedType) { " +
        "    this.slim = ((JrSlimAnnotatedType)this.slim).getLatest(); " +
        "  } " +
        "  " + JR_LOG + ".trace(\"Reloading EnhancedAnnotatedTypeImpl for \" + this.slim.getJavaClass()); " +
        "    _classTransformer.cleanupAfterBoot();" +
        "  return (EnhancedAnnotatedType) of(this.slim, _classTransformer); " +
        "} else { " +
        "  return this; " +
        "} " +
        "}", ctClass));
  }
}
