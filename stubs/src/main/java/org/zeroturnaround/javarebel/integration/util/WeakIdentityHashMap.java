// Stand-in for the host agent's SDK: map with weak, identity-compared keys (null keys unsupported).
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {
  private final Map<Ref, V> map = new HashMap<Ref, V>();
  private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

  private static final class Ref extends WeakReference<Object> {
    private final int hash;

    Ref(Object key, ReferenceQueue<Object> q) {
      super(key, q);
      hash = System.identityHashCode(key);
    }

    public int hashCode() { return hash; }

    public boolean equals(Object o) {
      if (o == this) return true;
      Object k = get();
      return k != null && o instanceof Ref && ((Ref) o).get() == k;
    }
  }

  private void expunge() {
    for (Object r; (r = queue.poll()) != null; ) map.remove(r);
  }

  public V get(Object key) { expunge(); return map.get(new Ref(key, null)); }
  public boolean containsKey(Object key) { expunge(); return map.containsKey(new Ref(key, null)); }
  public V put(K key, V value) { expunge(); return map.put(new Ref(key, queue), value); }
  public V remove(Object key) { expunge(); return map.remove(new Ref(key, null)); }
  public int size() { expunge(); return map.size(); }
  public void clear() { map.clear(); expunge(); }

  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    return new AbstractSet<Map.Entry<K, V>>() {
      public int size() { return map.size(); }

      public Iterator<Map.Entry<K, V>> iterator() {
        final Iterator<Map.Entry<Ref, V>> it = map.entrySet().iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> next;

          public boolean hasNext() {
            while (next == null && it.hasNext()) {
              final Map.Entry<Ref, V> e = it.next();
              @SuppressWarnings("unchecked") K k = (K) e.getKey().get();
              if (k != null) {
                next = new SimpleEntry<K, V>(k, e.getValue()) {
                  public V setValue(V v) { super.setValue(v); return e.setValue(v); }
                };
              }
            }
            return next != null;
          }

          public Map.Entry<K, V> next() {
            if (!hasNext()) throw new NoSuchElementException();
            Map.Entry<K, V> n = next;
            next = null;
            return n;
          }

          public void remove() { it.remove(); }
        };
      }
    };
  }
}
