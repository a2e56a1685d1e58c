/*
 * A lazily created singleton that external programs use to reach the Eclipse workbench. It opens
 * project and view stubs, reports open views, running programs and projects with their open
 * editors, shows dialogs on the UI thread, and relays events to registered listeners. Action and
 * plugin listeners share one EventListenerList. Plugin listeners are also indexed by upper-cased
 * program name in pluginListenerMap, which lets openFile, wizardStarted, stopProgram and targeted
 * messages reach a single program. When a program is not yet running, openFile and wizardStarted
 * start it and poll until its listener registers before sending the event.
 */
package de.evmevel.t4p.stub;

import de.evmevel.t4p.T4pActivator;
import de.evmevel.t4p.events.IPluginListener;
import de.evmevel.t4p.events.PluginEvent;
import de.evmevel.t4p.events.T4pEventListener;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.helper.SyncHandel;
import de.evmevel.t4p.helper.ViewHelper;
import de.evmevel.t4p.res.ResourceChangeReporter;
import de.evmevel.t4p.wizards.T4pWizard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.PluginActionSet;
import org.eclipse.ui.internal.WWinPluginAction;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.registry.IActionSet;

public class PluginStub {
	final static Logger logger = Logger.getLogger("de.evmevel.t4p");
	
	private ResourceChangeReporter resChangeReporter;
	/**
	 * Created by the first getInstance call and then returned by every later call.
	 */
	private static PluginStub instance;
	
	public static PluginStub getInstance() {
		logger.fine("get plugin");
		if(instance == null) {
			instance = new PluginStub();
		}
		return instance;
	}
	public void addChild(Object obj) {}
	public void removeChild(Object obj) {}

	/**
	 * Delegates to ProjectStub.getProject, which reuses the stub cached in T4pModel for the same
	 * project name.
	 */
	public ProjectStub openProject(String projectName) {
		return ProjectStub.getProject(projectName);
	}
	

	
	/**
	 * The arguments are passed to ViewStub in swapped order: position first, then the view name;
	 * openRuntimeView does the same.
	 */
	public ViewStub openPFrameView(String viewName, String position) {
		return ViewStub.createPFrameView(position, viewName);
	}
	
