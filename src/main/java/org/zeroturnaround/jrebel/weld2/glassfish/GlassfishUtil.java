package org.zeroturnaround.jrebel.weld2.glassfish;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.glassfish.api.deployment.archive.ReadableArchive;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * What GlassfishBeanDeploymentArchiveCBP needs of GlassFish's archives: reading a bean archive from
 * the directories that a rebel.xml at its root maps, and dropping the repeats a rescan adds.
 */
public class GlassfishUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * The archive read from its mapped directories, which are watched through the archive's
   * BdaClasspathManager; the archive itself when rebel.xml maps none. Entries found in a mapped
   * directory win; all other calls, and the entries of the archive itself, go to the archive.
   */
  public static ReadableArchive wrapIfManaged(final ReadableArchive archive, URI uri, JrBeanDeploymentArchive bda) {
    final Map<File, String> dirs = mappedDirs(archive, uri);
    if (dirs.isEmpty()) {
      return archive;
    }
    for (File dir : dirs.keySet()) {
      bda.getBdaClasspathManager().addDir(dir);
    }
    log.info("Weld 2 plugin reads the bean archive {} from {}", uri, dirs.keySet());
    return (ReadableArchive) Proxy.newProxyInstance(ReadableArchive.class.getClassLoader(),
        new Class[] { ReadableArchive.class }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        File file = args != null && args[0] instanceof String ? find(dirs, (String) args[0]) : null;
        if (file != null && name.equals("exists")) {
          return true;
        }
        if (file != null && name.equals("getEntry")) {
          return new FileInputStream(file);
        }
        Object result;
        try {
          result = method.invoke(archive, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
        if (!name.equals("entries")) {
          return result;
        }
        // entries() or entries(prefix): the mapped directories' files first, then the archive's.
        Set<String> entries = new LinkedHashSet<String>();
        for (Map.Entry<File, String> dir : dirs.entrySet()) {
          list(dir.getKey(), dir.getValue(), args == null ? "" : (String) args[0], entries);
        }
        entries.addAll(Collections.list((Enumeration<String>) result));
        return Collections.enumeration(entries);
      }
    });
  }

  /**
   * The URL of the entry (a beans.xml) in the archive's mapped directories, else null.
   */
  public static URL resolveToUrl(ReadableArchive archive, String entry) throws MalformedURLException {
    File file = find(mappedDirs(archive, archive.getURI()), entry);
    return file == null ? null : file.toURI().toURL();
  }

  public static List removeDuplicates(List list) {
    return new ArrayList(new LinkedHashSet(list));
  }

  /**
   * The archives, one per id, the first of each.
   */
  public static List removeDuplicateBDAs(List bdas) {
    List result = new ArrayList();
    Set<String> ids = new HashSet<String>();
    for (Object bda : bdas) {
      if (ids.add(((BeanDeploymentArchive) bda).getId())) {
        result.add(bda);
      }
    }
    return result;
  }

  /**
   * Each directory that a rebel.xml at the archive's root maps, with the entry prefix it stands
   * for: classes go under WEB-INF/classes/ in a web archive, web sources at the root.
   */
  private static Map<File, String> mappedDirs(ReadableArchive archive, URI uri) {
    Map<File, String> dirs = new LinkedHashMap<File, String>();
    try {
      RebelXmlIntegration rebelXml = RebelXmlIntegrationFactory.getInstance();
      URL root = uri.toURL();
      add(dirs, rebelXml.getRebelClassPathSources(root), archive.exists("WEB-INF") ? "WEB-INF/classes/" : "");
      add(dirs, rebelXml.getRebelWebSources(root), "");
    } catch (Exception e) {
      log.error("Weld 2 plugin cannot read the rebel.xml of " + uri, e);
    }
    return dirs;
  }

  private static void add(Map<File, String> dirs, RebelSource[] sources, String prefix) {
    for (int i = 0; sources != null && i < sources.length; i++) {
      if (sources[i].getDir().isDirectory()) {
        dirs.put(sources[i].getDir(), prefix);
      }
    }
  }

  private static File find(Map<File, String> dirs, String entry) {
    for (Map.Entry<File, String> dir : dirs.entrySet()) {
      File file = new File(dir.getKey(), entry.substring(Math.min(dir.getValue().length(), entry.length())));
      if (entry.startsWith(dir.getValue()) && file.isFile()) {
        return file;
      }
    }
    return null;
  }

  private static void list(File dir, String path, String prefix, Set<String> entries) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String entry = path + files[i].getName();
      if (files[i].isDirectory()) {
        list(files[i], entry + "/", prefix, entries);
      } else if (entry.startsWith(prefix)) {
        entries.add(entry);
      }
    }
  }
}
