/*
 * Application-scoped bean that renders, as plain text, each deployed Feature's description,
 * whether the hello field is set, and this instance's identity hash.
 */
package example.app;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@ApplicationScoped
public class Page {

  @Inject
  @Any
  Instance<Feature> features;

  /**
   * Not injected until @Inject is added while the app runs.
   */
  Hello hello;

  public String render() {
    StringBuilder sb = new StringBuilder("features:");
    for (Feature feature : features) {
      sb.append(' ').append(feature.describe());
    }
    sb.append("\nhello field: ").append(hello == null ? "not injected" : hello.describe());
    // The identity hash shows whether successive requests reach the same Page instance.
    return sb.append("\npage instance: ").append(System.identityHashCode(this)).append('\n').toString();
  }
}
