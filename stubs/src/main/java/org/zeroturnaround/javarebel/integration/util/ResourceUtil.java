// Stand-in for the host agent's SDK: URL to Resource adapter.
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import org.zeroturnaround.javarebel.Resource;

public class ResourceUtil {
  public static Resource asResource(final URL url) {
    return new Resource() {
      public URL toURL() { return url; }

      public long lastModified() {
        try {
          if ("file".equals(url.getProtocol())) return new File(url.toURI()).lastModified();
          return url.openConnection().getLastModified();
        } catch (Exception e) {
          return 0;
        }
      }

      public String toString() { return String.valueOf(url); }
    };
  }
}
