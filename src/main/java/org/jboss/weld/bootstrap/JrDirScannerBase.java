/*
 * Adds beans.xml discovery to the classpath scanner. The URI of every scanned file named beans.xml
 * is recorded. Each rebel source that added a new URI, or whose directory holds WEB-INF/beans.xml,
 * is kept in insertion order without duplicates.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;

public abstract class JrDirScannerBase extends ClasspathScanner {

  protected Set<URI> beansXmlUris = new HashSet<URI>();
  protected LinkedHashSet<RebelSource> rebelSourcesWithBeansXml = new LinkedHashSet<RebelSource>();
  protected boolean hasRebelSources = false;

  public JrDirScannerBase(Logger log) {
    super(log);
  }

  @Override
  protected void scanRebelSource(RebelSource rebelSource, File dir) {
    // Counting before and after the superclass scan shows whether this source found a new
    // beans.xml. For example, 2 URIs before and 3 after marks the source; a duplicate URI leaves
    // the size unchanged and the source unmarked.
    int noOfBeansXmlFiles = beansXmlUris.size();
    super.scanRebelSource(rebelSource, dir);
    if (beansXmlUris.size() > noOfBeansXmlFiles){
      rebelSourcesWithBeansXml.add(rebelSource);
    }
  }
  
  protected void scanForWebInfBeansXml(RebelSource rebelSource) {
    log.trace("Found web mapping to: {}", rebelSource);
    if (rebelSource.hasPatterns()) {
      log.warn("Mapping with pattern is not supported yet for web sources!");
    }
    File dir = rebelSource.getDir();
    // Only this fixed path under the source directory is checked; the source's patterns are not
    // applied.
    File file = new File(dir, "WEB-INF/beans.xml");
    if (file.exists()) {
     beansXmlUris.add(file.toURI());
      rebelSourcesWithBeansXml.add(rebelSource);
      if (log.isTraceEnabled()) {
        log.trace("Found beans.xml: " + file.getAbsolutePath());
      }
    }
  }
  
  @Override
  protected void scanFile(File file, String prefix, String rootUrl, RebelSource rebelSource) {
    if (file.getName().equals("beans.xml")) {
      beansXmlUris.add(file.toURI());
      log.trace("Found beans.xml: {}", file.getAbsolutePath());
    }
    // The superclass still handles every file, so normal scanning continues after the beans.xml
    // check.
    super.scanFile(file, prefix, rootUrl, rebelSource);
  }
  
}
