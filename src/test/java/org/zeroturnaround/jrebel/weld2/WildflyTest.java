/*
 * Checks the WildFly processors. Each of five processors must patch its WildFly class, and the JVM
 * must then link and verify the result. JbossBeanDeploymentArchiveCBP's Scanner is tested in two
 * ways: through a patched BeanDeploymentArchiveImpl, and on its own against directories with and
 * without a rebel.xml. Class files are written empty, because these tests only need the scanner to
 * see their names and paths.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;

import org.jboss.modules.Module;
import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.*;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.JbossBeanDeploymentArchiveCBP.Scanner;

public class WildflyTest {

  private static final String BDA = "org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void processorsPatchWildFlysClasses() throws Exception {
    // wildfly-weld implements two interfaces of Weld 2.2's SPI, which Weld 2.1.2's lacks: made empty.
    for (String name : new String[] {"ClassFileInfo", "ClassFileServices"}) {
      // Javassist defines each empty interface next to ResourceLoader, so that the WildFly classes
      // implementing them can link.
      new ClassPool(true).makeInterface("org.jboss.weld.resources.spi." + name).toClass(ResourceLoader.class);
    }
    String as = "org.jboss.as.weld.";
    // The array holds pairs of a processor followed by the name of the class it patches, so the
    // loop below steps by 2.
    Object[] jobs = {new JbossBeanDeploymentArchiveCBP(), BDA,
        new BeanArchiveProcessorCBP(), as + "deployment.processors.BeanArchiveProcessor$ResourceRootHandler",
        new ExternalBeanArchiveProcessorCBP(), as + "deployment.processors.ExternalBeanArchiveProcessor",
        new WeldAnnotationDiscoveryCBP(), as + "discovery.WeldAnnotationDiscovery",
        new WeldClassFileServicesCBP(), as + "discovery.WeldClassFileServices"};
    for (int i = 0; i < jobs.length; i += 2) {
      // Each class is patched and loaded in a loader of its own, so a processor that produces
      // invalid bytecode makes the test throw.
      Patching.patchAndLoad((ClassBytecodeProcessor) jobs[i], (String) jobs[i + 1]);
    }
  }

  @ApplicationScoped
  static class Bean {
  }

  /**
   * NoBean declares no annotation of its own; it only extends the annotated Bean.
   */
  static class NoBean extends Bean {
  }

  @Test
  public void rescanOfAnAnnotatedArchiveAddsOnlyClassesWithABeanDefiningAnnotationOfTheirOwn() throws Exception {
    File dir = tmp.newFolder();
    write(dir, Bean.class.getName().replace('.', '/') + ".class", "");
    Class<?> bdaClass = Patching.patchAndLoad(new JbossBeanDeploymentArchiveCBP(), BDA);
    // The enum is loaded through the patched class's loader so that it matches the constructor's
    // parameter type. The raw Class is what lets Enum.valueOf accept a type known only at run
    // time.
    Class type = bdaClass.getClassLoader().loadClass(BDA + "$BeanArchiveType");
    Object bda = bdaClass.getConstructor(Set.class, BeansXml.class, Module.class, String.class, type)
        .newInstance(new HashSet<String>(), null, null, "id", Enum.valueOf(type, "IMPLICIT"));
    JrBeanDeploymentArchive jr = (JrBeanDeploymentArchive) bda;
    for (Class<?> c : new Class<?>[] {Bean.class, NoBean.class}) {
      bdaClass.getMethod("addBeanClass", Class.class).invoke(bda, c);
    }
    Scanner scanner = new Scanner();
    scanner.scan(dir.toURI().toURL(), dir, jr.getBdaClasspathManager(), true);
    jr.setBeanDefiningAnnotationsFQCN(Collections.singleton(ApplicationScoped.class.getName()));
    // The archive cannot rescan until it has a scanner, even though the scanner has already
    // scanned dir.
    assertFalse(jr.jrIsRescannable());
    bdaClass.getMethod("jrSetScanner", Scanner.class).invoke(bda, scanner);
    assertTrue(jr.jrIsRescannable());

    write(dir, NoBean.class.getName().replace('.', '/') + ".class", "");
    jr.jrRescan();
    // Both classes were added before the rescan, but afterwards only Bean remains: NoBean has a
    // file but no bean-defining annotation declared on itself.
    assertEquals(Collections.singleton(Bean.class.getName()), jr.getBeanClasses());
  }

  @Test
  public void scannerFindsBeansXmlAndClassesInTheMappedDirsElseInTheRoot() throws Exception {
    // rebel.xml maps classes as a classpath dir and web as a web link. The mapped directories are
    // searched instead of the root, so Unmapped.class in the root is never reported.
    File root = tmp.newFolder("root"), classes = tmp.newFolder("classes"), web = tmp.newFolder("web");
    write(root, "rebel.xml", "<application><classpath><dir name='" + classes + "'/></classpath>"
        + "<web><link><dir name='" + web + "'/></link></web></application>");
    write(root, "Unmapped.class", "");
    write(classes, "a/A.class", "");
    write(classes, "META-INF/beans.xml", "<beans/>");
    write(web, "WEB-INF/beans.xml", "<beans/>");
    Scanner scanner = new Scanner();
    scanner.scan(root.toURI().toURL(), root, new BdaClasspathManager(), true);
    assertEquals(urls(classes + "/META-INF/beans.xml", web + "/WEB-INF/beans.xml"), scanner.getBeansXmlUrls());
    write(classes, "a/B.class", "");
    Set<String> ab = new HashSet<String>(Arrays.asList("a.A", "a.B"));
    // rescan returns every class name now found in the mapped dir: a.A from the first scan as well
    // as the newly written a.B.
    assertEquals(ab, scanner.rescan(new BdaClasspathManager()));

    // A plain directory, with no rebel.xml, is scanned itself.
    scanner = new Scanner();
    // This second scanner is given the classes directory itself. Because that directory has no
    // rebel.xml, the same beans.xml and classes are found directly.
    scanner.scan(classes.toURI().toURL(), classes, new BdaClasspathManager(), true);
    assertEquals(urls(classes + "/META-INF/beans.xml"), scanner.getBeansXmlUrls());
    assertEquals(ab, scanner.rescan(new BdaClasspathManager()));
  }

  private static void write(File dir, String path, String text) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    // Files.write replaces any existing file, so the same path can be written again with new text.
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }

  private static Set<URL> urls(String... files) throws Exception {
    Set<URL> urls = new HashSet<URL>();
    for (String file : files) {
      // The URLs are built through File.toURI, the same way the scanned directories are passed in,
      // so they compare equal to what the scanner reports.
      urls.add(new File(file).toURI().toURL());
    }
    return urls;
  }
}
