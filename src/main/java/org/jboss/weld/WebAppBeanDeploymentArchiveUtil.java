/*
 * Static helpers that the patched bean deployment archives call. getRebelPaths finds the
 * directories to watch and registers each one with the archive's classpath manager. The
 * loadNewClasses overloads share a caller-owned map from class name to loaded class, and return
 * only the classes that are not yet in it, so a class is reported as new once. getChanges combines
 * those new classes with the classes that Weld2BeanDiscoveryHelper marked as reloaded. It also
 * compares the current beans.xml with the previous one, and builds a BeanDeploymentArchiveChanges
 * from both.
 */
package org.jboss.weld;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.environment.servlet.deployment.URLScanner;
import org.jboss.weld.environment.servlet.util.Servlets;
import org.jboss.weld.resources.ClassLoaderResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanDiscoveryHelper;

/**
 * The work behind the patched bean deployment archives: where their classes are, which classes
 * are new, and what a rescan changed.
 */
public class WebAppBeanDeploymentArchiveUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static final String WEB_INF_CLASSES = "/WEB-INF/classes";

  /**
   * The directories that rebel.xml maps WEB-INF/classes to, else WEB-INF/classes itself; each is
   * watched for changes.
   */
  public static File[] getRebelPaths(ServletContext servletContext, BdaClasspathManager bdaClasspathManager) throws MalformedURLException {
    List<File> dirs = new ArrayList<File>();
    // getResource can return null when the context has no WEB-INF/classes; no rebel.xml lookup is
    // made then, and the fallback below runs.
    URL classesUrl = servletContext.getResource(WEB_INF_CLASSES + "/");
    RebelSource[] sources = classesUrl == null ? null : RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(classesUrl);
    // When rebel.xml gives sources, only those that are existing directories are kept, and
    // WEB-INF/classes itself is not added.
    if (sources != null) {
      for (RebelSource source : sources) {
        if (source.getDir().isDirectory()) {
          dirs.add(source.getDir());
        }
      }
    } else {
      File webInfClasses = Servlets.getRealFile(servletContext, WEB_INF_CLASSES);
      // The fallback is skipped when getRealFile returns null, and the result can then be an empty
      // array.
      if (webInfClasses != null) {
        dirs.add(webInfClasses);
      }
    }
    // Each returned directory is also registered with the classpath manager, so the returned array
    // and the manager's directories match.
    for (File dir : dirs) {
      bdaClasspathManager.addDir(dir);
    }
    return dirs.toArray(new File[dirs.size()]);
  }

  public static void logInfo(Set urls) {
    log.info("Weld 2 plugin monitors the bean archive of {}", urls);
  }

  /**
   * The archive's own resource loader, else one over the loader of the application being deployed.
   */
  public static ResourceLoader getResourceLoader(ServiceRegistry services) {
    ResourceLoader resourceLoader = services.get(ResourceLoader.class);
    // Without a registered ResourceLoader service, classes load through the current thread's
    // context class loader, so the caller's thread must have a context loader that can see the
    // archive's classes.
    return resourceLoader != null ? resourceLoader : new ClassLoaderResourceLoader(Thread.currentThread().getContextClassLoader());
  }

  /**
   * Loads each named class not yet in the map and records it there.
   *
   * @return the classes loaded by this call
   */
  public static Set<Class<?>> loadNewClasses(Set classNames, Map loadedClassesByName, ResourceLoader resourceLoader) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Object name : classNames) {
      // A name already in the map is skipped; e.g. names {A, B} with A already mapped loads and
      // returns only {B}.
      if (!loadedClassesByName.containsKey(name)) {
        // Any exception from classForName propagates, and the names handled before it stay in the
        // map.
        Class<?> clazz = resourceLoader.classForName((String) name);
        loadedClassesByName.put(name, clazz);
        result.add(clazz);
      }
    }
    return result;
  }

  /**
   * Records each class not yet in the map.
   *
   * @return the classes new to the map
   */
  public static Set<Class<?>> loadNewClasses(List classes, Map loadedClassesByName) {
    Set<Class<?>> result = new HashSet<Class<?>>();
    for (Object o : classes) {
      Class<?> clazz = (Class<?>) o;
      // Keys by getName, the same key the name-based overload uses, so both overloads can share
      // one map.
      if (!loadedClassesByName.containsKey(clazz.getName())) {
        loadedClassesByName.put(clazz.getName(), clazz);
        result.add(clazz);
      }
    }
    return result;
  }

  /**
   * Scans the archive's directories again; new class names and beans.xml URLs are added to the sets.
   */
  public static void jrRescan(File[] files, URLScanner scanner, Set classes, Set urls) {
    scanner.scanDirectories(files, classes, urls);
  }

  public static BeanDeploymentArchiveChanges getChanges(BeanDeploymentArchive bda, ResourceLoader resourceLoader, Map loadedClassesByName, BeansXml previousBeansXml) {
    // Copying the bean class names into a set drops duplicates before loading. The archive's
    // current beans.xml is taken as the new one.
    Set<Class<?>> newClasses = loadNewClasses(new HashSet<Object>(bda.getBeanClasses()), loadedClassesByName, resourceLoader);
    return getChanges(bda, newClasses, loadedClassesByName, bda.getBeansXml(), previousBeansXml);
  }

  public static BeanDeploymentArchiveChanges getChanges(BeanDeploymentArchive bda, List beanClasses, Map loadedClassesByName, BeansXml beansXml, BeansXml previousBeansXml) {
    return getChanges(bda, loadNewClasses(beanClasses, loadedClassesByName), loadedClassesByName, beansXml, previousBeansXml);
  }

  /**
   * The archive's classes that were reloaded since the last call, and what beans.xml enables now
   * that it did not before, or no longer enables.
   */
  private static BeanDeploymentArchiveChanges getChanges(BeanDeploymentArchive bda, Set<Class<?>> newClasses, Map loadedClassesByName, BeansXml beansXml, BeansXml previousBeansXml) {
    Set<Class<?>> changedClasses = new HashSet<Class<?>>();
    // The shared reloadedClasses set is locked for the whole loop.
    synchronized (Weld2BeanDiscoveryHelper.reloadedClasses) {
      for (Object clazz : loadedClassesByName.values()) {
        // remove is evaluated first, so it both tests and consumes the reload mark, and a reload
        // is reported by one getChanges call only. A class that is also new loses its mark but is
        // reported as new, not changed. E.g. map {A, B}, reloaded {A, B, C}, new {B} gives changed
        // {A} and leaves reloaded as {C}.
        if (Weld2BeanDiscoveryHelper.reloadedClasses.remove(clazz) && !newClasses.contains(clazz)) {
          changedClasses.add((Class<?>) clazz);
        }
      }
    }
    // A null beans.xml compares as the empty one, so a change from none to empty is no change.
    BeansXml now = beansXml == null ? BeansXml.EMPTY_BEANS_XML : beansXml;
    BeansXml before = previousBeansXml == null ? BeansXml.EMPTY_BEANS_XML : previousBeansXml;
    List<String> interceptors = names(now.getEnabledInterceptors());
    List<String> oldInterceptors = names(before.getEnabledInterceptors());
    List<String> decorators = names(now.getEnabledDecorators());
    List<String> oldDecorators = names(before.getEnabledDecorators());
    // The lists are compared in order, so the same interceptors in another order count as a
    // change. Alternatives count here but get no added or removed sets.
    boolean beansXmlChanged = !interceptors.equals(oldInterceptors) || !decorators.equals(oldDecorators)
        || !names(now.getEnabledAlternativeClasses()).equals(names(before.getEnabledAlternativeClasses()))
        || !names(now.getEnabledAlternativeStereotypes()).equals(names(before.getEnabledAlternativeStereotypes()));
    return new BeanDeploymentArchiveChanges(bda, newClasses, changedClasses, beansXmlChanged,
        minus(interceptors, oldInterceptors), minus(oldInterceptors, interceptors),
        minus(decorators, oldDecorators), minus(oldDecorators, decorators));
  }

  private static List<String> names(List<Metadata<String>> items) {
    List<String> names = new ArrayList<String>();
    for (Metadata<String> item : items) {
      names.add(item.getValue());
    }
    return names;
  }

  /**
   * Set difference with duplicates collapsed; e.g. [A, B, B] minus [B] gives {A}.
   */
  private static Set<String> minus(List<String> names, List<String> others) {
    Set<String> result = new HashSet<String>(names);
    result.removeAll(others);
    return result;
  }
}
