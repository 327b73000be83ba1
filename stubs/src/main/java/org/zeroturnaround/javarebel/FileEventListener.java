// Stand-in for the host agent's SDK: file change callback.
package org.zeroturnaround.javarebel;

import java.io.File;

public interface FileEventListener {
  boolean isRecursive();
  void onFileAdd(File f);
  void onFileChange(File f);
  void onFileRemove(File f);
  void onFileDirty(File f);
  void onFailure();
}
