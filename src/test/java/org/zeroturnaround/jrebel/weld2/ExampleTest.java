/*
 * Starts the example application and fetches its page once. It checks the rendered text, then
 * checks the log: it must contain the per-request report that no rescan was needed, and it must
 * not contain "Processor failed".
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExampleTest {

  @Test
  public void servesThePageThroughThePatchedWeld() throws Exception {
    try (ExampleApp app = new ExampleApp().start()) {
      String page = app.get();
      assertTrue(page, page.startsWith("features: hello\nhello field: not injected"));
      // Weld2Reloader.beforeRequest asked the archive whether it needs a rescan.
      assertTrue(app.log(), app.log().contains("Rescanning is not needed"));
      assertFalse(app.log(), app.log().contains("Processor failed"));
    }
  }
}
