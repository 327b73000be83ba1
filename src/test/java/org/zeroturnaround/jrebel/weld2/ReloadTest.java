/*
 * Starts the example app, edits Page's source to add @Inject to its Hello field, and waits for the
 * log to report the reload. It then checks three things: the field is now injected, the page text
 * from "page instance: " onward is unchanged, and only Page's bean had its references reinjected.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReloadTest {

  /**
   * If the marker is missing, indexOf gives -1 and substring throws instead of returning a value
   * to compare.
   */
  private static String instance(String page) {
    return page.substring(page.indexOf("page instance: "));
  }

  @Test
  public void injectsTheLiveInstanceAgainWhenItsClassChanges() throws Exception {
    try (ExampleApp app = new ExampleApp().start()) {
      String before = app.get();
      assertTrue(before, before.contains("hello field: not injected"));
      // The replace must match the two-space indent exactly. Otherwise the source stays the same,
      // no reload happens, and awaitLog waits for a line that never comes.
      app.edit("Page", s -> s.replace("  Hello hello;", "  @Inject\n  Hello hello;"));
      app.awaitLog("Reloaded example.app.Page");
      String after = app.get();
      assertTrue(after + app.log(), after.contains("hello field: hello"));
      assertEquals(instance(before), instance(after));
      // Hello's class did not change, so its bean is not reloaded.
      assertTrue(app.log(), app.log().contains("Reinjected references to 'Managed Bean [class example.app.Page]"));
      assertFalse(app.log(), app.log().contains("Reinjected references to 'Managed Bean [class example.app.Hello]"));
    }
  }
}
