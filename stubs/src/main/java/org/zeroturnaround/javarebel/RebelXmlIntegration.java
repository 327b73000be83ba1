// Stand-in for the host agent's SDK: rebel.xml reader.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface RebelXmlIntegration {
  RebelSource[] getRebelClassPathSources(URL root);
  RebelSource[] getRebelWebSources(URL root);
}
