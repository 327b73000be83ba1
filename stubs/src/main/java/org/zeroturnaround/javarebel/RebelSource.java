// Stand-in for the host agent's SDK: a source directory named in rebel.xml.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface RebelSource {
  File getDir();
  boolean hasPatterns();
}
