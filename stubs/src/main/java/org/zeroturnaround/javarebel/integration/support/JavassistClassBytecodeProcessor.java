// Stand-in for the host agent's SDK: base class for Javassist-based bytecode processors.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool(true);
      if (cl != null) cp.appendClassPath(new LoaderClassPath(cl));
      ClassLoader own = getClass().getClassLoader();
      if (own != null) cp.appendClassPath(new LoaderClassPath(own));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw JavassistClassBytecodeProcessor.<RuntimeException>rethrow(e);
    }
  }

  /** Rethrows any exception unchanged (checked ones too); the agent reports it. */
  @SuppressWarnings("unchecked")
  private static <E extends Exception> E rethrow(Exception e) throws E {
    throw (E) e;
  }
}
