/*
 * Joins the five plugin listener interfaces into one generic event handler. Every callback passes
 * its event object unchanged to eventHandler.handle, tagged with a string constant that names the
 * callback. The handler is the only state it holds, and setEventHandler must supply it before the
 * first event arrives; otherwise each callback throws a NullPointerException. getController
 * reaches through the handler to its controller, which works only when the handler is the
 * EventHandler class.
 */
package de.evmevel.t4p.events;

import de.evmevel.skin.client.controller.AbstractController;
import de.evmevel.skin.client.event.EventHandler;
import de.evmevel.skin.interfaces.IEventHandler;
import de.evmevel.skin.interfaces.IEventListener;

public class T4pEventListener implements
		IEventListener,
		IPluginListener,
		IViewListener,
		IProjectListener, 
		IEditorListener,
		IWizardListener {
	
	/**
	 * Each tag string equals the name of the callback that sends it, so a call to viewClose, for
	 * example, reaches the handler as "viewClose" together with the event.
	 */
	private static final String PLUGIN_CLOSE = "pluginClose";
	private static final String PLUGIN_MESSAGE = "pluginMessage";
	private static final String PLUGIN_OPENFILE = "pluginOpenFile";
	private static final String PLUGIN_WIZARD_STARTED = "pluginWizardStarted";

	private static final String START_RESIZE = "startResize";
	private static final String END_RESIZE = "endResize";
	private static final String VIEW_CLOSE = "viewClose";
	private static final String MOUSE_DOWN = "mouseDown";
	private static final String VIEW_ENTRY = "viewEntry";
	private static final String VIEW_LEAVE = "viewLeave";

	private static final String PROJECT_ENTRY = "projectEntry";
	private static final String PROJECT_LEAVE = "projectLeave";
	private static final String EDITOR_OPEN = "editorOpen";
	
	private static final String EDITOR_ENTRY = "editorEntry";
	private static final String EDITOR_LEAVE = "editorLeave";
	private static final String EDITOR_CLOSE = "editorClose";

	private static final String WIZARD_CANCELED = "wizardCanceled";
	private static final String WIZARD_FINISHED = "wizardFinished";
	private static final String WIZARD_DISPOSED = "wizardDisposed";
	private static final String WIZARD_PAGE_CREATED = "wizardPageCreated";
	
	private static final String RESOURCES_CHANGED = "resourcesChanged";

	/**
	 * Null until setEventHandler is called; every callback and getController dereference it
	 * without checking.
	 */
	private IEventHandler eventHandler;

	public void setEventHandler(IEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	/**
	 * The cast throws a ClassCastException if some other IEventHandler implementation was set.
	 */
	public AbstractController getController() {
		return ((EventHandler)eventHandler).getController();
	}
	
	public void pluginClose(PluginEvent event) {
		eventHandler.handle(PLUGIN_CLOSE, event);
	}

	public void pluginMessage(PluginEvent event) {
		eventHandler.handle(PLUGIN_MESSAGE, event);
	}

	public void pluginOpenFile(PluginEvent event) {
		eventHandler.handle(PLUGIN_OPENFILE, event);
	}

	public void pluginWizardStarted(PluginEvent event) {
		eventHandler.handle(PLUGIN_WIZARD_STARTED, event);
	}

	/**
	 * Declared by IPluginListener, so it receives a PluginEvent even though its tag constant is
	 * listed apart from the other plugin tags.
	 */
	public void resourcesChanged(PluginEvent event) {
		eventHandler.handle(RESOURCES_CHANGED, event);
	}

	public void startResize(ViewEvent event) {
		eventHandler.handle(START_RESIZE, event);
	}

	public void endResize(ViewEvent event) {
		eventHandler.handle(END_RESIZE, event);
	}

	public void viewClose(ViewEvent event) {
		eventHandler.handle(VIEW_CLOSE, event);
	}

	public void mouseDown(ViewEvent event) {
		eventHandler.handle(MOUSE_DOWN, event);
	}

	public void viewEntry(ViewEvent event) {
		eventHandler.handle(VIEW_ENTRY, event);
	}

	public void viewLeave(ViewEvent event) {
		eventHandler.handle(VIEW_LEAVE, event);
	}

	public void projectEntry(ProjectEvent event) {
		eventHandler.handle(PROJECT_ENTRY, event);
	}

	public void projectLeave(ProjectEvent event) {
		eventHandler.handle(PROJECT_LEAVE, event);
	}

	/**
	 * Although named for an editor, this arrives through IProjectListener and carries a
	 * ProjectEvent, whose file value may be set.
	 */
	public void editorOpen(ProjectEvent event) {
		eventHandler.handle(EDITOR_OPEN, event);
	}

	public void editorEntry(EditorEvent event) {
		eventHandler.handle(EDITOR_ENTRY, event);
	}
	
	public void editorLeave(EditorEvent event) {
		eventHandler.handle(EDITOR_LEAVE, event);
	}
	
	public void editorClose(EditorEvent event) {
		eventHandler.handle(EDITOR_CLOSE, event);
	}

	public void wizardCanceled(WizardEvent event) {
		eventHandler.handle(WIZARD_CANCELED, event);
	}

	public void wizardFinished(WizardEvent event) {
		eventHandler.handle(WIZARD_FINISHED, event);
	}

	public void wizardPageCreated(WizardEvent event) {
		eventHandler.handle(WIZARD_PAGE_CREATED, event);
	}

	public void wizardDisposed(WizardEvent event) {
		eventHandler.handle(WIZARD_DISPOSED, event);
	}
}
