package org.zeroturnaround.jrebel.weld2.jboss.cbp;

/**
 * WeldClassFileServices answers from the deployment's Jandex index, which cleanupAfterBoot drops
 * with its cache; loading a class's annotated type in a rescan would then fail on it. Both are kept
 * the same way as WeldAnnotationDiscovery's index (every field write in cleanupAfterBoot is
 * dropped): a class added later is not in the index, and Weld falls back to reflection on the
 * ClassFileInfoException that WildFly throws for it.
 */
public class WeldClassFileServicesCBP extends WeldAnnotationDiscoveryCBP {
}
