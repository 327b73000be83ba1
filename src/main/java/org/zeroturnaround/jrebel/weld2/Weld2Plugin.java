/*
 * Registers processors with the JRebel integration for Weld and container classes, keyed by fully
 * qualified class name, and supplies the plugin's identity and version metadata. All registration
 * happens in preinit. Most processors are registered plainly against the plugin's own class
 * loader. A group covering org.jboss.as classes, GlassFish and two Weld event classes uses the
 * overload without a class loader and wraps each processor with ClassLoaderLocalUtil.bind and then
 * WeakUtil.weak. checkDependencies gates the plugin on two Weld classes being present.
 */
package org.zeroturnaround.jrebel.weld2;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.ClassLoaderLocalUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractBoundContextCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractClassBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AbstractContainerEventCBP;
import org.zeroturnaround.jrebel.weld2.cbp.AfterBeanDiscoveryImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BackedAnnotatedTypeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeployerEnvironmentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentArchiveMappingCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanDeploymentCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanInjectionTargetCBP;
import org.zeroturnaround.jrebel.weld2.cbp.BeanManagerImpCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ClassTransformerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.CommonBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.DefaultInjectorCBP;
import org.zeroturnaround.jrebel.weld2.cbp.EnhancedAnnotatedTypeImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.FileBasedBootstrapConfigurationCBP;
import org.zeroturnaround.jrebel.weld2.cbp.GlobalEnablementBuilderCBP;
import org.zeroturnaround.jrebel.weld2.cbp.InterceptionModelInitializerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ManagedBeanCBP;
import org.zeroturnaround.jrebel.weld2.cbp.ProcessProducerImplCBP;
import org.zeroturnaround.jrebel.weld2.cbp.SpecializationAndEnablementRegistryCBP;
import org.zeroturnaround.jrebel.weld2.cbp.URLScannerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WebAppBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldBootstrapCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldInitialListenerCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldRuntimeCBP;
import org.zeroturnaround.jrebel.weld2.cbp.WeldStartupCBP;
import org.zeroturnaround.jrebel.weld2.glassfish.cbp.GlassfishBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.BeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ContainerLifecycleEventPreloaderCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.ExternalBeanArchiveProcessorCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.JbossBeanDeploymentArchiveCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldAnnotationDiscoveryCBP;
import org.zeroturnaround.jrebel.weld2.jboss.cbp.WeldClassFileServicesCBP;

/**
 * Plugin for Weld.
 */
public class Weld2Plugin implements Plugin {

