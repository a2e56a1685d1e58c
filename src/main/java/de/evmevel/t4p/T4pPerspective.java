/*
 * Builds the initial page layout of the T4P perspective. Eight folders are placed around the
 * editor area and filled with OpenEdge and Eclipse views and placeholders, plus action sets and
 * show-view and new-wizard shortcuts. Each folder also gets a placeholder for T4P views whose
 * secondary id starts with that folder's position constant, so such a view opens in the matching
 * folder. When the layout is done, the activator is asked to restart the programs recorded as
 * started last time.
 */
package de.evmevel.t4p;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This class defines every view, placeholder, action
 * and action-set within the PVO perspective.
 * 
 */
public class T4pPerspective implements IPerspectiveFactory {

	/**
	 * These values are also the secondary-id prefixes in the placeholders below, so changing one
	 * changes which views open in that folder.
	 */
	public static final String TOP_LEFT = "TOP-LEFT";
	public static final String TOP = "TOP";
	public static final String TOP_RIGHT = "TOP-RIGHT";
	public static final String RIGHT = "RIGHT";
	public static final String BOTTOM_RIGHT = "BOTTOM-RIGHT";
	public static final String BOTTOM = "BOTTOM";
	public static final String BOTTOM_LEFT = "BOTTOM-LEFT";
	public static final String LEFT = "LEFT";
	   
	/**
	 * Set only by createInitialLayout and null until it runs.
	 */
	protected IFolderLayout topLeftFolder;
	protected IFolderLayout topFolder;
	protected IFolderLayout topRightFolder;
	protected IFolderLayout rightFolder;
	protected IFolderLayout bottomRightFolder;
	protected IFolderLayout bottomFolder;
	protected IFolderLayout bottomLeftFolder;
	protected IFolderLayout leftFolder;

	/**
	 * This method creates the initial layout
	 * of a new PVO perspective.
	 */
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		// The ratio is the share given to the upper or left side of the split, so LEFT with 0.25
		// gives the new folder a quarter of the editor area, and RIGHT with 0.75 leaves the editor
		// three quarters and gives the new folder the other quarter.
		leftFolder = layout.createFolder(LEFT.toLowerCase(), IPageLayout.LEFT, 0.25f, editorArea);
		// Corner folders refer to the lowercase ids "left" and "right", so they must be created
		// after those folders. Each corner folder takes the top or bottom quarter of its column.
		topLeftFolder = layout.createFolder("topleft", IPageLayout.TOP, 0.25f, LEFT.toLowerCase());
		bottomLeftFolder = layout.createFolder("bottomleft", IPageLayout.BOTTOM, 0.75f, LEFT.toLowerCase());
		rightFolder = layout.createFolder(RIGHT.toLowerCase(), IPageLayout.RIGHT, 0.75f, editorArea);
		topRightFolder = layout.createFolder("topright", IPageLayout.TOP, 0.25f, RIGHT.toLowerCase());
		bottomRightFolder = layout.createFolder("bottomright", IPageLayout.BOTTOM, 0.75f, RIGHT.toLowerCase());
		// Created last, so the top and bottom folders split only the editor space left between the
		// two side columns.
		topFolder = layout.createFolder(TOP.toLowerCase(), IPageLayout.TOP, 0.25f, editorArea);
		bottomFolder = layout.createFolder(BOTTOM.toLowerCase(), IPageLayout.BOTTOM, 0.75f, editorArea);
		// Top Views
		topFolder.addPlaceholder("com.openedge.pdt.oestudio.views.OEAppBuilderView:DesignView_*");
        topFolder.addPlaceholder("com.openedge.pdt.text.views.OERuntimeView:DesignView_*");
        // The "*" secondary id lets any runtime view instance open in the top folder.
        topFolder.addPlaceholder("com.openedge.pdt.text.views.OERuntimeView:*");
		// Left Views
		leftFolder.addView("com.openedge.pdt.text.explorer.OEExplorer");
		bottomLeftFolder.addView("org.eclipse.ui.views.ContentOutline");
		bottomLeftFolder.addView("com.openedge.pdt.text.views.OEDB");
		bottomLeftFolder.addPlaceholder("com.openedge.pdt.text.views.OERuntimeView:PropertiesWindow_*");
		bottomLeftFolder.addPlaceholder("com.openedge.pdt.text.views.OERuntimeView:ControlProperties*");
		// Bottom Views
		bottomFolder.addView("org.eclipse.ui.console.ConsoleView");
		bottomFolder.addView("com.openedge.pdt.text.views.oeproblemview");
		bottomFolder.addView("org.eclipse.ui.views.TaskList");
		bottomFolder.addPlaceholder("org.eclipse.ui.views.BookmarkView");
		/*
		 * Add the OpenEdge "New File" and
		 * view shortcuts.
		 */
		layout.addActionSet("com.openedge.pdt.oestudio.OEActionSet");
		// Adds the shared view shortcuts, wizard shortcuts and action sets to this layout.
		addEditorShortcuts(layout);
		// The view pattern requires ids under de.evmevel.t4p.views ending in "View", with a secondary
		// id prefixed by the folder's position constant.
		topLeftFolder.addPlaceholder("de.evmevel.t4p.views.*View:TOP-LEFT_*");
		// For example, "de.evmevel.t4p.views.FooView:TOP_1" matches here, but a secondary id
		// "TOP-LEFT_1" does not, because the character after "TOP" is "-" rather than "_".
		topFolder.addPlaceholder("de.evmevel.t4p.views.*View:TOP_*");
		topRightFolder.addPlaceholder("de.evmevel.t4p.views.*View:TOP-RIGHT_*");
		rightFolder.addPlaceholder("de.evmevel.t4p.views.*View:RIGHT_*");
		bottomRightFolder.addPlaceholder("de.evmevel.t4p.views.*View:BOTTOM-RIGHT_*");
		bottomFolder.addPlaceholder("de.evmevel.t4p.views.*View:BOTTOM_*");
		bottomLeftFolder.addPlaceholder("de.evmevel.t4p.views.*View:BOTTOM-LEFT_*");
		leftFolder.addPlaceholder("de.evmevel.t4p.views.*View:LEFT_*");
		layout.addActionSet(T4pActivator.ACTION_SET_PVO);

