/*
 * Boots a minimal Weld SE container with one bean archive that holds only Flaky, then drives the
 * reload hooks of that bean directly. One test checks that only EVENT_RELOADED marks the bean
 * dirty. The other checks that jrReload injects each existing instance again, and that a refused
 * instance is reported on standard error while the rest are still injected. The container is
 * booted once and shared by both tests.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.Extension;
import javax.inject.Inject;

import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.WeldBootstrap;
import org.jboss.weld.bootstrap.api.Environments;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.ejb.spi.EjbDescriptor;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Weld booted in the test's own JVM, which runs under the stand-in agent (see pom.xml), so that a
 * bean's reload rules can be driven directly.
 */
public class BeanReloadUnderAgentTest {

  /**
   * Counts successful injections; when failNext is set it refuses exactly one and resets the flag,
   * so the next instance succeeds.
   */
  public static class Flaky {
    static boolean failNext;
    static int injections;

    @Inject
    void init() {
      if (failNext) {
        failNext = false;
        throw new IllegalStateException("injection refused");
      }
      injections++;
    }
  }

  private static BeanManagerImpl manager;

  @BeforeClass
  public static void boot() {
    // One registry serves the archive and the deployment alike.
    final ServiceRegistry services = new SimpleServiceRegistry();
    final BeanDeploymentArchive bda = new BeanDeploymentArchive() {
      public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() { return Collections.emptySet(); }
      public Collection<String> getBeanClasses() { return Collections.singleton(Flaky.class.getName()); }
      public BeansXml getBeansXml() { return BeansXml.EMPTY_BEANS_XML; }
      public Collection<EjbDescriptor<?>> getEjbs() { return Collections.emptySet(); }
      public ServiceRegistry getServices() { return services; }
      public String getId() { return "test"; }
    };
    WeldBootstrap bootstrap = new WeldBootstrap();
    bootstrap.startContainer("test", Environments.SE, new Deployment() {
      public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() { return Collections.singleton(bda); }
      public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) { return bda; }
      public ServiceRegistry getServices() { return services; }
      public Iterable<Metadata<Extension>> getExtensions() { return Collections.emptySet(); }
    }).startInitialization().deployBeans().validateBeans().endInitialization();
    // The archive's manager is kept in a static field, so both tests resolve beans through it.
    manager = (BeanManagerImpl) bootstrap.getManager(bda);
  }

  @SuppressWarnings("unchecked")
  private static Bean<Flaky> flaky() {
    // The bean is resolved again on each call, so the tests read the flag from whatever bean the
    // manager holds now.
    return (Bean<Flaky>) manager.resolve(manager.getBeans(Flaky.class));
  }

  @Test
  public void onlyAReloadEventMarksTheBeanDirty() {
    ClassEventListener listener = (ClassEventListener) flaky();
    // A first load is not a change, so the flag must stay false after EVENT_LOADED.
    listener.onClassEvent(ClassEventListener.EVENT_LOADED, Flaky.class);
    assertFalse(((JrReloadable) flaky()).jrIsDirty());
    listener.onClassEvent(ClassEventListener.EVENT_RELOADED, Flaky.class);
    assertTrue(((JrReloadable) flaky()).jrIsDirty());
  }

  @Test
  public void aFailingInstanceIsLoggedAndTheOthersAreStillInjected() {
    Bean<Flaky> bean = flaky();
    bean.create(manager.createCreationalContext(bean));
    bean.create(manager.createCreationalContext(bean));
    // The counters are reset after the two creations, so only the reload is counted: two
    // instances, one refused, leaves injections at 1.
    Flaky.injections = 0;
    Flaky.failNext = true;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // The failure is reported on standard error, not thrown, so that stream is captured; finally
    // restores it even if jrReload throws.
    System.setErr(new PrintStream(err, true));
    try {
      ((JrReloadable) bean).jrReload();
    } finally {
      System.setErr(stderr);
    }
    assertTrue(err.toString(), err.toString().contains("Inject/PostConstruct failed on"));
    assertEquals(1, Flaky.injections);
  }
}
