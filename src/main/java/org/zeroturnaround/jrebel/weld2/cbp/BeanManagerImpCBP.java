/*
 * Rewrites BeanManagerImpl's bytecode at load time to implement JrBeanManagerImp. It adds two
 * concurrent maps, and methods that fill them from interception models and from resolved
 * decorators, so that a beans.xml change can find what each interceptor or decorator class was
 * applied to. It also adds methods that clear the resolver caches and the interception models of
 * one class.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanManagerImp;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * BeanManagerImpl implements JrBeanManagerImp: it clears its resolver caches and interceptor
 * models for reloaded classes, and records which beans each interceptor and decorator applies to.
 */
public class BeanManagerImpCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the inserted source use short names, and they must come before the make
    // calls that compile it.
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("javax.enterprise.inject.spi");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.interceptor.spi.metadata");
    cp.importPackage("org.jboss.weld.interceptor.spi.model");

    ctClass.addInterface(cp.get(JrBeanManagerImp.class.getName()));
    // Interceptor class name to bean classes, and decorator class name to beans.
    ctClass.addField(CtField.make("private final transient Map _beansByInterceptorClassName = new ConcurrentHashMap();", ctClass));
    // Both maps are transient, so they are left out when the bean manager is serialized.
    ctClass.addField(CtField.make("private final transient Map _beansByDecoratorClass = new ConcurrentHashMap();", ctClass));

    // Clears every resolver and observer notifier cache at once, so later lookups resolve again
    // against the current beans.
    ctClass.addMethod(CtNewMethod.make("public void jrClearResolverCaches() {" +
        "  beanResolver.clear();" +
        "  decoratorResolver.clear();" +
        "  interceptorResolver.clear();" +
        "  nameBasedResolver.clear();" +
        "  accessibleLenientObserverNotifier.clear();" +
        "  globalLenientObserverNotifier.clear();" +
        "  globalStrictObserverNotifier.clear();" +
        "}", ctClass));
    // Removes the interception models keyed by slim types of the given class. The Class objects
    // are compared by identity, so a same-named class from another loader is kept.
    ctClass.addMethod(CtNewMethod.make("public void jrClearInterceptorModelRegistry(Class clazz) {" +
        "  for (Iterator i = interceptorModelRegistry.keySet().iterator(); i.hasNext(); ) {" +
        "    if (((SlimAnnotatedType) i.next()).getJavaClass() == clazz) {" +
        "      i.remove();" +
        "    }" +
        "  }" +
        "}", ctClass));
    // The first use of a name creates and stores an empty concurrent set, so later registrations
    // add to that same set.
    ctClass.addMethod(CtNewMethod.make("private Set _beansOf(Map map, String className) {" +
        "  Set beans = (Set) map.get(className);" +
        "  if (beans == null) {" +
        "    beans = Collections.newSetFromMap(new ConcurrentHashMap());" +
        "    map.put(className, beans);" +
        "  }" +
        "  return beans;" +
        "}", ctClass));
    // The key must be a SlimAnnotatedType, or the cast throws. For each interceptor in the model,
    // the key's Java class is added under the interceptor's class name; e.g. Hello's model with
    // LoggedInterceptor adds Hello to the set for example.app.LoggedInterceptor.
    ctClass.addMethod(CtNewMethod.make("public void registerInterceptorModel(Object key, InterceptionModel model) {" +
        "  for (Iterator i = model.getAllInterceptors().iterator(); i.hasNext(); ) {" +
        "    String className = ((InterceptorMetadata) i.next()).getInterceptorClass().getJavaClass().getName();" +
        "    _beansOf(_beansByInterceptorClassName, className).add(((SlimAnnotatedType) key).getJavaClass());" +
        "  }" +
        "}", ctClass));
    // Called from the bean's injection target after it resolves decorators; the bean is added
    // under each selected decorator's bean class name, and entries are only ever added here.
    ctClass.addMethod(CtNewMethod.make("public void registerDecorators(Bean bean, List selectedDecorators) {" +
        "  for (Iterator i = selectedDecorators.iterator(); i.hasNext(); ) {" +
        "    _beansOf(_beansByDecoratorClass, ((Decorator) i.next()).getBeanClass().getName()).add(bean);" +
        "  }" +
        "}", ctClass));
    // Both getters return the live maps, not copies.
    ctClass.addMethod(CtNewMethod.make("public Map getBeansByInterceptorClassName() {" +
        "  return _beansByInterceptorClassName;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Map getBeansByDecoratorClass() {" +
        "  return _beansByDecoratorClass;" +
        "}", ctClass));
  }
}