	public ViewStub openRuntimeView(String viewName, String position) {
		return ViewStub.createRuntimeView(position, viewName);
	}
	

	
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Set by the first addActionListener and never cleared; it is volatile so that a thread
	 * waiting in fireActionPerformed sees a value written by another thread.
	 */
	private volatile boolean initActionListener;
	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
		initActionListener = true;
	}
	
	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}
	
	public void fireActionPerformed(String command) {
		// Blocks the calling thread, sleeping in tiny steps, until at least one action listener
		// has ever been added; interrupts are printed and the wait continues.
		while(!initActionListener) {
			try {
				Thread.sleep(0,1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ActionEvent event = null;
        // The array holds class/listener pairs, so with two listeners its length is 4 and i visits
        // 2 then 0, with the listener itself at i+1.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ActionListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
                logger.fine("fireActionPerformed");
                ((ActionListener)listeners[i+1]).actionPerformed(event);
            }
        }
    }

	// *******************  PluginListener 
	private Map pluginListenerMap = Collections.synchronizedMap(new HashMap());
	static {
		// This sets the level on the shared "de.evmevel.t4p" logger, so it applies to ProjectStub's
		// logger too. Handlers can still filter the output.
		logger.setLevel(Level.FINEST);
	}
	/**
	 * The listener must also be a T4pEventListener, because its controller is used to look up the
	 * program name. The name is upper-cased, so "prog" and "PROG" share one map entry, and a later
	 * add replaces the earlier entry while both stay in listenerList.
	 */
	public void addPluginListener(IPluginListener listener) {
		listenerList.add(IPluginListener.class, listener);
		String programName = T4pActivator.getDefault().getProgramName(((T4pEventListener)listener).getController());		
		if(programName != null) {
			pluginListenerMap.put(programName.toUpperCase(), listener);
		}
	}
	
	public void removePluginListener(IPluginListener listener) {
		listenerList.remove(IPluginListener.class, listener);
		String name = null;
		// Keys and values are read from the same map, so names[i] is the key of listeners[i]; only
		// the first key found for this listener is removed.
		Object[] listeners = pluginListenerMap.values().toArray(); 
		Object[] names = pluginListenerMap.keySet().toArray();
		for(int i=0; i<listeners.length; i++) {
			if(listeners[i] == listener) {
				name = names[i].toString();
				break;
			}
		}
		if(name != null) pluginListenerMap.remove(name.toUpperCase());
	}
	/**
	 * The map entry is removed first and the removed listener is then passed on, so the other
	 * overload only drops it from listenerList; an unknown name passes null.
	 */
	public void removePluginListener(String progname) {
		removePluginListener((IPluginListener)pluginListenerMap.remove(progname.toUpperCase()));
	}
	
    /**
     * Notifies every plugin listener; stopProgram, by contrast, closes only one program.
     */
    public void firePluginClose() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        PluginEvent event = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==IPluginListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new PluginEvent(this);
                ((IPluginListener)listeners[i+1]).pluginClose(event);
            }
        }
	}

    public void firePluginMessage(String receiver, String key) {
        PluginEvent event = new PluginEvent(this, key);
		// An empty receiver broadcasts to all plugin listeners. Any other receiver is looked up
		// case-insensitively, and an unknown receiver is silently ignored.
		if(receiver.length() <= 0) {
	        // Guaranteed to return a non-null array
	        Object[] listeners = listenerList.getListenerList();
	        // Process the listeners last to first, notifying
	        // those that are interested in this event
	        for (int i = listeners.length-2; i>=0; i-=2) {
	            if (listeners[i]==IPluginListener.class) {
	                ((IPluginListener)listeners[i+1]).pluginMessage(event);
	            }
	        }
		} else {
			Object listener = pluginListenerMap.get(receiver.toUpperCase());
			if(listener != null) ((IPluginListener)listener).pluginMessage(event);			
		}
	}

    /**
     * Delivers only to the named program's listener and does nothing if that program has not
     * registered; firePluginWizardStarted below works the same way.
     */
    public void firePluginOpenFile(String filename, String progname) {
		PluginEvent event = new PluginEvent(this, filename);
		Object listener = pluginListenerMap.get(progname.toUpperCase());
		if(listener != null) ((IPluginListener)listener).pluginOpenFile(event);
	}
	
    public void firePluginWizardStarted(String wizardName, String progname) {
		PluginEvent event = new PluginEvent(this, wizardName);
		Object listener = pluginListenerMap.get(progname.toUpperCase());
		if(listener != null) ((IPluginListener)listener).pluginWizardStarted(event);
	}

    /**
     * Broadcasts to every plugin listener with the project name as event data; resourcesChanged
     * forwards here.
     */
    public void fireResourcesChanged(String project) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        PluginEvent event = new PluginEvent( this, project);
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==IPluginListener.class) {
                ((IPluginListener)listeners[i+1]).resourcesChanged(event);
            }
        }
    }
    
    private static final String VIEW_PREFIX = "de.evmevel.t4p.views.";
    /**
     * Returns the names of views on the active page whose ID begins with VIEW_PREFIX and that have
     * a secondary ID, joined by commas, or an empty string if there are none.
     */
    public String getViewNames() {
		StringBuffer buff = new StringBuffer();
		IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
		IViewReference[] refs = page.getViewReferences();
		for(int i=0; i<refs.length; i++) {
			if(refs[i].getId().startsWith(VIEW_PREFIX)) {
				String secondaryID = refs[i].getSecondaryId();
				if(secondaryID != null) {
					if(buff.length() > 0) buff.append(',');
					String viewName = ViewHelper.getName(secondaryID);
					buff.append(viewName);
				}
			}
		}
		return buff.toString();
	}
	
	public void closeView(String viewName) {
		IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
		IViewReference[] refs = page.getViewReferences();
		for(int i=0; i<refs.length; i++) {
			final IViewReference viewRef = refs[i];
			if(viewRef.getId().startsWith(VIEW_PREFIX)) {
				String secondaryID = viewRef.getSecondaryId();
				if(secondaryID != null) {
					String iViewName = ViewHelper.getName(secondaryID);
					// Only the first matching view is closed. It is removed from T4pModel at once,
					// while hiding it is queued on the UI thread.
					if(viewName.equals(iViewName)) {
						ViewStub viewStub = T4pModel.getInstance().getView(viewRef.getId(), viewRef.getSecondaryId());
						if(viewStub != null) T4pModel.getInstance().removeView(viewStub);
						Display.getDefault().asyncExec(
								new Runnable() {	public void run() { page.hideView(viewRef); }	});							
						return;
					}
				}				
			}
		}		
	}

	/**
	 * Joins started program names with commas, e.g. {"a","b"} gives "a,b"; with no programs the
	 * result is an empty string.
	 */
	public String getRunningPrograms() {
		StringBuffer buff = new StringBuffer();
		String[] runningProgs = T4pActivator.getDefault().getStartedPrograms();
		for(int i=0; i<runningProgs.length; i++) {
			if(i>0) buff.append(',');
			buff.append(runningProgs[i]);
		}
		return buff.toString();
	}
	
    /**
     * For each workspace project, builds name<paths>, listing the project-relative paths of open
     * editors on its files, e.g. "p1<src/a.p,b.w>p2<>".
     */
    public String getProjectNames() {
		StringBuffer buff = new StringBuffer();
        IWorkspace workspace= ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root= workspace.getRoot();
        IProject[] projects = root.getProjects();
		IWorkbenchPage page = PluginHelper.getWorkbenchWindow().getActivePage();
		IEditorReference[] editorRefs = page.getEditorReferences();
		for(int p=0; p<projects.length; p++) {
    		buff.append(projects[p].getName()).append('<');
			int editorCount = 0;
	    	for(int e=0; e<editorRefs.length; e++){
				IEditorReference editorRef = editorRefs[e];
				IFile file = null;
				// Editors whose input is not a file input throw here and are skipped, leaving file
				// null.
				try {
					file = ((IFileEditorInput)editorRef.getEditorInput()).getFile();
				} catch(Exception fe) {}
				// Projects are compared by identity, not by name.
				if(file != null && projects[p] == file.getProject()) {
					if(editorCount > 0) buff.append(',');
					IPath path = file.getProjectRelativePath();
					buff.append(path.toString());
					editorCount++;
				}
			}
    		buff.append('>');
        }
		return buff.toString();
	}
	
	public Shell getShell() {
	    return PluginHelper.getWorkbenchWindow().getShell();
	}

	public int showMessage(String title, Image titleImage, String message, int imageType, String buttonLabels, int defaultButtonIndex) {
		// Labels come from one comma-separated string, e.g. "Yes,No" makes two buttons; the return
		// value is the index of the pressed button.
		String[] buttonsArray = buttonLabels.split("\\,");
		final MessageDialog dialog = 
			new MessageDialog(getShell(), title, titleImage, message, imageType, buttonsArray, defaultButtonIndex);
	    final SyncHandel syncHandel = new SyncHandel();
		// The dialog is opened on the UI thread, and its result is handed back through the
		// SyncHandel that the runnable fills; showConfirm and showQuestion use the same pattern.
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
					   	syncHandel.setValue(new Integer(dialog.open()));
					}
				});
		return ((Integer)syncHandel.getValue()).intValue();
	}
	
	public boolean showConfirm(final String title, final String message) {
	    final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
					   	syncHandel.setValue(MessageDialog.openConfirm(getShell(), title, message));
					}
				});
	    return ((Boolean)syncHandel.getValue()).booleanValue();
	}

	public boolean showQuestion(final String title, final String message) {
	    final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
					   	syncHandel.setValue(MessageDialog.openQuestion(getShell(), title, message));
					}
				});
	    return ((Boolean)syncHandel.getValue()).booleanValue();
	}

	/**
	 * Error, information and warning dialogs are only queued on the UI thread; these methods
	 * return without waiting for the user.
	 */
	public void showError(final String title, final String message) {
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
						MessageDialog.openError(getShell(), title, message);
					}
				});
		
	}
	
	public void showInformation(final String title, final String message) {
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
						MessageDialog.openInformation(getShell(), title, message);
					}
				});
	}
	
	public void showWarning(final String title, final String message) {
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
						MessageDialog.openWarning(getShell(), title, message);
					}
				});
	}
	
	
	public void sendMessage(String receiver, String key) {
		// Trimming means a receiver made only of spaces becomes empty and is broadcast to all
		// listeners.
		firePluginMessage(receiver.trim(), key);
	}

	/**
	 * If the program is not running yet, a background thread starts it and waits, so the caller is
	 * not blocked.
	 */
	public void openFile(String filename, String progname) {
		if(T4pActivator.getDefault().isProgramStarted(progname)) {
			firePluginOpenFile(filename, progname);
		} else {
			new PluginOpenFileStarter(filename, progname);
		}
	}

	/**
	 * The thread starts itself from its constructor, so creating the object is enough to run it;
	 * the file event is sent only if the program's listener registered in time.
	 */
	private class PluginOpenFileStarter extends Thread {		
		private String filename;
		private String progname;
		public PluginOpenFileStarter(String filename, String progname) {
			this.filename = filename;
			this.progname = progname;
			start();
		}
		
		public void run() {
			if(PluginStub.this.startProgramAndWaitFor(progname)) PluginStub.this.firePluginOpenFile(filename, progname);
		}
	}

	private class PluginWizardStarter extends Thread {		
		private String wizardName;
		private String progname;
		public PluginWizardStarter(String wizardName, String progname) {
			this.wizardName = wizardName;
			this.progname = progname;
			start();
		}
		
		public void run() {
			if(PluginStub.this.startProgramAndWaitFor(progname)) PluginStub.this.firePluginWizardStarted(wizardName, progname);
		}
	}
	

	/**
	 * Must be set before getChangedResources or removeResourceEntry is called, because both use
	 * the reporter directly.
	 */
	public void setResourceChangeReporter(ResourceChangeReporter rep) {
		resChangeReporter = rep;
	}
	public void resourcesChanged(String project) {
		fireResourcesChanged(project);
	}	

	public String getChangedResources(String project, String ext) {
		return resChangeReporter.getChangedResources(project, ext, "*", "|");
	}
	
	public boolean removeResourceEntry(String project, String path) {
		return resChangeReporter.removeEntry(project, path);
	}
	
	/**
	 * Waits on the calling thread for the program to start, then fires even if its listener never
	 * registered, in which case the event reaches no one.
	 */
	public void wizardStarted(String wizardName, String progname) {
		if(!T4pActivator.getDefault().isProgramStarted(progname)) startProgramAndWaitFor(progname);
		firePluginWizardStarted(wizardName, progname);
	}

	/**
	 * Sends pluginClose only to the named program's listener; the listener stays registered.
	 */
	public void stopProgram(String progname) {
		PluginEvent event = new PluginEvent(this);
		Object listener = pluginListenerMap.get(progname.toUpperCase());
		if(listener != null) ((IPluginListener)listener).pluginClose(event);
	}
	
	public void startWizard(final String wizardName, final String progName) {
		Display.getDefault().asyncExec(
				new Runnable() {
					public void run() {
						// The wizard dialog is parented to whichever shell is active when the
						// runnable runs on the UI thread.
						WizardDialog wizDlg = new WizardDialog(Display.getCurrent().getActiveShell(), 
								new T4pWizard(wizardName, progName));
						wizDlg.open();
					}
				});
	}
	
	/**
	 * Any failure, such as having no selected project, yields an empty string.
	 */
	public String getSelectedProject() {
		try {
			return T4pModel.getInstance().getSelectedProject().getName();
		} catch(Exception ex) {
			return "";
		}
	}

	/**
	 * Searches the first workbench window for the action set labelled "T4P". On each of its
	 * actions whose text matches name, ignoring case, it sets an image loaded from the file at
	 * path. The search stops after that set, and other action sets are left alone.
	 */
	public void changeActionImage( String name, String path){
		logger.info("Change image from " + name + " to " + path);
		
		T4pActivator activator = T4pActivator.getDefault();
		IWorkbenchWindow window = activator.getWorkbench().getWorkbenchWindows()[0];
		window.getActivePage().getPerspective();

		IActionSet[] actionSets = ((WorkbenchWindow)window).getActionPresentation().getActionSets();
		PluginActionSet actionSet = null;
		IAction[] actions = null;
		WWinPluginAction action = null;

		//find actionSet
		for(int i = 0; i < actionSets.length; i++){
			actionSet = (PluginActionSet) actionSets[i];
			if ( actionSet.getDesc().getLabel().equals("T4P")){

				actions = actionSet.getPluginActions();
			
				for(int j = 0; j < actions.length; j++){
					action = (WWinPluginAction) actions[j];					
					if ( action.getText().equalsIgnoreCase(name)){
						// From the image data, so the action's image is disposed with it.
						action.setImageDescriptor(ImageDescriptor.createFromImageData(new ImageData(path)));
					}
				}
				return;
			}
		}
		
		
	}
	

	
	

	
	
	/**
	 * Polls every 500 ms, up to 240 times (about 120 s), until the program's listener registers
	 * through addPluginListener, or no longer while the program is not started, e.g. when it could
	 * not be started. Returns whether it registered. Interrupts are swallowed and the wait goes on.
	 */
	private boolean startProgramAndWaitFor(String progname) {
		T4pActivator plugin = T4pActivator.getDefault();
		plugin.startProgram(progname);
		int counter = 0;
		while(pluginListenerMap.get(progname.toUpperCase()) == null && plugin.isProgramStarted(progname) && counter < 240) {
			counter++;
			try {
				Thread.sleep(500);
			} catch(Exception ex) {}
		}
		// Checked again after the loop, so a listener that registered during the final sleep still
		// counts.
		if(pluginListenerMap.get(progname.toUpperCase()) != null) return true;
		return false;
	}
	
}
