/*
 * Patches scanDirectories(File[], Set, Set) so that the scanner's classLoader field, when not
 * null, is asked for a resource before directory scanning starts. getMethod also accepts an
 * inherited method. If no matching method exists, NotFoundException makes process fail.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class URLScannerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getMethod("scanDirectories", "([Ljava/io/File;Ljava/util/Set;Ljava/util/Set;)V");

    // touch the scanner's class loader with a resource lookup before directories are scanned
    method.insertBefore("{ " +
        "  if (classLoader != null) { " +
        "  classLoader.getResource(\"non-existant-resource\"); " +
        "  }" +
        "} ");
  }
}
