// Stand-in for the host agent's SDK: wrappers holding their target weakly.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.FileEventListener;

public class WeakUtil {
  public static ClassBytecodeProcessor weak(ClassBytecodeProcessor p) { return new Weak(p); }
  public static FileEventListener weak(FileEventListener l) { return new Weak(l); }
  public static ClassEventListener weak(ClassEventListener l) { return new Weak(l); }
  public static ClassEventListener weakCEL(ClassEventListener l) { return new Weak(l); }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<T, Boolean>()));
  }

  /** One wrapper for all three interfaces; each method is used only for the target's own type. */
  private static final class Weak extends WeakReference<Object>
      implements ClassBytecodeProcessor, FileEventListener, ClassEventListener {
    Weak(Object target) { super(target); }

    public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
      ClassBytecodeProcessor p = (ClassBytecodeProcessor) get();
      return p == null ? null : p.process(cl, className, bytecode);
    }

    public void onClassEvent(int eventType, Class<?> klass) {
      ClassEventListener l = (ClassEventListener) get();
      if (l != null) l.onClassEvent(eventType, klass);
    }

    public int priority() {
      ClassEventListener l = (ClassEventListener) get();
      return l == null ? 0 : l.priority();
    }

    private FileEventListener fel() { return (FileEventListener) get(); }

    public boolean isRecursive() { FileEventListener l = fel(); return l != null && l.isRecursive(); }
    public void onFileAdd(File f) { FileEventListener l = fel(); if (l != null) l.onFileAdd(f); }
    public void onFileChange(File f) { FileEventListener l = fel(); if (l != null) l.onFileChange(f); }
    public void onFileRemove(File f) { FileEventListener l = fel(); if (l != null) l.onFileRemove(f); }
    public void onFileDirty(File f) { FileEventListener l = fel(); if (l != null) l.onFileDirty(f); }
    public void onFailure() { FileEventListener l = fel(); if (l != null) l.onFailure(); }
  }
}
