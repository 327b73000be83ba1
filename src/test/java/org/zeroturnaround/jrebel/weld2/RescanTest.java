/*
 * Two tests change one running example app, which the whole class shares. One adds a bean class;
 * the other toggles an interceptor in beans.xml and expects each change on the next request. These
 * changes carry over between tests: World stays deployed, while the beans.xml test writes the
 * original text back. The other tests work without the app. They patch WebAppBeanDeploymentArchive
 * and drive Weld2BeanDiscoveryHelper.jrRescan with proxy fakes that log each method called. From
 * that log they check which archives are rescanned, and which are skipped with a warning.
 */
package org.zeroturnaround.jrebel.weld2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.api.Bootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanDiscoveryHelper;

public class RescanTest {

  /**
   * Started once before all tests and closed after them, so every test sees the state the earlier
   * ones left.
   */
  private static ExampleApp app;

  @BeforeClass
  public static void start() throws Exception {
    app = new ExampleApp().start();
  }

  @AfterClass
  public static void stop() {
    app.close();
  }

  @Test
  public void deploysANewBeanClassOnTheNextRequest() throws Exception {
    // Checks the page before the class exists, so a later " world" can only come from the added
    // class.
    assertFalse(app.get().contains("world"));
    app.add("World", "package example.app; public class World implements Feature {"
        + " public String describe() { return \"world\"; } }");
    // Waits until the log names the compiled class file, so the next request can find it.
    app.awaitLog("World.class");
    String page = app.get();
    assertTrue(page + app.log(), page.contains(" world"));
  }

  @Test
  public void turnsAnInterceptorOnAndOffWithBeansXml() throws Exception {
    Path beansXml = app.webapp.resolve("WEB-INF/beans.xml");
    String plain = new String(Files.readAllBytes(beansXml), UTF_8);
    Files.write(beansXml, plain.replace("</beans>",
        "<interceptors><class>example.app.LoggedInterceptor</class></interceptors></beans>").getBytes(UTF_8));
    // No wait is needed here: the next request itself must notice the changed beans.xml.
    String page = app.get();
    assertTrue(page + app.log(), page.contains(" logged(hello)"));
    // Remembers the log length so that the checks below look only at lines logged after the
    // interceptor is removed.
    int from = app.log().length();
    Files.write(beansXml, plain.getBytes(UTF_8));
    page = app.get();
    assertTrue(page + app.log(), page.contains(" hello") && !page.contains("logged"));
    // Only removed: of the beans, only Hello had the interceptor and is reloaded.
    String log = app.log().substring(from);
    assertTrue(log, log.contains("Reinjected references to 'Managed Bean [class example.app.Hello]"));
    assertFalse(log, log.contains("Reinjected references to 'Managed Bean [class example.app.Page]"));
  }

