/*
 * Tests the GlassFish support by running its processor on GlassFish's BeanDeploymentArchiveImpl
 * from the test class path, with dynamic proxies in place of GlassFish's archive and deployment
 * context. app() builds a web app that holds no classes, plus a separate classes directory.
 * mapClasses then writes a rebel.xml into the web app that points at that classes directory. One
 * test creates the patched archive and checks that it finds, and later rescans, classes from the
 * mapped directory. The other test calls GlassfishUtil directly to check that an archive is
 * wrapped only once a rebel.xml maps it.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.*;

import org.glassfish.api.deployment.DeploymentContext;
import org.glassfish.api.deployment.archive.ReadableArchive;
import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.WeldBootstrap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.weld2.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;

public class GlassfishTest {

  /**
   * JUnit gives each test a fresh folder, so app() can use the fixed names "app" and "classes".
   * Because newFolder fails on a name that already exists, app() can run only once per test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * This is the path a GlassFish web archive uses for beans.xml. The wrapped archive serves it
   * from META-INF/beans.xml in the mapped classes directory, by dropping the WEB-INF/classes/
   * prefix.
   */
  private static final String BEANS_XML = "WEB-INF/classes/META-INF/beans.xml";

  /** A web app at app/ with no classes, and apart from it classes/ with a beans.xml and a class. */
  private File[] app() throws Exception {
    File app = tmp.newFolder("app"), classes = tmp.newFolder("classes");
    new File(app, "WEB-INF/lib").mkdirs();
    File pkg = new File(classes, "org/zeroturnaround/jrebel/weld2"), meta = new File(classes, "META-INF");
    pkg.mkdirs();
    meta.mkdir();
    Files.write(new File(meta, "beans.xml").toPath(), "<beans/>".getBytes());
    // This test's own class file is the only class in the mapped directory, so it is the single
    // bean class the archive is expected to find.
    copy("GlassfishTest.class", pkg);
    return new File[] { app, classes };
  }

  private void copy(String classFile, File dir) throws Exception {
    // The resource is looked up next to this class, so classFile is a bare file name in this
    // package. Files.copy fails if the target already exists, because REPLACE_EXISTING is not
    // passed.
    Files.copy(getClass().getResourceAsStream(classFile), new File(dir, classFile).toPath());
  }

  private static File mapClasses(File[] dirs) throws Exception {
    // The rebel.xml sits at the web app root and lists the classes directory as a classpath dir.
    // The method returns the web app directory so that calls can be chained.
    Files.write(new File(dirs[0], "rebel.xml").toPath(),
        ("<application><classpath><dir name=\"" + dirs[1] + "\"/></classpath></application>").getBytes());
    return dirs[0];
  }

  /** GlassFish's archive of a directory, as far as BeanDeploymentArchiveImpl reads it. */
  private static ReadableArchive archive(final File dir) {
    // exists(name) is answered relative to dir. Every other method, entries() included, answers
    // with an empty enumeration, so the plain archive lists nothing.
    return (ReadableArchive) Proxy.newProxyInstance(GlassfishTest.class.getClassLoader(), new Class[] { ReadableArchive.class },
        (p, m, a) -> m.getName().equals("getURI") ? dir.toURI() : m.getName().equals("getName") ? dir.getName()
            : m.getName().equals("exists") ? (Object) new File(dir, (String) a[0]).exists() : Collections.emptyEnumeration());
  }

  @Test
  public void patchedArchiveReadsItsClassesFromTheMappedDirectory() throws Exception {
    // The cast to JrBeanDeploymentArchive below succeeds only if the patched class implements that
    // interface.
    Class<?> impl = Patching.patchAndLoad(new GlassfishBeanDeploymentArchiveCBP(), "org.glassfish.weld.BeanDeploymentArchiveImpl");
    final WeldBootstrap bootstrap = new WeldBootstrap();
    // getClassLoader answers with the test's loader, and every other call answers with the
    // bootstrap.
    DeploymentContext context = (DeploymentContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DeploymentContext.class },
        (p, m, a) -> m.getName().equals("getClassLoader") ? getClass().getClassLoader() : bootstrap);
    // The web app has no classes, so any bean class the archive finds can only come from the
    // directory that rebel.xml maps.
    JrBeanDeploymentArchive bda = (JrBeanDeploymentArchive) impl.getConstructor(ReadableArchive.class, Collection.class, DeploymentContext.class).newInstance(archive(mapClasses(app())), new ArrayList<>(), context);
    assertEquals(Arrays.asList(getClass().getName()), bda.getBeanClasses());
    assertTrue(bda.jrIsRescannable());
    // tmp/classes is the same directory as dirs[1] from app(), so this adds a second class to the
    // mapped directory after the first scan.
    copy("Patching.class", new File(tmp.getRoot(), "classes/org/zeroturnaround/jrebel/weld2"));
    bda.jrRescan();
    // After jrRescan, the archive's class objects are GlassfishTest and Patching: 2.
    assertEquals(2, ((Collection<?>) impl.getMethod("getBeanClassObjects").invoke(bda)).size());
  }

  @Test
  public void wrapsOnlyAnArchiveThatRebelXmlMaps() throws Exception {
    final List<File> watched = new ArrayList<>();
    // Records each directory that the wrapping code asks the manager to watch.
    final BdaClasspathManager manager = new BdaClasspathManager() {
      public void addDir(File f) {
        watched.add(f);
      }
    };
    // The proxy answers every call with the manager, whatever JrBeanDeploymentArchive method is
    // invoked.
    JrBeanDeploymentArchive bda = (JrBeanDeploymentArchive) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] { JrBeanDeploymentArchive.class }, (p, m, a) -> manager);
    File[] dirs = app();
    ReadableArchive archive = archive(dirs[0]);
    // No rebel.xml exists yet, so the same archive comes back unwrapped, and it cannot resolve
    // beans.xml.
    assertSame(archive, GlassfishUtil.wrapIfManaged(archive, dirs[0].toURI(), bda));
    assertNull(GlassfishUtil.resolveToUrl(archive, BEANS_XML));

    // Once rebel.xml exists, wrapping registers the mapped directory once. The wrapped archive
    // then lists the mapped files under the WEB-INF/classes/ prefix and resolves them to files in
    // the classes directory.
    ReadableArchive wrapped = GlassfishUtil.wrapIfManaged(archive, mapClasses(dirs).toURI(), bda);
    assertEquals(Arrays.asList(dirs[1]), watched);
    assertTrue(wrapped.exists(BEANS_XML));
    assertEquals(new HashSet<>(Arrays.asList(BEANS_XML, "WEB-INF/classes/org/zeroturnaround/jrebel/weld2/GlassfishTest.class")),
        new HashSet<>(Collections.list(wrapped.entries())));
    assertEquals(new File(dirs[1], "META-INF/beans.xml").toURI().toURL(), GlassfishUtil.resolveToUrl(wrapped, BEANS_XML));
  }
}
