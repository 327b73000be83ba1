package org.zeroturnaround.jrebel.weld2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs a processor, as the host does, on a server class from the test class path, and loads the
 * patched class in a loader of its own, so that the JVM links and verifies it.
 */
class Patching {

  static Class<?> patchAndLoad(final ClassBytecodeProcessor processor, final String className) throws Exception {
    final ClassLoader parent = Patching.class.getClassLoader();
    ClassLoader loader = new ClassLoader(parent) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(className)) {
          return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c == null) {
            byte[] bytes = processor.process(this, name, read(parent, name));
            c = defineClass(name, bytes, 0, bytes.length);
          }
          return c;
        }
      }
    };
    // Initializing links the class, and linking verifies the patched bytecode.
    return Class.forName(className, true, loader);
  }

  private static byte[] read(ClassLoader loader, String className) throws ClassNotFoundException {
    try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
      if (in == null) {
        throw new ClassNotFoundException(className);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new ClassNotFoundException(className, e);
    }
  }
}
