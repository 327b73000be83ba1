package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReloadTest {

  private static String instance(String page) {
    return page.substring(page.indexOf("page instance: "));
  }

  @Test
  public void injectsTheLiveInstanceAgainWhenItsClassChanges() throws Exception {
    try (ExampleApp app = new ExampleApp().start()) {
      String before = app.get();
      assertTrue(before, before.contains("hello field: not injected"));
      app.edit("Page", s -> s.replace("  Hello hello;", "  @Inject\n  Hello hello;"));
      app.awaitLog("Reloaded example.app.Page");
      String after = app.get();
      assertTrue(after + app.log(), after.contains("hello field: hello"));
      assertEquals(instance(before), instance(after));
    }
  }
}
