package de.evmevel.t4p.res;

import de.evmevel.t4p.stub.PluginStub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Class to inform the external application about changed resources.
 *
 */
public class ResourceChangeReporter implements IResourceChangeListener {
   
   static final Logger logger = Logger.getLogger("de.evmevel.t4p");
   
   /**
    * Values are written to the entry file as numbers, so changing them changes what saved entries
    * mean. State 0 is never assigned here and marks an entry that has not been classified yet.
    */
   public static final int STATE_ADDED = 1;
   public static final int STATE_CHANGED = 2;
   public static final int STATE_REMOVED = 3;
   /**
    * Entries in this state are hidden from getChangedResources but kept, so their CRC is still
    * compared on later changes.
    */
   public static final int STATE_INTERNAL = 4;
   
   /**
    * Each extension is stored with a leading dot. A file is tracked when its name ends with one of
    * them, compared case-sensitively.
    */
   private Vector<String> observeExtentions = new Vector<String>();
   /**
    * Keys are the upper-cased "project/path", so "Proj/src/A.java" and "PROJ/SRC/a.java" share one
    * entry.
    */
   private HashMap<String, ResourceEntry> resEntries = new HashMap<String, ResourceEntry>();
   private DeltaVisitor visitor;
   /**
    * Shared checksum state. getCRC resets it before every use and is called only from
    * resHasChanged while it holds lock.
    */
   private CRC32 crc = new CRC32();
   /**
    * Guards resEntries and the entry file. observeExtentions is not guarded by it.
    */
   private Object lock = new Object();
   /**
    * A relative path, resolved against the working directory of the running process.
    */
   private File entryFile = new File("changedResources.t4p");
   /**
    * Reset to "" at the start of each POST_CHANGE event and set to the project of the last
    * matching file.
    */
   private String lastProjectChanged;
   
   
   /**
    * Creates a new resource-change-reporter instance.
    */
   public ResourceChangeReporter() {
      visitor = new DeltaVisitor();
      // A missing file leaves the map empty. Entries read before a read error stay in the map.
      if (loadEntriesFromFile()) {
         logger.info("Saved resource-entries loaded: " + resEntries.size());
      }
   }
   
   
   private String getStateString(int state) {
      switch (state) {
      case STATE_ADDED:
         return "ADDED";
      case STATE_CHANGED:
         return "CHANGED";
      case STATE_REMOVED:
         return "REMOVED";
      // Any other value, including the unclassified 0, is reported as INTERNAL.
      default:
         return "INTERNAL";
      }
   }
   
   
   /**
    * Rewrites the whole file with one "project*path*crc*state" line per entry. A '*' inside a
    * project name or path gives more than four fields, and the loader then skips that line.
    */
   private boolean writeEntriesToFile() {
      synchronized (lock) {
         Vector<ResourceEntry> entries = new Vector<ResourceEntry>(resEntries.values());
         try (BufferedWriter bw = new BufferedWriter(new FileWriter(entryFile))) {
            for (int i=0; i < entries.size(); i++) {
               ResourceEntry entry = entries.elementAt(i);
               // The entry itself is changed here too, so after a write an in-memory CRC of null
               // reads as "". An empty CRC still yields four fields, for example "P*a.java**1".
               if (entry.crc == null)
                  entry.crc = "";
               bw.write(entry.project);
               bw.write("*");
               bw.write(entry.path);
               bw.write("*");
               bw.write(entry.crc);
               bw.write("*");
               bw.write(Integer.toString(entry.state));
               bw.newLine();
            }
            bw.flush();
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
         return true;
      }
   }
   
   
   private boolean loadEntriesFromFile() {
      if (!entryFile.isFile()) {
         return false;
      }
      synchronized (lock) {
         try (BufferedReader br = new BufferedReader(new FileReader(entryFile))) {
            while (br.ready()) {
               String line = br.readLine();
               String[] parts = line.split("\\*");
               // Lines with any other field count are skipped without notice.
               if (parts.length == 4) {
                  String project = parts[0];
                  String path = parts[1];
                  String crc = parts[2];
                  int state;
                  try {
                     state = Integer.parseInt(parts[3]);
                  } catch (Exception e) {
                     // A state that is not a number becomes INTERNAL, which hides the entry.
                     state = STATE_INTERNAL;
                  }
                  ResourceEntry entry = new ResourceEntry();
                  entry.project = project;
                  entry.path = path;
                  entry.crc = crc;
                  entry.state = state;
                  // Same key form as resHasChanged and removeEntry, so lookups match regardless of
                  // case.
                  resEntries.put((project + "/" + path).toUpperCase(), entry);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
         return true;
      }
   }
   
   
   private void fireResourcesChanged(String project) {
      // The project is "" when no tracked file was part of the event.
      PluginStub.getInstance().resourcesChanged(project);
   }
   
   
   /**
    * Returns a list with all files with the specified extension from the specified project with a
    * CRC and a state.<p>
    * The CRC can be used to check whether a file has been changed or not.
    * This function returns a maximum of 100 list entries.<p>
    * Example: [&ltprojectName&gt*&ltresPath&gt*CRC*STATE]
    * 
    * @param projectName    Name of the project to check. If an empty String is given the changed
    *                       resources of all projects will be returned.
    * @param extension      Extension (without '*') of the resource
    * @param fieldSeparator Separator-String between the fields
    * @param entrySeparator Separator-String between the list-entries 
    * @return String containing all changed files with extension matching.
    */
   public String getChangedResources(String projectName, String extension, String fieldSeparator,
                                     String entrySeparator) {
      // Every entry ends with entrySeparator, including the last. For example, with ";" and "|"
      // the result is "P;src/A.java;1A2B;ADDED|". Order follows HashMap iteration and is not
      // stable.
      String ret = "";
      // "java" and ".java" give the same result. Matching against the path is case-sensitive.
      if (!extension.startsWith(".")) {
         extension = "." + extension;
      }
      // After trimming, "" selects all projects. Otherwise the project name must match exactly,
      // including case.
      projectName = projectName.trim();
      synchronized (lock) {
         Vector<ResourceEntry> entries = new Vector<ResourceEntry>(resEntries.values());
         int resCount = 0;
         for (int i=0; i < entries.size(); i++) {
            ResourceEntry entry = entries.elementAt(i);
            String path = entry.path;
            // Entries still in state 0 pass this filter and are listed as INTERNAL.
            if ((entry.state != STATE_INTERNAL) && (projectName.equals("") || (projectName.equals(entry.project))) && path.endsWith(extension)) {
               ret += entry.project + fieldSeparator + path + fieldSeparator + entry.crc + fieldSeparator + getStateString(entry.state) + entrySeparator;
               resCount++;
               // The limit of 100 counts matching entries only.
               if (resCount == 100) {
                  break;
               }
            }
         }
         return ret;
      }
   }
   
   
   /**
    * Removes the entry of the specified resource from the internal resource-entries-list, but only
    * when its state is REMOVED. Otherwise the entry will be set to internal state.
    * 
    * @param projectName Name of the project of the resource
    * @param path        Path of the resource without project-name in front
    * @return True if the resource entry has been removed or set to internal state
    */
   public boolean removeEntry(String projectName, String path) {
      // The key is built as in resHasChanged, so the lookup ignores case.
      String key = (projectName + "/" + path).toUpperCase();
      synchronized (lock) {
         if (resEntries.containsKey(key)) {
            ResourceEntry entry = resEntries.get(key);
            // Only entries already reported as removed are dropped. Others stay as INTERNAL so the
            // next change is judged against their stored CRC.
            if (entry.state == STATE_REMOVED) {
               resEntries.remove(key);
            } else {
               entry.state = STATE_INTERNAL;
            }
            // Every successful removal is persisted immediately.
            writeEntriesToFile();
            return true;
         } else {
            return false;
         }
      }
   }
   
   
   /**
    * Adds an extension to check the files for changing. Only the files with these extentions will
    * be tracked by the plugin.<p>
    * Example: addObserveExtention("java")
    * 
    * @param ext File extension
    */
   public void addObserveExtention(String ext) {
      // A blank extension is ignored, a missing dot is added, and duplicates are not stored twice.
      ext = ext.trim();
      if (ext.length() == 0) {
         return;
      }
      if (!ext.startsWith(".")) {
         ext = "." + ext;
      }
      if (!observeExtentions.contains(ext)) {
         observeExtentions.add(ext);
         logger.info("Observing files matching: *" + ext);
      }
   }
   
   
   public void resourceChanged(IResourceChangeEvent event) {
      // Other event types are ignored. The file is written and listeners are notified even when
      // the walk threw or matched nothing.
      if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
         lastProjectChanged = "";
         try {
            event.getDelta().accept(visitor);
         } catch (CoreException e) {
            e.printStackTrace();
         }
         writeEntriesToFile();
         fireResourcesChanged(lastProjectChanged);
      }
   }

   
   
   private void resHasChanged(IResource res, int changeType) {
      String project = res.getProject().getName();
      String path = res.getProjectRelativePath().toPortableString();
      // A new entry starts in state 0 with a null CRC.
      String key = (project + "/" + path).toUpperCase();
      synchronized (lock) {
         ResourceEntry entry;
         if (resEntries.containsKey(key)) {
            entry = resEntries.get(key);
         } else {
            entry = new ResourceEntry();
            resEntries.put(key, entry);
         }
         // null when the file no longer exists or cannot be read.
         String newCrc = res.getLocation() == null ? null : getCRC(res.getLocation().toFile());
         switch (changeType) {
         case IResourceDelta.ADDED:
            // ADDED applies only to a first sighting. A file that is known already, for example
            // one re-created after removal or loaded from disk, becomes CHANGED only if its
            // content differs.
            if (entry.state == 0) {
               entry.state = STATE_ADDED;
               entry.crc = newCrc;
            } else {
               if (!Objects.equals(newCrc, entry.crc)) {
                  entry.state = STATE_CHANGED;
                  entry.crc = newCrc;
               }
            }
            break;
         case IResourceDelta.REMOVED:
            // REMOVED is recorded only when the file is really gone. If it still exists, an
            // unclassified entry just takes the CRC and keeps state 0.
            if (newCrc == null) {
               entry.state = STATE_REMOVED;
            } else if (entry.state == 0) {
               entry.crc = newCrc;
            }
            break;
         default:
            // For every other kind, only a content difference marks the entry CHANGED. A touch
            // without any edit is not reported; a file that can no longer be read has changed.
            if (!Objects.equals(newCrc, entry.crc)) {
               entry.state = STATE_CHANGED;
               entry.crc = newCrc;
            }
            break;
         }
         // Refreshed on each call, so entries created here or loaded from file carry the current
         // spelling.
         entry.project = project;
         entry.path = path;
         // Only the project of the last matching file in one event is reported.
         lastProjectChanged = project;
      }
   }
   
   
   private String getCRC(File f) {
      if (f.isFile()) {
         try {
            // The whole file is read into memory, with its length cast to int.
            int len = (int) f.length();
            // read file
            byte[] bytes = new byte[len];
            try (DataInputStream ins = new DataInputStream (new FileInputStream(f))) {
               ins.readFully(bytes);
            }
            // generate crc
            crc.reset();
            crc.update(bytes);
            // Upper-case hex without leading zeros, so 0x0000ABCD gives "ABCD".
            return Long.toHexString(crc.getValue()).toUpperCase();
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }
      }
      return null;
   }
   
   
   private class DeltaVisitor implements IResourceDeltaVisitor {

      /**
       * Always returns true so the walk descends into every project and folder.
       */
      public boolean visit(IResourceDelta delta) throws CoreException {
         IResource res = delta.getResource();
         if (res instanceof IFile) {
            String name = res.getName();
            for (int i=0; i < observeExtentions.size(); i++) {
               // A name matching several extensions, such as ".txt" and ".x.txt" for "a.x.txt", is
               // handled once per match.
               if (name.endsWith(observeExtentions.elementAt(i))) {
                  resHasChanged(res, delta.getKind());
               }
            }
            return true;
         }
         return true;
      }
   }
   
   
   private class ResourceEntry {
      
      public String project = null;
      public String path = null;
      public String crc = null;
      /**
       * 0 until resHasChanged classifies the entry. No STATE_ constant uses this value.
       */
      public int state = 0;
      
   } // end of ResourceEntry  
   
} // end of ResourceChangeReporter
