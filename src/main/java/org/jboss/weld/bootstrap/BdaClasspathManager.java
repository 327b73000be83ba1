/*
 * Decides whether bean archive directories need to be rescanned by listening for file events on
 * them. addDir registers one shared listener for each new directory. Every add, change, remove or
 * dirty event sets the volatile dirty flag, and reset clears it once the caller has rescanned.
 * isRescanNeeded also answers true whenever the resource integration is disabled, filesystem
 * notifications are switched off in Weld2Reloader, or a registration or monitoring failure has set
 * failed, which nothing here clears. destroy unregisters the same listener instance.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class BdaClasspathManager implements FileEventListener {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private static final boolean enabled = ResourceIntegrationFactory.getInstance().isEnabled();

  private final Collection<File> monitoredDirs = Collections.synchronizedSet(new HashSet<File>());
  private volatile boolean dirty = false;
  private volatile boolean failed = false;
  /**
   * Held in a field so that addFileListener and removeFileListener receive the same object, which
   * lets destroy unregister what addDir registered.
   */
  private final FileEventListener listener = WeakUtil.weak(this);
  /**
   * Absolute paths that registered successfully; used only in the rescan log message.
   */
  private Set<String> dirs = new HashSet<String>();

  @Override
  public boolean isRecursive() {
    return true;
  }

  @Override
  public void onFileAdd(File file) {
    dirty = true;
    log.debug("File added " + file);
  }

  @Override
  public void onFileChange(File file) {
    log.debug("File changed " + file);
    dirty = true;
  }

  @Override
  public void onFileRemove(File file) {
    dirty = true;
    log.debug("File Removed " + file);
    // Dropping the file from the set lets a later addDir register it again.
    monitoredDirs.remove(file);
  }

  @Override
  public void onFileDirty(File file) {
    dirty = true;
    log.debug("File dirty " + file);
  }

  @Override
  public void onFailure() {
    failed = true;
    log.debug("Failure");
  }

  public boolean isRescanNeeded() {
    // For example, with the integration enabled, notifications on and no events since reset, this
    // gives false; a single onFileChange makes it true until reset is called.
    boolean isNeeded = ! enabled || dirty || failed || ! Weld2Reloader.USE_FILESYSTEM_NOTIFICATIONS;
    log.debug("Rescanning is " + (!isNeeded ? "not" : "") + " needed for " + dirs);
    return isNeeded;
  }

  public void reset() {
    dirty = false;
  }

  public void addDir(File f) {
    if (!enabled || failed) {
      return;
    }

    // Set add returns false for a directory already present, so each directory is registered at
    // most once; the directory stays in the set even if registration below fails.
    if (monitoredDirs.add(f)) {
      final String absolutePath = f.getAbsolutePath();
      boolean result = ResourceIntegrationFactory.getInstance().addFileListener(f, listener);
      if (!result) {
        // Once this is set, addDir stops registering directories and every isRescanNeeded call
        // returns true.
        failed = true;
        log.error("Weld 2 plugin will not monitor file " + absolutePath + " for modifications, listener adding failed!");
      } else {
        log.info("Weld 2 plugin will monitor file " + absolutePath + " for modifications");
        dirs.add(absolutePath);
      }
    }
  }

  public void destroy() {
    ResourceIntegrationFactory.getInstance().removeFileListener(listener);
  }

}
