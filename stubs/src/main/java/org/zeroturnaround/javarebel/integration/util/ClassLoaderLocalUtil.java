// Stand-in for the host agent's SDK: keeps processors reachable for the agent's lifetime.
package org.zeroturnaround.javarebel.integration.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClassLoaderLocalUtil {
  private static final List<ClassBytecodeProcessor> BOUND = new CopyOnWriteArrayList<ClassBytecodeProcessor>();

  public static ClassBytecodeProcessor bind(ClassBytecodeProcessor p) {
    BOUND.add(p);
    return p;
  }
}
