package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Listen to class redefinition/reloading for classes added via <code>addClass(Class)</code>.
 *
 */
public class ClassReloadRegistry {

	private static final ClassReloadRegistry INSTANCE = new ClassReloadRegistry();

	/**
	 * Weak keys let a registered class be garbage-collected together with its timestamp.
	 */
	private Map<Class, Long> reloadTimestampByClass = Collections.synchronizedMap(new WeakHashMap<Class, Long>());
	private Map<Class, ClassEventListener> listenersByClass = Collections.synchronizedMap(new WeakHashMap<Class, ClassEventListener>());

	/**
	 * Add class that is interesting for handling class reloading events (including class redefinition).
	 */
	public void addClass(Class clazz) {
		Reloader reloader = ReloaderFactory.getInstance();
		// Non-reloadable classes get no listener, so hasChanged always returns false for them.
		if (!reloader.isReloadableClass(clazz)) {
			return;
		}

		// Only one listener per class, so repeated addClass calls for the same class do nothing.
		if (!listenersByClass.containsKey(clazz)) {
			ClassEventListener cel = new ClassEventListener() {

				public void onClassEvent(int eventType, Class<?> klass) {
					// update timestamp on reload or dependency reload events
					if (eventType == EVENT_RELOADED || eventType == EVENT_DEPENDENCY_RELOADED) {
						reloadTimestampByClass.put(klass, System.currentTimeMillis());
					}
				}

				public int priority() {
					return PRIORITY_DEFAULT;
				}
			};
			listenersByClass.put(clazz, cel);
			reloader.addHierarchyReloadListener(clazz, WeakUtil.weakCEL(cel));
		}
	}

	/**
	 * Check whether the given class has been reloaded since provided timestamp.<br/>
	 * The class needs to be previously added via <code>addClass(Class)</code> method.<br/>
	 * If the class has never been added to the registry, no reloading information exists and the method returns false.
	 *
	 * @param sinceTimestamp timestamp for checking for reload events that occurred after.
	 */
	public boolean hasChanged(Class clazz, long sinceTimestamp) {
		Long reloadTimestamp = reloadTimestampByClass.get(clazz);
		// The comparison is strict: with a reload at 1000, since 999 gives true but since 1000
		// gives false.
		return reloadTimestamp != null && sinceTimestamp < reloadTimestamp;
	}

	public static ClassReloadRegistry getInstance() {
		return INSTANCE;
	}
}
