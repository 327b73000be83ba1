package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The transformer gives no stale cached type for a reloaded class: when the cached backed type is
 * older than its class, it and the cached types are dropped and the type is made again.
 */
public class ClassTransformerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.annotated.slim");
    ctClass.getMethod("getBackedAnnotatedType", "(Ljava/lang/Class;Ljava/lang/reflect/Type;Ljava/lang/String;)Lorg/jboss/weld/annotated/slim/backed/BackedAnnotatedType;")
        .insertAfter("if ($_ instanceof JrSlimAnnotatedType && ((JrSlimAnnotatedType) $_).getLatest() != $_) {" +
        "  slimAnnotatedTypesById.remove($_.getIdentifier());" +
        "  backedAnnotatedTypes.invalidateAll();" +
        "  enhancedAnnotatedTypes.invalidateAll();" +
        "  $_ = getBackedAnnotatedType($1, $2, $3);" +
        "}");
  }
}
