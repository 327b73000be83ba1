// Stand-in for the host agent's SDK: reads rebel.xml at the top of a class path root.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegration INSTANCE = new RebelXmlIntegration() {
    public RebelSource[] getRebelClassPathSources(URL root) { return sources(root, "classpath"); }
    public RebelSource[] getRebelWebSources(URL root) { return sources(root, "web"); }
  };

  public static RebelXmlIntegration getInstance() { return INSTANCE; }

  private static RebelSource[] sources(URL root, String section) {
    Document doc;
    try {
      URLClassLoader cl = new URLClassLoader(new URL[] {root}, null);
      try {
        URL xml = cl.findResource("rebel.xml");
        if (xml == null) return null;
        InputStream in = xml.openStream();
        try {
          doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } finally {
          in.close();
        }
      } finally {
        cl.close();
      }
    } catch (Exception e) {
      System.err.println("Cannot read rebel.xml in " + root + ": " + e);
      return null;
    }
    NodeList sections = doc.getElementsByTagName(section);
    if (sections.getLength() == 0) return null;
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (int s = 0; s < sections.getLength(); s++) {
      // Only dir entries are read, and their name attribute is used as written. The real rebel.xml
      // reader also takes other kinds of entries and expands ${...} placeholders in names.
      NodeList dirs = ((Element) sections.item(s)).getElementsByTagName("dir");
      for (int i = 0; i < dirs.getLength(); i++) {
        Element dir = (Element) dirs.item(i);
        boolean patterns = false;
        for (Node c = dir.getFirstChild(); c != null; c = c.getNextSibling()) {
          String n = c.getNodeName();
          patterns |= "include".equals(n) || "exclude".equals(n);
        }
        result.add(new Source(new File(dir.getAttribute("name")), patterns));
      }
    }
    return result.toArray(new RebelSource[0]);
  }

  private static final class Source implements RebelSource {
    private final File dir;
    private final boolean patterns;

    Source(File dir, boolean patterns) { this.dir = dir; this.patterns = patterns; }

    public File getDir() { return dir; }
    public boolean hasPatterns() { return patterns; }
    public String toString() { return "RebelSource[" + dir + "]"; }
  }
}