  /**
   * A stand-in for the interface that records the names of the methods called and answers from
   * the name and value pairs given, else null.
   */
  private static <T> T fake(Class<T> type, final List<String> calls, Object... answers) {
    // Answers come in name/value pairs. An odd count makes answers[i + 1] run past the end, and a
    // name given twice keeps its later value.
    final Map<Object, Object> byName = new HashMap<Object, Object>();
    for (int i = 0; i < answers.length; i += 2) {
      byName.put(answers[i], answers[i + 1]);
    }
    // A method with a primitive return type and no answer returns null from the handler, and the
    // proxy then throws NullPointerException. This is why the fakes answer jrIsRescannable and
    // isRescanNeeded explicitly.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
      calls.add(m.getName());
      // equals and hashCode are answered here so that a fake can sit in a collection. They are
      // still recorded in calls, so a check on the exact call list depends on which collections
      // touch the fake.
      return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode") ? 0 : byName.get(m.getName());
    }));
  }

  @Test
  public void scansTheDirectoryThatRebelXmlMapsAtBoot() throws Exception {
    // The mapped directory lies outside WEB-INF/classes. WEB-INF/classes holds only rebel.xml, so
    // any bean class found must come through the mapping.
    Path dir = Files.createTempDirectory("webapp"), classes = Files.createDirectories(dir.resolve("WEB-INF/classes"));
    Path mapped = dir.resolve("mapped"), copy = mapped.resolve(getClass().getName().replace('.', '/') + ".class");
    Files.write(dir.resolve("WEB-INF/beans.xml"), "<beans/>".getBytes(UTF_8));
    Files.write(classes.resolve("rebel.xml"), ("<application><classpath><dir name='" + mapped + "'/></classpath></application>").getBytes(UTF_8));
    Files.createDirectories(copy.getParent());
    Files.copy(getClass().getResourceAsStream("RescanTest.class"), copy);
    // getRealPath just appends the path to the root, because paths start with "/". getResource
    // strips that slash and resolves against the root. All other calls answer null.
    ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
        (p, m, a) -> m.getName().equals("getRealPath") ? dir + (String) a[0]
            : m.getName().equals("getResource") ? dir.resolve(((String) a[0]).substring(1)).toUri().toURL() : null);
    Class<?> archive = Patching.patchAndLoad(new WebAppBeanDeploymentArchiveCBP(), "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive");
    BeanDeploymentArchive bda = (BeanDeploymentArchive) archive.getConstructor(ServletContext.class, Bootstrap.class)
        .newInstance(context, fake(Bootstrap.class, new ArrayList<String>()));
    // The only class is RescanTest's file, copied into the mapped directory, so the boot scan
    // yields exactly this test's class name.
    assertEquals(Collections.singleton(getClass().getName()), new HashSet<Object>(bda.getBeanClasses()));
  }

  @Test
  public void rescansAnArchiveOnlyWhenItsBeansXmlOrFilesChanged() throws Exception {
    File xml = File.createTempFile("beans", ".xml");
    xml.deleteOnExit();
    BeansXmlMonitor monitor = new BeansXmlMonitor();
    monitor.createMonitoredResources(xml.toURI().toURL());
    List<String> calls = new ArrayList<String>();
    // No classes are added or removed, so a rescan has nothing to deploy. This is why
    // jrDeployBeans must never be called.
    BeanDeploymentArchiveChanges none = new BeanDeploymentArchiveChanges(null, Collections.<Class<?>>emptySet(),
        Collections.<Class<?>>emptySet(), false, null, null, null, null);
    JrBeanDeploymentArchive bda = fake(JrBeanDeploymentArchive.class, calls, "jrIsRescannable", true, "isRescanNeeded",
        false, "jrGetBeansXmlMonitor", monitor, "getChanges", none, "getBeanDeploymentArchives", Collections.emptySet());
    Deployment deployment = fake(Deployment.class, calls, "getBeanDeploymentArchives", Collections.singleton(bda));
    JrWeldBootstrap bootstrap = fake(JrWeldBootstrap.class, calls);

    // beans.xml is unchanged and isRescanNeeded answers false, so this call must not rescan.
    Weld2BeanDiscoveryHelper.jrRescan(bootstrap, deployment, null);
    assertFalse(calls.toString(), calls.contains("jrRescan"));
    // Moving the timestamp back 10 seconds still counts as a change, so the monitor compares
    // timestamps for any difference, not only a newer one.
    xml.setLastModified(xml.lastModified() - 10000);
    Weld2BeanDiscoveryHelper.jrRescan(bootstrap, deployment, null);
    // The third call must not rescan again, because the monitor kept the new timestamp. That
    // leaves exactly 1 jrRescan across both calls.
    Weld2BeanDiscoveryHelper.jrRescan(bootstrap, deployment, null);
    assertEquals(calls.toString(), 1, Collections.frequency(calls, "jrRescan"));
    assertFalse(calls.toString(), calls.contains("jrDeployBeans"));
  }

  @Test
  public void skipsAnArchiveThatCannotBeRescannedWithAWarning() throws Exception {
    List<String> calls = new ArrayList<String>();
    // This fake is a plain BeanDeploymentArchive rather than a JrBeanDeploymentArchive, so the
    // helper cannot rescan it.
    BeanDeploymentArchive bda = fake(BeanDeploymentArchive.class, calls);
    Deployment deployment = fake(Deployment.class, calls, "getBeanDeploymentArchives", Collections.singleton(bda));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    // The logger prints to System.err at the moment of logging, so swapping the stream captures
    // the warning. The finally block restores it even if jrRescan throws.
    PrintStream stderr = System.err;
    System.setErr(new PrintStream(err, true));
    try {
      Weld2BeanDiscoveryHelper.jrRescan(fake(JrWeldBootstrap.class, calls), deployment, null);
    } finally {
      System.setErr(stderr);
    }
    assertTrue(err.toString(), err.toString().contains("WARN Deployment archive does not support rescanning"));
    // The helper made no calls on the archive or the bootstrap; its only call was reading the
    // deployment's archives.
    assertEquals("[getBeanDeploymentArchives]", calls.toString());
  }
}