  /**
   * Each call maps one class name, or an array of names, to a processor instance created here. A
   * processor registered with an array is a single instance shared by all the names in it.
   */
  public void preinit() {
    // The plugin's own loader, passed as the first argument to most registrations below.
    ClassLoader cl = Weld2Plugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();

    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.CommonBean", new CommonBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.ManagedBean", new ManagedBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bean.AbstractClassBean", new AbstractClassBeanCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeploymentArchiveMapping", new BeanDeploymentArchiveMappingCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldStartup", new WeldStartupCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldBootstrap", new WeldBootstrapCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.WeldRuntime", new WeldRuntimeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.WebAppBeanDeploymentArchive", new WebAppBeanDeploymentArchiveCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployment", new BeanDeploymentCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.manager.BeanManagerImpl", new BeanManagerImpCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.spi.helpers.FileBasedBootstrapConfiguration", new FileBasedBootstrapConfigurationCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.environment.servlet.deployment.URLScanner", new URLScannerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.AbstractBeanDeployer", new AbstractBeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry", new SpecializationAndEnablementRegistryCBP());
    // The array form registers one WeldInitialListenerCBP instance for both listener class names.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.servlet.WeldInitialListener", "org.jboss.weld.servlet.WeldListener"}, new WeldInitialListenerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AbstractContainerEvent", new AbstractContainerEventCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.BeanDeployerEnvironment", new BeanDeployerEnvironmentCBP());
    // BeanDeployer and ConcurrentBeanDeployer share one processor instance in the same way.
    integration.addIntegrationProcessor(cl, new String[]{"org.jboss.weld.bootstrap.BeanDeployer", "org.jboss.weld.bootstrap.ConcurrentBeanDeployer"}, new BeanDeployerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.DefaultInjector", new DefaultInjectorCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.resources.ClassTransformer", new ClassTransformerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.enhanced.jlr.EnhancedAnnotatedTypeImpl", new EnhancedAnnotatedTypeImplCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.annotated.slim.backed.BackedAnnotatedType", new BackedAnnotatedTypeCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.InterceptionModelInitializer", new InterceptionModelInitializerCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.injection.producer.BeanInjectionTarget", new BeanInjectionTargetCBP());
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.enablement.GlobalEnablementBuilder", new GlobalEnablementBuilderCBP());
    // Unlike the registrations above, this processor is wrapped by ClassLoaderLocalUtil.bind and
    // then WeakUtil.weak, while still passing the plugin class loader.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.bootstrap.events.AfterBeanDiscoveryImpl", WeakUtil.weak(ClassLoaderLocalUtil.bind(new AfterBeanDiscoveryImplCBP())));
    // From here on, registrations omit the class loader argument and use the same two-step
    // wrapping. This first part of the group covers classes under the org.jboss.as.weld packages.
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.BeanDeploymentArchiveImpl",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new JbossBeanDeploymentArchiveCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.BeanArchiveProcessor$ResourceRootHandler",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new BeanArchiveProcessorCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.deployment.processors.ExternalBeanArchiveProcessor",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new ExternalBeanArchiveProcessorCBP())));
    // This and the ProcessProducerImpl registration below are the Weld core event classes that
    // take the same wrapped form without a class loader.
    integration.addIntegrationProcessor("org.jboss.weld.bootstrap.events.ContainerLifecycleEventPreloader",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new ContainerLifecycleEventPreloaderCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldAnnotationDiscovery",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new WeldAnnotationDiscoveryCBP())));
    integration.addIntegrationProcessor("org.jboss.as.weld.discovery.WeldClassFileServices",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new WeldClassFileServicesCBP())));
    integration.addIntegrationProcessor("org.jboss.weld.bootstrap.events.ProcessProducerImpl",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new ProcessProducerImplCBP())));
    // GlassFish's BeanDeploymentArchiveImpl gets its own processor, separate from the
    // org.jboss.as.weld class with the same simple name.
    integration.addIntegrationProcessor("org.glassfish.weld.BeanDeploymentArchiveImpl",
            WeakUtil.weak(ClassLoaderLocalUtil.bind(new GlassfishBeanDeploymentArchiveCBP())));
    // Registered last, back in the plain form with the plugin class loader and no wrapping.
    integration.addIntegrationProcessor(cl, "org.jboss.weld.context.AbstractBoundContext", new AbstractBoundContextCBP());
  }

  /**
   * Both class resources must be found through crs. If either lookup returns null, the result is
   * false and the dependencies count as unmet. The class loader argument is not consulted.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.jboss.weld.Container") != null
            && crs.getClassResource("org.jboss.weld.bootstrap.ConcurrentBeanDeployer") != null;
  }

  /**
   * No author is given; getWebsite likewise returns null.
   */
  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // Returned as an HTML list item fragment rather than plain text.
    return "<li>Refreshes Weld class metadata and wires changed dependencies on class change.</li>";
  }

  /**
   * A fixed identifier string, separate from the display name returned by getName.
   */
  public String getId() {
    return "weld2_plugin";
  }

  public String getName() {
    return "Weld 2 plugin";
  }

  public String getWebsite() {
    return null;
  }
  
  /**
   * A version floor with a trailing plus, while getTestedVersions names a single release.
   */
  public String getSupportedVersions() {
    return "2.1.2+";
  }

  public String getTestedVersions() {
    return "2.1.2.Finale";
  }

}
