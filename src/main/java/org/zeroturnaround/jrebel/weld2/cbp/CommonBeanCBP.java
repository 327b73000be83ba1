/*
 * Rewrites Weld's common bean class at load time so that it implements JrCommonBean. Its
 * identifier field loses final, and two added methods replace the attributes and the id in place.
 * A reloaded bean can then keep the same object while its metadata changes.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.JrCommonBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * CommonBean implements JrCommonBean, so a reloaded bean takes new attributes and a new id.
 */
public class CommonBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrCommonBean.class.getName()));
    CtField identifier = ctClass.getDeclaredField("identifier");
    // jrUpdateId assigns identifier after construction, so the field must not stay final.
    identifier.setModifiers(Modifier.clear(identifier.getModifiers(), Modifier.FINAL));
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateAttributes(javax.enterprise.inject.spi.BeanAttributes attributes) {" +
        "  setAttributes(attributes);" +
        "}", ctClass));
    // The cast uses the field's declared type, so an id of another type fails with
    // ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public void jrUpdateId(Object id) {" +
        "  this.identifier = (" + identifier.getType().getName() + ") id;" +
        "}", ctClass));
  }
}
