/*
 * Rewrites BeanDeploymentArchive's slim type class, BackedAnnotatedType, at load time to implement
 * JrSlimAnnotatedType, adding a creation timestamp field and a getLatest method.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * BackedAnnotatedType implements JrSlimAnnotatedType: getLatest() reads a class reloaded since this
 * type was made afresh, past the reflection cache.
 */
public class BackedAnnotatedTypeCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrSlimAnnotatedType.class.getName()));
    // The field initializer runs in every constructor, so each instance records when it was built,
    // for ClassReloadRegistry.hasChanged to test against javaClass.
    ctClass.addField(CtField.make("private long _creationTimestamp = System.currentTimeMillis();", ctClass));
    // An unchanged type returns itself. Otherwise the reflection cache is emptied first, and a
    // fresh type is built from the same class, base type, caches and identifier ids. The caller
    // must use the returned object, whose newer timestamp keeps it from being rebuilt until a
    // later reload.
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.annotated.slim.SlimAnnotatedType getLatest() {" +
        "  if (!org.zeroturnaround.jrebel.weld2.helper.ClassReloadRegistry.getInstance().hasChanged(javaClass, _creationTimestamp)) {" +
        "    return this;" +
        "  }" +
        "  ((org.jboss.weld.bootstrap.api.BootstrapService) reflectionCache).cleanupAfterBoot();" +
        "  return of(javaClass, getBaseType(), sharedObjectCache, reflectionCache, identifier.getContextId(), identifier.getBdaId());" +
        "}", ctClass));
  }
}
