/*
 * Keeps the registry's environmentByManager contents across cleanupAfterBoot. A copy is taken
 * before the original body runs and put back afterwards, so entries removed during cleanup are
 * restored. If the target class has no cleanupAfterBoot, the NotFoundException is swallowed and
 * the class is left unchanged.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SpecializationAndEnablementRegistryCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");

    try {
      CtMethod method = ctClass.getDeclaredMethod("cleanupAfterBoot");
      ctClass.addField(CtField.make("private java.util.Map _environmentByManager;", ctClass));
      // Plain insertAfter runs only when cleanupAfterBoot returns normally; if it throws, nothing
      // is restored. On restore, putAll brings back removed keys and overwrites existing ones with
      // the saved values.
      method.insertBefore("_environmentByManager = new HashMap();_environmentByManager.putAll(environmentByManager);");
      method.insertAfter(" environmentByManager.putAll(_environmentByManager); _environmentByManager = null;");
    }
    catch (NotFoundException e) {}
  }
}
