/*
 * Rescans Weld bean deployment archives after JRebel class events and redeploys what changed. A
 * listener records every class event's class in a weak set, and jrRescan walks all archives
 * through collectBDAChanges and scan, gathering each archive's change set. For each change it
 * refreshes beans.xml, clears resolver caches, loads enhanced annotated types and rebuilds classes
 * and types, then redeploys all beans once through the bootstrap. A second pass reloads beans hit
 * by beans.xml interceptor or decorator edits and recreates observer methods for changed classes.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrBeanManagerImp;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class Weld2BeanDiscoveryHelper {
	
	private static Logger log = LoggerFactory.getLogger("Weld2");
	
	/**
	 * Every class event of any type adds the class; the archives' getChanges take out the ones they
	 * hold. Weak entries let these classes still be unloaded.
	 */
	public static final Set<Class<?>> reloadedClasses = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());
	private static final ClassEventListener listener = new ClassEventListener() {
		
		public int priority() {
			return PRIORITY_DEFAULT;
		}
		
		public void onClassEvent(int eventType, Class<?> klass) {
			reloadedClasses.add(klass);
		}
	};
	
	static {
		// Runs once when this class is initialised, so class events are only recorded from the
		// first use of this helper onward.
		ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(listener));
	}
	
	/**
	 * When no archive reports changes, nothing is deployed and the reload loop below runs zero
	 * times.
	 */
	public static void jrRescan(JrWeldBootstrap jrWeldBootstrap, Deployment deployment, Map<BeanDeploymentArchive, BeanDeployment> bdMap) throws ClassNotFoundException {
		log.trace("Starting jrRescan");
		Set<BeanDeploymentArchiveChanges> changes = collectBDAChanges(deployment);
		if (!changes.isEmpty()) {
			// Deploy beans
			for (BeanDeploymentArchiveChanges change : changes) {
				log.info("Changed BDA: {}", change);
				
				// Precondition: bdMap must hold a BeanDeployment for every archive that reports
				// changes, or this lookup and the ones in the reload loop throw
				// NullPointerException.
				BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
				BeanManagerImpl beanManager = beanDeployment.getBeanManager();
				
				// Deployments of other types are skipped with a warning, yet jrDeployBeans still
				// runs and the reload loop still processes their changes.
				if (beanDeployment instanceof JrBeanDeployment) {
					if (change.isBeansXmlChanged()) {
						((JrBeanDeployment) beanDeployment).jrUpdateBeansXml();
					}
					// clear resolver caches before loading the changed classes
					if (beanManager != null && beanManager instanceof JrBeanManagerImp) {
						((JrBeanManagerImp) beanManager).jrClearResolverCaches();
					}
					// Each class in the change goes to loadEnhancedAnnotationType with this
					// manager and the archive id, and only after all of them do createClasses and
					// createTypes run.
					for (Class<?> clazz : change.getAllClasses()) {
						Weld2BeanReloadHelper.loadEnhancedAnnotationType(clazz, beanManager, change.getBeanDeploymentArchive().getId());
					}
					beanDeployment.createClasses();
					beanDeployment.createTypes();

					if (change.isXMLInterceptorsChanged() || change.isXMLDecoratorsChanged()) {
						beanDeployment.getBeanDeployer().deploySpecialized();
					}
				} else {
					log.warn("Could not reload BeanDeployment {}", deployment);
				}
			}
			
			// Recreate beans
			jrWeldBootstrap.jrDeployBeans();
		}
		
		// Reload beans
		for (BeanDeploymentArchiveChanges change : changes) {
			BeanManagerImpl manager = bdMap.get(change.getBeanDeploymentArchive()).getBeanManager();

			// A set, so a bean matched by both interceptor and decorator changes is reloaded once.
			Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();

			if (change.isXMLInterceptorsChanged()) {
				log.info("Removed interceptors {}", change.getRemovedInterceptors());
				log.info("Added interceptors {}", change.getAddedInterceptors());
				affectedBeans.addAll(getBeansAffectedByInterceptorChanges(manager, change));
			}
			if (change.isXMLDecoratorsChanged()) {
				log.info("Removed decorators {}", change.getRemovedDecorators());
				log.info("Added decorators {}", change.getAddedDecorators());
				affectedBeans.addAll(getBeansAffectedByDecoratorChanges(manager, change));
			}
			for (JrReloadable jrReloadable : affectedBeans) {
				jrReloadable.jrReload();
			}
			// Re-create observer methods
			if (!change.getChangedClasses().isEmpty()) {
				// The manager is looked up again from bdMap for the archive of this change.
				Weld2BeanReloadHelper.recreateObservers(change.getChangedClasses(), bdMap.get(change.getBeanDeploymentArchive()).getBeanManager());
			}
		}
	}
	
	
	/**
	 * If any decorator was added, every JrReloadable bean in the manager is affected; otherwise
	 * only beans recorded for a removed decorator class are. Example: removing decorator X whose
	 * map entry holds beans A and B yields {A, B} when both are JrReloadable, and an empty set
	 * when X has no entry.
	 */
	private static Set<JrReloadable> getBeansAffectedByDecoratorChanges(BeanManagerImpl manager, BeanDeploymentArchiveChanges change) {
		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		Set<String> removedDecoratorsClassNames = change.getRemovedDecorators();
		boolean isDecoratorsAdded = !change.getAddedDecorators().isEmpty();
		JrBeanManagerImp jrBeanManager = ((JrBeanManagerImp) manager);

		if (!isDecoratorsAdded) {
			for (String className : removedDecoratorsClassNames) {
				if (manager != null && manager instanceof JrBeanManagerImp) {
					// This map holds Bean instances, so membership is tested on the bean itself,
					// unlike the interceptor map which holds bean classes.
					Set<Bean> beans = jrBeanManager.getBeansByDecoratorClass().get(className);
					for (Bean<?> bean : manager.getBeans()) {
						if (bean instanceof JrReloadable && beans != null && beans.contains(bean)) {
							affectedBeans.add((JrReloadable) bean);
						}
					}
				}
			}
		} else {
			for (Bean<?> bean : manager.getBeans()) {
				if (bean instanceof JrReloadable) {
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}
		
		
		return affectedBeans;
	}

	/**
	 * Same selection rule as for decorators, but each selected bean also has its bean class's
	 * entry cleared through jrClearInterceptorModelRegistry before it is returned.
	 */
	private static Set<JrReloadable> getBeansAffectedByInterceptorChanges(BeanManagerImpl manager, BeanDeploymentArchiveChanges change) {
		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		Set<String> removedInterceptorClassNames = change.getRemovedInterceptors();
		boolean isInterceptorsAdded = !change.getAddedInterceptors().isEmpty();
		JrBeanManagerImp jrBeanManager = ((JrBeanManagerImp) manager);

		if (!isInterceptorsAdded) {
			for (String className : removedInterceptorClassNames) {
				if (manager != null && manager instanceof JrBeanManagerImp) {
					// This map holds classes, so beans are matched by getBeanClass().
					Set<Class> beans = jrBeanManager.getBeansByInterceptorClassName().get(className);
					for (Bean<?> bean : manager.getBeans()) {
						if (bean instanceof JrReloadable && beans != null && beans.contains(bean.getBeanClass())) {
							jrBeanManager.jrClearInterceptorModelRegistry(bean.getBeanClass());
							affectedBeans.add((JrReloadable) bean);
						}
					}
				}

			}
		} else {
			for (Bean<?> bean : manager.getBeans()) {
				if (bean instanceof JrReloadable) {
					jrBeanManager.jrClearInterceptorModelRegistry(bean.getBeanClass());
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}
		
		
		return affectedBeans;
	}
	
	
    /**
     * Top-level archives that are not JrBeanDeploymentArchive are logged and skipped, along with
     * anything reachable only through them; the stopwatch, when one is returned, is stopped in
     * finally even if a scan throws.
     */
    private static Set<BeanDeploymentArchiveChanges> collectBDAChanges(Deployment deployment) {
        StopWatch sw = log.createStopWatch("collectBDAChanges");
        try {
            Set<BeanDeploymentArchiveChanges> changes = new HashSet<BeanDeploymentArchiveChanges>();
            Set<BeanDeploymentArchive> processed = new HashSet<BeanDeploymentArchive>();

            for (BeanDeploymentArchive deploymentArchive : deployment.getBeanDeploymentArchives()) {
                if (deploymentArchive instanceof JrBeanDeploymentArchive) {
                    scan((JrBeanDeploymentArchive) deploymentArchive, processed, changes);
                } else {
                    log.warn("Deployment archive does not support rescanning: {}", deploymentArchive.getClass().getName());
                }
            }

            return changes;
        } finally {
            if (sw != null) {
                sw.stop();
            }
        }
    }

    /**
     * Depth-first walk over an archive and the archives it lists. An archive is rescanned only if
     * it is rescannable and either flags a rescan or its beans.xml monitor reports a change, and
     * its change set is kept only when non-empty.
     */
    private static void scan(JrBeanDeploymentArchive parentBda, Set<BeanDeploymentArchive> processedBdas, Set<BeanDeploymentArchiveChanges> neededRescanning) {
        if (processedBdas.contains(parentBda)) {
            return;
        }

        BeansXmlMonitor xmlMonitor = parentBda.jrGetBeansXmlMonitor();

        if (parentBda.jrIsRescannable() && (parentBda.isRescanNeeded() || xmlMonitor.isBeansXmlModified())) {
            parentBda.jrRescan();
            parentBda.rescanFinished();

            BeanDeploymentArchiveChanges changes = parentBda.getChanges();

            if (!changes.isEmpty()) {
                neededRescanning.add(changes);
            }
        }

        // Marked processed before recursing into children, so an archive reached again through a
        // child returns at once instead of recursing forever.
        processedBdas.add(parentBda);

        for (BeanDeploymentArchive beanDeploymentArchive : parentBda.getBeanDeploymentArchives()) {
            if (beanDeploymentArchive instanceof JrBeanDeploymentArchive) {
                scan((JrBeanDeploymentArchive) beanDeploymentArchive, processedBdas, neededRescanning);
            } else {
                log.warn("Deployment archive does not support rescanning: {}", beanDeploymentArchive.getClass().getName());
            }
        }
    }
}
