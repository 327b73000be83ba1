// Stand-in for the host agent's SDK: file watching API.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ResourceIntegration {
  boolean isEnabled();
  boolean addFileListener(File dir, FileEventListener l);
  void removeFileListener(FileEventListener l);
}
