/*
 * Finds beans.xml files for one resource root using the rebel.xml source mappings for that root.
 * An initial scan looks up the classpath and web sources, caches them in fields and registers
 * their directories with the BdaClasspathManager; later scans reuse the cached sources. The
 * classpath sources, or the given directory when there are none, are walked for beans.xml, and
 * each web source is checked for WEB-INF/beans.xml. getBeansXmlUrls converts the URIs gathered so
 * far.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class JbossJrDirScanner extends JrDirScannerBase {

  private RebelXmlIntegration rebelXmlIntegration;
  private RebelSource[] rebelClasspathSources;  
  private RebelSource[] rebelWebSources;
  
  
  public JbossJrDirScanner() {
    super(LoggerFactory.getLogger("Weld2"));
  }

  /**
   * Scans the resource root for beans.xml files.
   */
  public void scan(URL resourceRootUrl, File dir, BdaClasspathManager bdaClasspathManager, boolean isInitialScan) {
    // Later scans depend on the fields set here; if no initial scan has run, they are null and
    // only dir is scanned.
    if (isInitialScan) {
      this.rebelXmlIntegration = RebelXmlIntegrationFactory.getInstance();
      this.rebelClasspathSources = rebelXmlIntegration.getRebelClassPathSources(resourceRootUrl);
      this.rebelWebSources = rebelXmlIntegration.getRebelWebSources(resourceRootUrl);
      if (rebelClasspathSources != null){
        for(int i=0;i< rebelClasspathSources.length;i++) {
          // Only sources whose directory exists as a directory are registered for file monitoring.
          if (rebelClasspathSources[i].getDir().isDirectory()){
            bdaClasspathManager.addDir(rebelClasspathSources[i].getDir());
          }
        }
      } else {
        // Without classpath sources the given dir is still added to monitored directories
        bdaClasspathManager.addDir(dir);
      }
    }
    if (this.rebelClasspathSources != null) { 
      for (int i=0; i< rebelClasspathSources.length;i++) {
        scan(rebelClasspathSources[i]);
      }
    } else {
      scan(dir);
      log.info("Rebel classpath sources not found in resource root: {}", resourceRootUrl);
    }    
    
    if (this.rebelWebSources != null){
      for (RebelSource rebelSource : rebelWebSources) {
        scanForWebInfBeansXml(rebelSource);
      }
    } else {
      log.info("Rebel web sources not found in resource root: {}", resourceRootUrl);
    }
  }

  /**
   * @return collection of beans.xml file URLs
   */
  public Set<URL> getBeansXmlUrls() {
    Set<URL> result = new HashSet<URL>();
    for (URI uri : beansXmlUris) {
        try {
            // A URI that cannot become a URL is logged and left out, so the result may be smaller
            // than beansXmlUris.
            result.add(uri.toURL());
        } catch (MalformedURLException e) {
            log.warnEcho("Could not convert beans.xml file URI "
                    + uri.toString() + " to URL."
                    + " This file will not be monitored for changes.");
            log.error(e);
        }
    }

    return result;
  }


}
