package de.evmevel.t4p.stub;

import de.evmevel.t4p.events.EditorEvent;
import de.evmevel.t4p.events.IEditorListener;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.helper.SyncHandel;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.PatternSyntaxException;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class holds an open text-editor.<br>
 * No instances of this class to be created. To gain an editor use the static method
 * getEditor(...).
 * 
 *
 */
public class EditorStub {
   
   static Logger logger = Logger.getLogger("de.evmevel.t4p");
   
   
   /**
    * Returns an EditorStub for the specified editor. If necessary the editor will be opened.
    * 
    * @param projectStub Project of the file
    * @param fileName    Name of the file (including file extension)
    * @return EditorStub for the specified file
    */
   public static EditorStub getEditor(final ProjectStub projectStub, final String fileName) {
      
      String projectName = projectStub.getName();
      
      logger.fine("getEditor - project: " + projectName + ", file: " + fileName);

      // Open editors are searched first. A new editor is opened only if no reference matches or
      // the matching one cannot be restored.
      final IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
      final IFile file = PluginHelper.getFile(projectName, fileName);
      IEditorPart editorPart = null;
      
      IEditorReference[] editorRefs = page.getEditorReferences();
      for (int i=0; i < editorRefs.length; i++) {
         try {
            // A reference whose input is not a file fails this cast. The cast error is caught and
            // that reference is skipped.
            if (((IFileEditorInput) editorRefs[i].getEditorInput()).getFile().equals(file)) {
               // this editor is the wanted one
               editorPart = editorRefs[i].getEditor(false);
               if (editorPart == null) {
                  // gain synchronous editor-access
                  final SyncHandel syncHandel = new SyncHandel();
                  final IEditorReference edRef = editorRefs[i];
                  Display.getDefault().asyncExec(new Runnable() {
                     public void run() {
                        try {
                           syncHandel.setValue(edRef.getEditor(true));
                        } catch (Exception ex) {
                           ex.printStackTrace();
                           syncHandel.setValue(null);
                        }
                     }
                  });
                  // sync editor
                  editorPart = (IEditorPart) syncHandel.getValue();
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         // Stops at the first reference that yields an editor.
         if (editorPart != null) break;
      }
      
      if (editorPart == null) {
         // editor is not open, so open it (synchronous); necessary to get an editor instance
         final SyncHandel syncHandel = new SyncHandel();
         Display.getDefault().asyncExec(new Runnable() {
            public void run() {
               try {
                  syncHandel.setValue(IDE.openEditor(page, file));
               } catch (PartInitException ex) {
                  ex.printStackTrace();
                  syncHandel.setValue(null);
               }
            }
         });
         // sync editor
         editorPart = (IEditorPart) syncHandel.getValue();
      }
      
      EditorStub editor = null;
      // When no editor could be found or opened, null is returned.
      if (editorPart != null) {
         T4pModel t4pModel = T4pModel.getInstance();
         editor = t4pModel.getEditor(editorPart);
         // The wrapper already registered for this part is reused, otherwise a new one is
         // registered with the model.
         if (editor == null) {
            editor = new EditorStub(editorPart, projectName, fileName);
            t4pModel.addEditor(editor);
         }
      }
      return editor;
   }
   
   
   public void dispose() {}
   
   /**
    * Bring this editor to the top and give him focus.
    */
   public void toTop() {
      // Opening a file that is already open activates that editor. The call returns before the UI
      // thread has run it.
      final IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
      final IFile file = PluginHelper.getFile(projectName, fileName);
      Display.getDefault().asyncExec (new Runnable() {
         public void run() {
            try {
               IDE.openEditor(page, file);
            } catch (PartInitException ex) {
               ex.printStackTrace();
            }
         }
      });
   }

   
   /**
    * Instances are created only by getEditor, which registers them with T4pModel.
    */
   private EditorStub(IEditorPart editorPart, String projectName, String fileName) {
      this.editorPart = editorPart;
      this.projectName = projectName;
      this.fileName = fileName;
   }

   
   /**
    * Returns the eclipse-editorpart instance of this editor
    * 
    * @return editorPart
    */
   public IEditorPart getEditorPart() {
      return editorPart;
   }
   
   
   /**
    * Searches the specified string in the current document.
    * 
    * @param findString  The string to find
    * @param forwardSearch A boolean value indicating the search direction
    * @param caseSensitive A boolean value indicating if the search is case sensitive
    * @param wholeWord A boolean value indicating if the string has to match complete words
    * @param regExSearch A boolean value indicating if regular expressions can be used 
    * @return True if the searched string could be found
    */
   public boolean search(final String findString,
                         final boolean forwardSearch,
                         final boolean caseSensitive,
                         final boolean wholeWord,
                         final boolean regExSearch) {
      // The editor must be an ITextEditor, otherwise this cast throws.
      final ITextEditor editor = (ITextEditor) editorPart;
      final SyncHandel syncHandel = new SyncHandel();
      Display.getDefault().asyncExec(new Runnable() {
         public void run() {
            IDocumentProvider dp = editor.getDocumentProvider();
            IDocument doc = dp.getDocument(editor.getEditorInput());
            
            ISelection selection = editor.getSelectionProvider().getSelection();
            // Without a text selection the search starts at the document start.
            int offset = 0;
            int length = 0;
            if (selection instanceof ITextSelection) {
               ITextSelection textSelection = (ITextSelection) selection;
               offset = textSelection.getOffset();
               length = textSelection.getLength();
            }
            try {
               FindReplaceDocumentAdapter findReplace = new FindReplaceDocumentAdapter(doc);
               // Searching after the current selection, or before it backward, lets repeated calls
               // step through successive matches.
               IRegion result = null;
               if (forwardSearch || offset > 0)
                  result = findReplace.find(forwardSearch ? offset + length : offset - 1,
                                            findString, forwardSearch, caseSensitive,
                                            wholeWord, regExSearch);
               // Wraps once to the document start, or backward to its end, unless a forward
               // search began at offset 0.
               if (result == null && (offset > 0 || !forwardSearch)) {
                  result = findReplace.find(forwardSearch ? 0 : doc.getLength(), findString,
                                            forwardSearch, caseSensitive, wholeWord, regExSearch);
               }
               // A hit equal to the current selection counts as not found. A single occurrence
               // that is already selected therefore returns false.
               if (result != null &&
                   (result.getOffset() != offset || result.getLength() != length)) {
                  editor.selectAndReveal(result.getOffset(), result.getLength());
                  syncHandel.setValue(Boolean.TRUE);
                  return;
               }
            } catch (BadLocationException | PatternSyntaxException ex) {
               System.err.print(" ** " + ex.getMessage());
            }
            syncHandel.setValue(Boolean.FALSE);
         }
      });
      // The result comes from the UI runnable. It is false when nothing new matched, the
      // location was invalid or the regular expression malformed.
      return ((Boolean)syncHandel.getValue()).booleanValue();
   }
   
   
   /**
    * Inserts the passed text at the specified position.
    * 
    * @param text Text to insert
    * @param row Row starting at 0
    * @param col Column starting at 0
    */
   public void insertText(final String text, final int row, final int col) {
      final ITextEditor editor = (ITextEditor) editorPart;
      Display.getDefault().asyncExec(new Runnable() {
         public void run() {
            IDocumentProvider dp = editor.getDocumentProvider();
            IDocument doc = dp.getDocument(editor.getEditorInput());
            try {
               // Row and col are zero-based. The column is not checked against the line length, so
               // a large col lands in later lines. An offset past the end is printed and nothing
               // is inserted.
               int rowOffset = doc.getLineOffset(row);
               int offset = rowOffset + col;
               doc.replace(offset, 0, text);
               // Leaves the caret right after the inserted text. The whole edit runs later on the
               // UI thread.
               editor.selectAndReveal(offset + text.length(), 0);
            } catch (BadLocationException ex) {
               System.err.print(" ** " + ex.getMessage());
            }
         }
      });
   }
   
  
   /**
    * Inserts the passed text at the cursor-position.
    * 
    * @param text Text to insert
    */
   public void insertTextAtCursor(final String text) {
      final ITextEditor editor = (ITextEditor) editorPart;
      Display.getDefault().asyncExec(new Runnable() {
         public void run() {
            IDocumentProvider dp = editor.getDocumentProvider();
            IDocument doc = dp.getDocument(editor.getEditorInput());
            try {
               ISelection selection = editor.getSelectionProvider().getSelection();
               int offset = -1;
               if (selection instanceof ITextSelection) {
                  offset = ((ITextSelection) selection).getOffset();
                  // Inserts before the selection without replacing it. With no text selection
                  // nothing happens, and location errors are silently ignored.
                  doc.replace(offset, 0, text);
                  editor.selectAndReveal(offset + text.length(), 0);
               }
            } catch (BadLocationException ex) {
            }
         }
      });
   }
   
   
   /**
    * Appends the passed text to the end of the document.
    * 
    * @param text Text to append
    */
   public void appendText(final String text) {
      final ITextEditor editor = (ITextEditor) editorPart;
      Display.getDefault().asyncExec(new Runnable() {
         public void run() {
            IDocumentProvider dp = editor.getDocumentProvider();
            IDocument doc = dp.getDocument(editor.getEditorInput());
            try {
               int offset = doc.getLength();
               doc.replace(offset, 0, text);
               // Moves the caret to the new document end.
               editor.selectAndReveal(offset + text.length(), 0);
            } catch (BadLocationException ex) {
               System.err.print(" ** " + ex.getMessage());
            }
         }
      });
   }

   
   /**
    * Returns true when the content of this editor has been changed since the last save.
    * 
    * @return True when content has changed
    */
   public boolean hasContentChanged() {
      // Reads the dirty flag on the calling thread, not through the UI thread.
      return editorPart.isDirty();
   }

   
   /**
    * Saves the content of this editor. (Like button "Save" in Eclipse.)
    *
    */
   public void saveContent() {
      Display.getDefault().asyncExec(new Runnable() {
         public void run() {
            // The save runs later on the UI thread. The monitor ignores progress and never reports
            // cancellation.
            editorPart.doSave(new IProgressMonitor() {
               public void beginTask(String name, int totalWork) {}
               public void done() {}
               public void internalWorked(double work) {}
               public boolean isCanceled() {return false;}
               public void setCanceled(boolean value) {}
               public void setTaskName(String name) {}
               public void subTask(String name) {}
               public void worked(int work) {}
            });
         }
      });
   }
   
   
   static {
      // Loggers of the same name are shared, so this also affects every other class using
      // "de.evmevel.t4p".
      logger.setLevel(Level.FINEST);
   }

   
   /**
    * Adds an editor-listener to this editor.
    * 
    * @param listener EditorListener
    */
   public void addEditorListener(IEditorListener listener) {
      listenerList.add(IEditorListener.class, listener);
      // Only the first registration checks activation. If this editor is already active, it
      // reports the entry without waiting for a switch, and later listeners get no such call.
      if (!init) {
         // not initialized yet
         init = true;
         IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
         // The comparison is by identity with the active editor part.
         if (editorPart == (page.getActiveEditor())) {
            fireEditorEntry();
         }
      }
   }
   
   
   /**
    * Removes an editor-listener from this editor.
    * 
    * @param listener EditorListener
    */
   public void removeEditorListener(IEditorListener listener) {
      listenerList.remove(IEditorListener.class, listener);
   }
   
   
   /**
    * Fires that an editor has been entered.
    */
   public void fireEditorEntry() {
      Object[] listeners = listenerList.getListenerList();
      EditorEvent event = null;
      // The list holds pairs of class and listener, so the loop steps by two from the end and
      // notifies the last-added listener first. For a length of 4, i is 2 and then 0. One event
      // object is shared by all listeners.
      for (int i = listeners.length-2; i>=0; i-=2) {
         if (listeners[i] == IEditorListener.class) {
            if (event == null) {
               event = new EditorEvent(this);
            }
            ((IEditorListener)listeners[i+1]).editorEntry(event);
         }
      }
   }
   
   
   /**
    * Fires that an editor has been left.
    */
   public void fireEditorLeave() {
      Object[] listeners = listenerList.getListenerList();
      EditorEvent event = null;
      for (int i = listeners.length-2; i>=0; i-=2) {
         if (listeners[i] == IEditorListener.class) {
            if (event == null) {
               event = new EditorEvent(this);
            }
            ((IEditorListener)listeners[i+1]).editorLeave(event);
         }
      }
   }
   
   
   /**
    * Fires that an editor has been closed.
    */
   public void fireEditorClose() {
      Object[] listeners = listenerList.getListenerList();
      EditorEvent event = null;
      for (int i = listeners.length-2; i>=0; i-=2) {
         if (listeners[i] == IEditorListener.class) {
            if (event == null) {
               event = new EditorEvent(this);
            }
            ((IEditorListener)listeners[i+1]).editorClose(event);
         }
      }
      // The wrapper is unregistered after notification, so a later getEditor for the file creates
      // a new one.
      T4pModel.getInstance().removeEditor(this);
   }

   
   private EventListenerList listenerList = new EventListenerList();
   private IEditorPart editorPart;
   private String projectName;
   private String fileName;
   /**
    * false until the first addEditorListener.
    */
   private boolean init;

} // end of EditorStub
