/*
 * Tells whether a named class, loaded through a Weld resource loader, directly carries one of the
 * given bean-defining annotations, matched by fully qualified name.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.jboss.weld.resources.spi.ResourceLoader;

public class JBossBeanDeploymentArchiveHelper {

    public static boolean isCDIBean(String className, Set<String> beanDefiningAnnotationsFQCN, ResourceLoader resourceLoader) {
        Class<?> clazz = resourceLoader.classForName(className);
        if (clazz != null) {
            // Declared annotations only, so inherited ones never match.
            for (Annotation annotation : clazz.getDeclaredAnnotations()) {
                if (beanDefiningAnnotationsFQCN.contains(annotation.annotationType().getName())) {
                    return true;
                }
            }
        }

        return false;
    }
}
