/*
 * Wraps one Eclipse workspace project and exposes its location and the settings held by its
 * OEProject as strings, together with project-level listeners. getProject hands out one stub per
 * name through the T4pModel cache, creating and registering a stub on first use. Most getters
 * return null when the OEProject or the value is missing, and some also turn any exception into
 * null. The package-private fire methods notify each registered IProjectListener of project entry,
 * leave and editor opening.
 */
package de.evmevel.t4p.stub;

import de.evmevel.t4p.events.IProjectListener;
import de.evmevel.t4p.events.ProjectEvent;
import de.evmevel.t4p.oewrapper.CorePdtUtil;
import de.evmevel.t4p.oewrapper.DatabaseConnectionProfile;
import de.evmevel.t4p.oewrapper.OEPlugin;
import de.evmevel.t4p.oewrapper.OEProject;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ProjectStub {
	final static Logger logger = Logger.getLogger("de.evmevel.t4p");
	
	private IProject project;
	
	/**
	 * T4pModel caches stubs by name, so repeated calls with one name return the same stub; a new
	 * stub is added to the model before it is returned.
	 */
	public static ProjectStub getProject(String projectName) {
		logger.fine("get project " + projectName);
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root= workspace.getRoot();
		IProject project = root.getProject(projectName);
		if(project != null) {
			T4pModel t4pModel = T4pModel.getInstance();
			ProjectStub projectStub = t4pModel.getProject(projectName);
			if(projectStub == null) {
				projectStub = new ProjectStub(project);
				t4pModel.addProject(projectStub);
			}
			return projectStub;
		}
		return null;
	}
	
	public void dispose() {
	}
	
	public void addChild(Object obj) {}
	public void removeChild(Object obj) {}

	public ProjectStub(IProject project) {
		this.project = project;
	}
	
	public String getName() {
		return project.getName();
	}
	public String getLocation() {
		return project.getLocation().toString();
	}
	
	public String getPropath() {
		OEProject oeProject = OEProject.getOEProject(project);
		if(oeProject != null) {
			return oeProject.getPropath();
		}
		return null;
	}

	public String getStartupParameters() {
		OEProject oeProject = OEProject.getOEProject(project);
		if(oeProject != null) {
			return oeProject.getStartupParameters();
		}
		return null;
	}

	public String getWorkingDirectory() {
		OEProject oeProject = OEProject.getOEProject(project);
		if(oeProject != null) {
			return oeProject.getWorkingDirectory();
		}
		return null;
	}

	/**
	 * Reads the pvm_tempdir property. A relative value is resolved against the working directory,
	 * e.g. "tmp" with working directory "/work" gives "/work/tmp"; a missing or empty value gives
	 * null.
	 */
	public String getTempDirectory() {
		OEProject oeProject = OEProject.getOEProject(project);
		if(oeProject != null) {
			String tempDirectory = oeProject.getProperty("pvm_tempdir");
			if(tempDirectory != null && ! "".equals(tempDirectory)) {
				IPath tempPath = new Path(tempDirectory);
				if(tempPath.isAbsolute()) {
					return tempPath.toString();
				} else {
					IPath workPath = new Path(getWorkingDirectory());
					return workPath.append(tempPath).toString();
				}
			}
		}
		return null;
	}

	
	/**
	 * Any failure, for example a project with no location, gives null instead of an exception.
	 */
	public String getRootDirectory() {
		try {
			return project.getLocation().toFile().getAbsolutePath();
		} catch(Exception e) {
			return null;
		}
	}

	public String getDLC() {
		try {
			return CorePdtUtil.getDefaultProgressDLC();
		} catch(Exception e) {
			return null;
		}
	}

	public String getRCodeDirectory() {
		try {
			// If OEProject.getOEProject yields null, the resulting exception is caught and null is
			// returned; the two getters below behave the same way.
			return OEProject.getOEProject(project).getProperty("bld_rcodepath");
		} catch(Exception e) {
			return null;
		}
	}

	public String getAppDirectory() {
		try {
			return OEProject.getOEProject(project).getProperty("bld_customapppath");
		} catch(Exception e) {
			return null;
		}
	}

	public String getDbDirectory() {
		try {
			return OEProject.getOEProject(project).getProperty("bld_customdbpath");
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Uses the project's connection profiles, or else those from the plugin's connection manager.
	 * An empty list gives null, and a non-empty one gives the connect strings joined by commas,
	 * e.g. profiles "a" and "b" give "a,b". Only if both sources give null is the pvm_connections
	 * property returned.
	 */
	public String getConnections() {
		try {
			OEProject oeProject = OEProject.getOEProject(project);
			if(oeProject == null) return null;
			List list = oeProject.getProjectDBConnectionProfiles();
			if(list == null) {
				list = OEPlugin.getDefault().getDatabaseConnectionManager().getProjectDBConnectionProfiles(project, null);					
			}
			if(list != null) {
				if(list.size() == 0) return null;
				StringBuffer buff = new StringBuffer();
				Iterator it = list.iterator();
				while(it.hasNext()) {
					DatabaseConnectionProfile databaseConnectionProfile  = (DatabaseConnectionProfile)it.next();
					buff.append(databaseConnectionProfile.getConnectdbString());
					if(it.hasNext()) buff.append(",");
				}
				return buff.toString();
			}
			return oeProject.getProperty("pvm_connections");
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * Refreshes the project and all its descendants from the file system without a progress
	 * monitor; failures are printed, not thrown.
	 */
	public void refresh() {
		logger.fine("Refresh project " + project.getName());
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}		
	}
	
	// *******************  ProjektListener  
	private EventListenerList listenerList = new EventListenerList();
	public void addProjectListener(IProjectListener listener) {
		listenerList.add(IProjectListener.class, listener);
	}
	
	public void removeProjectListener(IProjectListener listener) {
		listenerList.remove(IProjectListener.class, listener);
	}
	
    /**
     * Notifies listeners last to first, and the event is built only when at least one project
     * listener exists; fireProjectLeave below works the same way.
     */
    void fireProjectEntry() {
    	logger.finest("fireProjectEntry");
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProjectEvent event = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==IProjectListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new ProjectEvent(this);
                logger.finest("projectEntry");
                ((IProjectListener)listeners[i+1]).projectEntry(event);
            }
        }
    }
	
    void fireProjectLeave() {
    	logger.finest("fireProjectLeave");
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProjectEvent event = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==IProjectListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new ProjectEvent(this);
                logger.finest("projectLeave");
                ((IProjectListener)listeners[i+1]).projectLeave(event);
            }
        }
    }
	
    /**
     * The event carries the file string given by the caller, shared by every notified listener.
     */
    void fireEditorOpen(String file) {
    	logger.finest("fireEditorOpen");
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ProjectEvent event = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==IProjectListener.class) {
                // Lazily create the event:
                if (event == null)
                    event = new ProjectEvent(this, file);
                logger.finest("editorOpen");
                ((IProjectListener)listeners[i+1]).editorOpen(event);
            }
        }
    }
	
}
