// Stand-in for the host agent's SDK: a resource with a modification time.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface Resource {
  URL toURL();
  long lastModified();
}