		// Runs each time this layout is created. The activator's start() reads LastStarted and
		// starts each listed program marked active. startProgram skips programs already started.
		T4pActivator.getDefault().start();
    }

	/**
	 * This method creates the shortcut-menu for the
	 * actual perspective. 
	 * 
	 * @param layout
	 */
	public static void addEditorShortcuts(IPageLayout layout) {
		// Uses only the layout passed in, so it does not depend on the folders of this instance.
		layout.addActionSet("com.openedge.pdt.text.OEActionSet");
		layout.addActionSet(IPageLayout.ID_NAVIGATE_ACTION_SET);
		layout.addShowViewShortcut("org.eclipse.ui.console.ConsoleView");
		layout.addShowViewShortcut(IPageLayout.ID_PROBLEM_VIEW);
		layout.addShowViewShortcut("com.openedge.pdt.text.views.OEPreproView");
		layout.addShowViewShortcut(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut("com.openedge.pdt.text.views.OEDB");
		layout.addShowViewShortcut("com.openedge.pdt.text.explorer.OEExplorer");
		layout.addShowViewShortcut("org.eclipse.ui.views.TaskList");
		layout.addShowViewShortcut(IPageLayout.ID_BOOKMARKS);
		layout.addShowViewShortcut("com.openedge.pdt.text.views.OEWebspeedView");

		//File
		layout.addNewWizardShortcut("com.openedge.pdt.text.wizards.NewProjectWizard");
		layout.addNewWizardShortcut("com.openedge.pdt.text.wizards.NewProcedureWizard");
		layout.addNewWizardShortcut("com.openedge.pdt.text.wizards.NewIncludeWizard");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.folder");
		layout.addNewWizardShortcut("org.eclipse.ui.wizards.new.file");
        // Platform.getBundle returns null when no such bundle is installed, so the build action
        // set is added only when "com.openedge.pdt.build" is present.
        if (Platform.getBundle("com.openedge.pdt.build") != null)
            layout.addActionSet("com.openedge.pdt.build.OEActionSet");
	}
}
