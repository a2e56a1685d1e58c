package de.evmevel.t4p;

import de.evmevel.skin.PApplet;
import de.evmevel.skin.client.controller.AbstractController;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.helper.ProgressStarter;
import de.evmevel.t4p.oewrapper.OEPlugin;
import de.evmevel.t4p.preferences.T4pPreferences;
import de.evmevel.t4p.res.ResourceChangeReporter;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.T4pModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.views.navigator.IResourceNavigator;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Plug-in activator. It holds the shared instance and the registry of started programs, keyed by
 * name and mapped to each program's PApplet skin client.
 */
public class T4pActivator extends AbstractUIPlugin {

	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "de.evmevel.t4p";

	/**
	 * Logger
	 */
	static final Logger logger = Logger.getLogger(PLUGIN_ID);

	/**
	 * The shared plugin-instance.
	 */
	private static T4pActivator plugin;
	
    /** 
     * Hashmap of started Progress-Programs. The skin clients' threads change it too, so the
     * methods that use it are synchronized.
     */
    private HashMap startedPrograms = new HashMap();
    
    /**
     * OpenEdge port range preferences
     */
	private static final String OE_PREF_PORT_MIN="portMinPreference";
	private static final String OE_PREF_PORT_MAX="portMaxPreference";

	/**
	 * The ID of the T4P ActionSet
	 */
	public static final String ACTION_SET_PVO = "de.evmevel.t4p.PVOActionSet";
    
	/**
	 * Constructor. Stores this instance as the
	 * shared plugin-instance.
	 */
	public T4pActivator() {
		// getDefault returns whichever instance was constructed last.
		plugin = this;
		logger.fine("Plugin instance was created...");
	}
    
	/**
	 * This method is called, when the plug-in is started up.
	 * It starts a thread that activates the plug-in as soon as
	 * the T4P perspective is selected.
	 * 
	 * @param context The bundle's execution context
	 */
	public void start(BundleContext context) throws Exception {
		logger.info("Starting T4P plug-in... Version: " + getPluginVersion());
		// This is a JVM-wide property, so it affects every AWT component in the process.
		System.setProperty("sun.awt.noerasebackground", "true");
		super.start(context);
		// Activation polling runs on its own thread so that bundle start returns without waiting
		// for the workbench.
		new ActivationThread();
	}

	/**
	 * Start programs which were started last time.
	 */
	public void start() {
		// stop() writes this as a comma list with a trailing comma, e.g. "a,b,". split drops the
		// trailing empty entry. An empty value still yields one empty name, which is looked up
		// like any other.
		String[] list = getPluginPreferences().getString("de.evmevel.t4p.LastStarted").split(",");
		for (int i=0; i<list.length; i++) {
			// The "restore" preference decides what gets written to LastStarted. Only names whose
			// "active" preference is true are actually restarted.
			if (plugin.getPluginPreferences().getBoolean("de.evmevel.t4p." + list[i] + ".active")) {
				logger.info(list[i] + " was started last time and should be started again");
				this.startProgram(list[i]);
			}
		}
	}	
    
