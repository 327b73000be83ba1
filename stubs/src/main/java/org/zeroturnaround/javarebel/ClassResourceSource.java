// Stand-in for the host agent's SDK: finds .class resources.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  Resource getClassResource(String className);
}
