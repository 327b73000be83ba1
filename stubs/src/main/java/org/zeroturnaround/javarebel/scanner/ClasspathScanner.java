// Stand-in for the host agent's SDK: walks a directory and hands each file to scanFile.
package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.util.Arrays;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

public class ClasspathScanner {
  protected Logger log;

  public ClasspathScanner(Logger log) { this.log = log; }

  public void scan(RebelSource s) { scanRebelSource(s, s.getDir()); }

  public void scan(File dir) { walk(dir, "", dir.toURI().toString(), null); }

  protected void scanRebelSource(RebelSource s, File dir) { walk(dir, "", dir.toURI().toString(), s); }

  protected void scanFile(File file, String prefix, String rootUrl, RebelSource s) {
  }

  private void walk(File dir, String prefix, String rootUrl, RebelSource s) {
    File[] files = dir.listFiles();
    if (files == null) return;
    Arrays.sort(files);
    for (File f : files) {
      if (f.isDirectory()) walk(f, prefix + f.getName() + "/", rootUrl, s);
      else if (f.isFile()) scanFile(f, prefix, rootUrl, s);
    }
  }
}