    /**
     * Starts a progress program
     * @param progname
     */
    public void startProgram(String progname) {
    	// A name that is already registered is not launched again. This matters because both the
    	// perspective and project detection call start().
    	if (!this.isProgramStarted(progname)) {
	    	PApplet skinClient = new PApplet();
	    	AbstractController.setPluginMode(true);
	    	skinClient.setParam(progname);
	    	File pluginDirectory = plugin.getPluginDirectory();
	    	Preferences prefs = plugin.getPluginPreferences();
	    	String mode = prefs.getString("de.evmevel.t4p." + progname + ".mode");
	    	int port = prefs.getInt("de.evmevel.t4p." + progname + ".port");
	    	String host = prefs.getString("de.evmevel.t4p." + progname + ".host");
	    	try {
				// Broker mode passes host, port and -broker. Servlet mode passes only the host.
				// Any other mode, including an empty one, launches a local process and connects to
				// localhost with a workdir of runtime/sc under the plug-in directory.
				if (mode.equals("Broker")) {
			    	skinClient.startApplication(new String[] { host, Integer.toString(port), "-broker"});
				}
				else if (mode.equals("Servlet")) {
			    	skinClient.startApplication(new String[] { host });
				}
				else {
					ProgressStarter.exec(progname);
			    	skinClient.startApplication(new String[] { "localhost",
							Integer.toString(port),
							"-workdir:" + new File(pluginDirectory, "runtime/sc")
			    	});
				}
		    	// The program is registered only if startApplication returned normally. After an
		    	// exception it stays unregistered and can be started again: a runtime launched for it
		    	// is killed, and the user is told.
		    	plugin.addStartedProgram(progname, skinClient);
	    	}
			catch(Exception e) {
				e.printStackTrace();
				ProgressStarter.killProcess(progname);
				final String message = "Could not start " + progname + ": " + e;
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(PluginHelper.getWorkbenchWindow().getShell(), "T4P", message);
					}
				});
			}
    	}
    }
    
    public void stopProgram(String progname) {
    	if (this.isProgramStarted(progname)) {
    		// The registry entry is not removed here. It is dropped when the skin client fires
    		// "stop" (see addStartedProgram).
    		PluginStub.getInstance().stopProgram(progname);
    	}
    }
    
    public void killProgram(String progname) {
    	if (this.isProgramStarted(progname)) {
    		// The local process is killed before the stub is asked to stop the program.
    		ProgressStarter.killProcess(progname);
    		PluginStub.getInstance().stopProgram(progname);
    	}
    }

	/**
	 * This method stops all
	 * running skin clients if T4P is closed.
	 * 
	 * @param context The bundle's execution context
	 */
	public synchronized void stop(BundleContext context) throws Exception {
		// Copies are taken because stopController may fire "stop" and remove entries during the
		// loop. The two arrays pair up by index because both come from the same map before any
		// change.
		Object[] progs = startedPrograms.values().toArray();
		Object[] names = startedPrograms.keySet().toArray();
		String list = "";
		for (int i=0; i<progs.length; i++) {
			// Only programs whose "restore" preference is true are written to LastStarted.
			if (plugin.getPluginPreferences().getBoolean("de.evmevel.t4p." + names[i] + ".restore"))
				list += names[i] + ",";
			logger.info("Stop " + names[i]);
			((PApplet)progs[i]).stopController();
		}
		// When nothing qualifies, an empty string is stored, and start() then finds no name to
		// restart.
		this.getPluginPreferences().setValue("de.evmevel.t4p.LastStarted", list);
		logger.info("Stop T4P plug-in");
		super.stop(context);
	}

	/**
	 * @return Returns the instance of the plugin.
	 */
	public static T4pActivator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in
	 * relative path
	 * 
	 * @param path The path
	 * @return The image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
	
	/**
	 * @return Returns the physical directory of the PVO plug-in 
	 */
	public File getPluginDirectory() {
		// This stays null if the bundle lookup or URL resolution throws.
		File dir = null;
		try {
			Bundle bundle = Platform.getBundle(PLUGIN_ID);
			URL url = bundle.getEntry("/");
			URL realUrl = Platform.resolve(url);
			dir = new File(realUrl.getFile());
		}
		catch (Exception e) {e.printStackTrace();}
		return dir;
	}
	
	private String getPluginVersion() {
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		return bundle.getHeaders().get(Constants.BUNDLE_VERSION);
	}
	
	/**
	 * Gets a free TCP port, searching downwards from the OpenEdge
	 * maximum port to the OpenEdge minimum port.
	 * @return A free TCP port. -1, if no free port could be found.
	 */		
	public int getFreePort() {
		// The port range comes from OEPlugin's preferences, not from this plug-in's.
		Preferences oePrefs = OEPlugin.getDefault().getPluginPreferences();
		int minPort = oePrefs.getInt(OE_PREF_PORT_MIN);
		int maxPort = oePrefs.getInt(OE_PREF_PORT_MAX);
		int port = maxPort;
		logger.fine("OpenEdge PORTRANGE: " + minPort + " - " + maxPort);
		// Ports are probed from max downward by binding and closing a ServerSocket. With range
		// 3000-3002 and only 3002 busy, the result is 3001. If min exceeds max, only max is tried.
		while (true) {
			try {
				ServerSocket srvSocket = new ServerSocket(port);
				srvSocket.close();
				return port;
			}
			catch (IOException socketSearchException) {
				port--;
				if (port < minPort) {
					// This opens a dialog, so any caller that can reach it must be on the UI
					// thread.
					MessageDialog.openInformation(
							PluginHelper.getWorkbenchWindow().getShell(),
							"T4P",
							"No free port in the range of " + minPort + " - " + maxPort);
					return -1;
				}
			}
		}
	}

	/**
	 * Initializes a preference store with T4P preferences
	 *
	 * @param store The preference store to initialize
	 */
	protected void initializeDefaultPreferences(IPreferenceStore store) {
		T4pPreferences.loadDefaults(this, store);
	}

	/**
	 * Returns a program name for a PApplet
	 * @param applet
	 * @return Program name
	 */
	public synchronized String getProgramName(Object applet) {
		String name = null;
		// Matching is by reference. The result is null for an applet that is not registered.
		Object[] progs = startedPrograms.values().toArray();
		Object[] names = startedPrograms.keySet().toArray();
		for (int i=0; i<progs.length; i++)
			if (progs[i] == applet) {
				name = names[i].toString();
				break;
			}
		return name;
	}

    /** 
     * Registers a started program and removes it again
     * when its skin client stops
     * @param startedProgram
     * @param skinClient
     */
    public synchronized void addStartedProgram(String startedProgram, PApplet skinClient) {
        startedPrograms.put(startedProgram, skinClient);
        PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Only "stop" events are handled, and their new value is taken to be the stopping
				// PApplet.
				if (event.getPropertyName().equals("stop"))
					removeStartedProgram((PApplet)event.getNewValue());
			}
        };
        skinClient.addPropertyChangeListener(listener, false);
    }

    /** 
     * removes a program, identified by the PApplet instance
     * @param applet
     */
    public synchronized void removeStartedProgram(Object applet) {
		Object[] progs = startedPrograms.values().toArray();
		Object[] names = startedPrograms.keySet().toArray();
		for (int i=0; i<progs.length; i++)
			if (progs[i] == applet) {
				removeStartedProgram(names[i].toString());
				break;
			}
    }

    /**
     * removes a program, identified by its name 
     * @param startedProgram
     */
    public synchronized void removeStartedProgram(String startedProgram) {
        // Removal also detaches the stub listener and the ProgressStarter entry for the name.
        startedPrograms.remove(startedProgram);
    	PluginStub.getInstance().removePluginListener(startedProgram);
        ProgressStarter.removeStartedProgram(startedProgram);
    }

    /**
     * checks if a program (identified by its name) is started
     * @param program
     * @return true if program is already started
     */
    public synchronized boolean isProgramStarted(String program) {
        return startedPrograms.containsKey(program);
    }
    
    /**
     * returns the names of the programs's that are currently running
     * @return array of names
     */
    public synchronized String[] getStartedPrograms() {
    	Object[] names = startedPrograms.keySet().toArray();
    	String[] progs = new String[names.length]; 
		for (int i = 0; i < startedPrograms.size(); i++) {
			progs[i] = names[i].toString();
		}
    	return progs;
    }

	/**
	 * Checks every 100 ms if the Workbench is visible and
	 * the T4P perspective is selected. If it has activated
	 * T4P, it calls {@link #activatePlugIn}.
	 */
	private class ActivationThread extends Thread {
		public ActivationThread() {
			this.start();
		}
		public void run() {
			boolean activated = false;
			logger.info("T4P plug-in is waiting for activation...");
			// Any exception, such as no window or no active page yet, counts as not ready and is
			// retried 100 ms later. The loop ends only once the first window's shell is active and
			// the perspective label is "Tools4Progress".
			while (!activated) {
				try {
					WorkbenchWindow window = (WorkbenchWindow)getWorkbench().getWorkbenchWindows()[0];
					IPerspectiveDescriptor perspective = window.getActivePage().getPerspective();
					if (window.getShellActivated() && perspective.getLabel().equals("Tools4Progress")) {
						activatePlugIn(window);
						activated = true;
					}
				} catch (Exception exc) {
				}
				if (!activated) {
					try {sleep(100);} catch(Exception e) {}
				}
			}
		}
		/**
		 * Adds the T4P model as selection and part listener
		 * to the active page of the window and tries to get
		 * the selected project from the navigator view.
		 * 
		 * @param window The active window
		 */
		private void initializeWindow(IWorkbenchWindow window) {
			IWorkbenchPage page = window.getActivePage();
			tryToFindProject(window);
			T4pModel t4pModel = T4pModel.getInstance();
			page.addSelectionListener(t4pModel);
			page.addPartListener(t4pModel);
		}
		
		/**
		 * If no project has been until now, try to set the
		 * selected project from the navigator view. If after
		 * that a project is selected, we start the previously
		 * started apps. 
		 * 
		 * @param window The active window
		 */
		private void tryToFindProject(IWorkbenchWindow window) {
			IWorkbenchPage page = window.getActivePage();
			T4pModel t4pModel = T4pModel.getInstance();
			IProject selectedProject = null;
			// Detection runs only while the model has no project, so once a project is set, later
			// window activations skip it.
			if (t4pModel.getSelectedProject() == null) {
				try {
					IViewPart[] parts = page.getViews();
					IResourceNavigator navView = null;
					for (int j = 0; j < parts.length; j++)
						if (parts[j] instanceof IResourceNavigator) {
							navView = (IResourceNavigator) parts[j];
							break;
						}
					if (navView != null) {
						ISelection selection = navView.getViewer().getSelection();
						if (selection instanceof IStructuredSelection) {
							IStructuredSelection sel = (IStructuredSelection) selection;
							Object res = sel.getFirstElement();
							if (res instanceof IResource) {
								selectedProject = ((IResource) res).getProject();
								t4pModel.setSelectedProject(selectedProject);
								logger.info("T4P plug-in found current project: " + selectedProject);
								// Once a project is known, previously started programs are
								// launched. Names already running are skipped by startProgram.
								T4pActivator.this.start();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Initializes the actual workbench window and adds a
		 * {@link IWindowListener} to the workbench, so every
		 * activated window is initialized as well (calls
		 * {@link #initializeWindow}).
		 * <p>
		 * In the end it adds a {@link IResourceChangeListener}
		 * to the workspace, to observe changes of files with
		 * the configured extensions. 
		 */
		private void activatePlugIn(final IWorkbenchWindow activeWindow) {
			logger.info("T4P plug-in activated!");
			// initializeWindow registers listeners on the page, so it is queued to the UI thread.
			Display.getDefault().asyncExec(
					new Runnable() {
						public void run() {
							initializeWindow(activeWindow);
						}
					});
			IWorkbench workbench = getWorkbench();
			workbench.addWindowListener(new IWindowListener() {
				public void windowOpened(IWorkbenchWindow window) {}
				public void windowActivated(IWorkbenchWindow window) {
					initializeWindow(window);
				}
				public void windowDeactivated(IWorkbenchWindow window) {}
				public void windowClosed(IWorkbenchWindow window) {}
			});
			ResourceChangeReporter reporter = new ResourceChangeReporter();
			Preferences prefs = getPluginPreferences();
			// Both explicitly set and default names are scanned, so an extension list defined only
			// as a default still counts. A name present in both is processed twice.
			String[] propNamesSpecial = prefs.propertyNames();
			String[] propNamesDefault = prefs.defaultPropertyNames();
			String[] propNames = new String[propNamesSpecial.length + propNamesDefault.length];
			System.arraycopy(propNamesSpecial, 0, propNames, 0, propNamesSpecial.length);
			System.arraycopy(propNamesDefault, 0, propNames, propNamesSpecial.length, propNamesDefault.length);
			for (int i=0; i<propNames.length; i++) {
				if (propNames[i].endsWith(".obsext")) {
					// For example, "p,,w" yields "p", "" and "w"; the blank entry is skipped.
					// Non-blank entries are passed untrimmed, so "p, w" passes " w".
					String[] exts = prefs.getString(propNames[i]).split("\\,");
					for (int j=0; j < exts.length; j++)
						if (exts[j].trim().length() > 0)
							reporter.addObserveExtention(exts[j]);
				}
			}
			// The reporter receives only POST_CHANGE events.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(reporter, IResourceChangeEvent.POST_CHANGE);
			PluginStub.getInstance().setResourceChangeReporter(reporter);
		}
	}
}
