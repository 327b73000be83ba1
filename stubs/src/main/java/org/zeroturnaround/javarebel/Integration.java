// Stand-in for the host agent's SDK: registry of bytecode processors.
package org.zeroturnaround.javarebel;

public interface Integration {
  void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor p);
  void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor p);
  void addIntegrationProcessor(String className, ClassBytecodeProcessor p);
}
