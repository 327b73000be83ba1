// Stand-in for the host agent: premain, bytecode processor registry, class reloading and file watching.
package org.zeroturnaround.javarebel.host;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegration;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class Agent implements ClassFileTransformer, Integration, Reloader, ResourceIntegration, Configuration, Runnable {
  /** The single instance behind all SDK factories. */
  public static final Agent HOST = new Agent();

  private static volatile Instrumentation inst;
  private Thread poller;

  private final List<Proc> procs = new CopyOnWriteArrayList<Proc>();
  private final List<Rec> classes = new CopyOnWriteArrayList<Rec>();
  private final List<Object[]> hierarchyListeners = new CopyOnWriteArrayList<Object[]>(); // {Class, listener}
  private final List<ClassEventListener> classListeners = new CopyOnWriteArrayList<ClassEventListener>();
  private final List<Watch> watches = new CopyOnWriteArrayList<Watch>();

  public static void premain(String args, Instrumentation instrumentation) {
    inst = instrumentation;
    instrumentation.addTransformer(HOST);
    HOST.startPoller();
    String name = args == null ? "" : args.trim();
    try {
      final ClassLoader sys = ClassLoader.getSystemClassLoader();
      Plugin plugin = (Plugin) Class.forName(name, true, sys).newInstance();
      boolean ok = plugin.checkDependencies(sys, new ClassResourceSource() {
        public Resource getClassResource(String className) {
          URL u = sys.getResource(className.replace('.', '/') + ".class");
          return u == null ? null : ResourceUtil.asResource(u);
        }
      });
      if (ok) plugin.preinit();
      System.err.println("Host agent: plug-in " + name + (ok ? " activated" : " not activated (checkDependencies false)"));
    } catch (Throwable t) {
      System.err.println("Host agent: plug-in " + name + " failed to start: " + t);
      t.printStackTrace();
    }
  }

  // ---- Integration

  private static final class Proc {
    final String name;
    final WeakReference<ClassLoader> loader; // null: any loader
    final ClassBytecodeProcessor processor;

    Proc(ClassLoader cl, String name, ClassBytecodeProcessor p) {
      this.name = name;
      this.loader = cl == null ? null : new WeakReference<ClassLoader>(cl);
      this.processor = p;
    }

    boolean appliesTo(ClassLoader cl) {
      if (loader == null) return true;
      ClassLoader want = loader.get();
      for (; want != null && cl != null; cl = cl.getParent()) if (cl == want) return true;
      return false;
    }
  }

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor p) {
    procs.add(new Proc(cl, className, p));
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor p) {
    for (String n : classNames) addIntegrationProcessor(cl, n, p);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor p) {
    addIntegrationProcessor(null, className, p);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || internalName == null || redefined != null) return null;
    try {
      String name = internalName.replace('/', '.');
      File dir = classDir(pd);
      File file = dir == null ? null : new File(dir, internalName + ".class");
      if (file != null && file.isFile()) classes.add(new Rec(loader, name, file));
      byte[] current = bytes;
      for (Proc p : procs) {
        if (!p.name.equals(name) || !p.appliesTo(loader)) continue;
        try {
          byte[] out = p.processor.process(loader, name, current);
          if (out != null) current = out;
        } catch (Throwable t) {
          report("Processor failed for " + name + ": " + t, t);
        }
      }
      return current == bytes ? null : current;
    } catch (Throwable t) {
      report("Transformer failed for " + internalName + ": " + t, t);
      return null;
    }
  }

  private static void report(String line, Throwable t) {
    synchronized (System.err) {
      System.err.println(line);
      t.printStackTrace();
    }
  }

  // ---- Reloader

  private static final class Rec {
    final WeakReference<ClassLoader> loader;
    final String name;
    final File file;
    long lastModified;

    Rec(ClassLoader cl, String name, File file) {
      this.loader = new WeakReference<ClassLoader>(cl);
      this.name = name;
      this.file = file;
      this.lastModified = file.lastModified();
    }
  }

  /** The directory the class was loaded from, or null when not a file: directory. */
  private static File classDir(ProtectionDomain pd) {
    URL u = pd == null || pd.getCodeSource() == null ? null : pd.getCodeSource().getLocation();
    if (u == null || !"file".equals(u.getProtocol())) return null;
    File f;
    try {
      f = new File(u.toURI());
    } catch (Exception e) {
      f = new File(u.getPath());
    }
    return f.isDirectory() ? f : null;
  }

  public boolean isReloadableClass(Class<?> c) {
    try {
      return c != null && classDir(c.getProtectionDomain()) != null;
    } catch (SecurityException e) {
      return false;
    }
  }

  public void addHierarchyReloadListener(Class<?> c, ClassEventListener l) {
    hierarchyListeners.add(new Object[] {c, l});
  }

  public void addClassReloadListener(ClassEventListener l) {
    classListeners.add(l);
  }

  private void checkClasses() {
    if (inst == null) return;
    for (Rec r : classes) {
      ClassLoader cl = r.loader.get();
      if (cl == null) {
        classes.remove(r);
        continue;
      }
      long lm = r.file.lastModified();
      if (lm == 0 || lm == r.lastModified) continue;
      Class<?> c;
      try {
        byte[] bytes = Files.readAllBytes(r.file.toPath());
        if (lm != r.file.lastModified() || bytes.length != r.file.length()) continue; // still being written
        r.lastModified = lm;
        c = Class.forName(r.name, false, cl);
        // Plain Instrumentation.redefineClasses is used, so on a standard JVM an edit that adds or
        // removes fields or methods, or changes the class hierarchy, throws and is only reported
        // below. Because lastModified was already updated, it is not retried until the file
        // changes again. The real agent reloads such edits as well.
        inst.redefineClasses(new ClassDefinition(c, bytes));
      } catch (Throwable t) {
        report("Redefinition failed for " + r.name + ": " + t, t);
        continue;
      }
      System.err.println("Reloaded " + r.name);
      fireReloaded(c);
    }
  }

  private void fireReloaded(Class<?> c) {
    List<ClassEventListener> ls = new ArrayList<ClassEventListener>();
    for (Object[] h : hierarchyListeners) {
      for (Class<?> s = c; s != null; s = s.getSuperclass()) {
        if (s == h[0]) {
          ls.add((ClassEventListener) h[1]);
          break;
        }
      }
    }
    ls.addAll(classListeners);
    final Map<ClassEventListener, Integer> prio = new HashMap<ClassEventListener, Integer>();
    for (ClassEventListener l : ls) {
      try {
        prio.put(l, l.priority());
      } catch (Throwable t) {
        prio.put(l, 0);
      }
    }
    Collections.sort(ls, new Comparator<ClassEventListener>() {
      public int compare(ClassEventListener a, ClassEventListener b) { return prio.get(b).compareTo(prio.get(a)); }
    });
    for (ClassEventListener l : ls) {
      try {
        l.onClassEvent(ClassEventListener.EVENT_RELOADED, c);
      } catch (Throwable t) {
        report("Reload listener failed for " + c.getName() + ": " + t, t);
      }
    }
  }

  // ---- ResourceIntegration

  private static final class Watch {
    final File dir;
    final FileEventListener listener;
    Map<File, Long> snapshot;

    Watch(File dir, FileEventListener listener) {
      this.dir = dir;
      this.listener = listener;
      this.snapshot = snapshot(dir, listener.isRecursive(), new HashMap<File, Long>());
    }
  }

  private static Map<File, Long> snapshot(File dir, boolean recursive, Map<File, Long> into) {
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isFile()) into.put(f, f.lastModified());
        else if (recursive && f.isDirectory()) snapshot(f, true, into);
      }
    }
    return into;
  }

  public boolean isEnabled() {
    return !"false".equalsIgnoreCase(System.getProperty("host.resources.enabled"));
  }

  public boolean addFileListener(File dir, FileEventListener l) {
    if (dir == null || l == null || !dir.isDirectory()) return false;
    watches.add(new Watch(dir, l));
    startPoller();
    return true;
  }

  public void removeFileListener(FileEventListener l) {
    for (Watch w : watches) if (w.listener == l) watches.remove(w);
  }

  private void checkFiles() {
    for (Watch w : watches) {
      Map<File, Long> old = w.snapshot;
      Map<File, Long> now = snapshot(w.dir, w.listener.isRecursive(), new HashMap<File, Long>());
      w.snapshot = now;
      try {
        for (Map.Entry<File, Long> e : now.entrySet()) {
          Long before = old.get(e.getKey());
          if (before == null) w.listener.onFileAdd(e.getKey());
          else if (!before.equals(e.getValue())) w.listener.onFileChange(e.getKey());
        }
        for (File f : old.keySet()) if (!now.containsKey(f)) w.listener.onFileRemove(f);
      } catch (Throwable t) {
        report("File listener failed for " + w.dir + ": " + t, t);
      }
    }
  }

  // ---- Configuration and polling

  public int getCheckInterval() {
    return Integer.getInteger("host.checkInterval", 1000);
  }

  private synchronized void startPoller() {
    if (poller != null) return;
    poller = new Thread(this, "host-poller");
    poller.setDaemon(true);
    poller.start();
  }

  public void run() {
    while (true) {
      try {
        Thread.sleep(Math.max(10, getCheckInterval()));
      } catch (InterruptedException e) {
        return;
      }
      try {
        checkClasses();
        checkFiles();
      } catch (Throwable t) {
        report("Host poller: " + t, t);
      }
    }
  }
}
