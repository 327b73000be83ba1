/*
 * Rewrites a Weld injector class with Javassist so its injection metadata can be rebuilt after the
 * bean's class is reloaded. The patched constructor stores its type, bean and bean manager only
 * when the bean's Java class is reloadable. The patched inject method then swaps in the latest
 * enhanced type and calls the added jrReload. jrReload recomputes the field injection points and
 * initializer methods at most once per check interval. Those three stored fields are the state
 * shared by the constructor, inject and jrReload; a null _type means the instance is never
 * refreshed.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.injection.producer.JrInjector;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultInjectorCBP extends JavassistClassBytecodeProcessor {
  /**
   * JVM descriptor of the constructor taking (EnhancedAnnotatedType, Bean, BeanManagerImpl). If
   * the target class lacks it, getConstructor throws NotFoundException and the whole process call
   * fails.
   */
  private static final String CONSTRUCTOR_SIGNATURE = "(Lorg/jboss/weld/annotated/enhanced/EnhancedAnnotatedType;Ljavax/enterprise/inject/spi/Bean;Lorg/jboss/weld/manager/BeanManagerImpl;)V";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source snippets below use simple names such as Logger,
    // ReloaderFactory, StopWatch and BeanMethods; without them the snippets fail to compile.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.injection");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("javax.enterprise.inject.spi");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    // Static final, so the check interval is read once, when the patched class initialises, and is
    // shared by every injector instance.
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // Starts at construction time, so a jrReload within CHECK_INTERVAL milliseconds of
    // construction returns without doing any work.
    ctClass.addField(CtField.make("private long lastCheck = System.currentTimeMillis();", ctClass));
    ctClass.addField(CtField.make("private EnhancedAnnotatedType _type = null;", ctClass));
    ctClass.addField(CtField.make("private Bean _bean = null;", ctClass));
    ctClass.addField(CtField.make("private BeanManagerImpl _beanManager = null;", ctClass));

    // insertAfter runs after the original body, so the injector is fully built before these fields
    // are set; $1 to $3 are the constructor arguments. For non-reloadable classes the fields stay
    // null and inject skips the reload step.
    ctClass.getConstructor(CONSTRUCTOR_SIGNATURE).insertAfter("{ " +
        "if (ReloaderFactory.getInstance().isReloadableClass($1.getJavaClass())) { " +
        "  _type = $1;" +
        "  _bean = $2;" +
        "  _beanManager = $3; " +
        "} " +
        "}");
    implementJrInjector(cp, ctClass);

    // Prefers inject(Object, CreationalContext, BeanManagerImpl). If that overload is absent, it
    // falls back to the first declared method named inject of any signature, which throws
    // NotFoundException if there is none.
    CtMethod injectMethod = null;
    try {
      CtClass[] injectParameterTypes = new CtClass[] {cp.get(Object.class.getName()), cp.get(CreationalContext.class.getName()), cp.get(BeanManagerImpl.class.getName())};
      injectMethod = ctClass.getDeclaredMethod("inject", injectParameterTypes);
    } catch (NotFoundException e) {
      injectMethod = ctClass.getDeclaredMethod("inject");
    }

    // Runs before the original inject body, so this very injection uses the refreshed
    // injectableFields and initializerMethods. getLatest is called only when _type implements
    // JrEnhancedAnnotatedType, the interface EnhancedAnnotatedTypeImplCBP adds.
    injectMethod.insertBefore("{ " +
        "if (_type != null) { " +
        "  if (_type instanceof JrEnhancedAnnotatedType) { " +
        "    _type = ((JrEnhancedAnnotatedType)_type).getLatest(); " +
        "  } " +
        "  jrReload(); " +
        "} " +
        "}");
  }

  public void implementJrInjector(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrInjector.class.getName()));

    // Throttled: with CHECK_INTERVAL 3000 and lastCheck 10000, a call at 12000 returns because
    // 13000 > 12000, while a call at 13000 proceeds. The finally block stops the stopwatch and
    // resets lastCheck even when the rebuild throws. The exception still propagates into inject,
    // and the next attempt waits a full interval.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() { " +
        " if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) { " +
        "   return;" +
        " } " +
        " StopWatch sw = jrLogger.createStopWatch(\"WeldInjectorReload\"); " +
        " try { " +
        "   jrLogger.trace(\"Reloading injector metadata for {} with type {}\", $0, _type); " +
        "   " +
        "   this.injectableFields = InjectionPointFactory.instance().getFieldInjectionPoints(_bean, _type, _beanManager); " +
        "   this.initializerMethods = BeanMethods.getInitializerMethods(_bean, _type, _beanManager); " +
        " } finally { " +
        "   if (sw != null) sw.stop(); " +
        "   lastCheck = System.currentTimeMillis(); " +
        " }" +
        "}", ctClass));
  }
}
