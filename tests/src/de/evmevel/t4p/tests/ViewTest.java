/*
 * Opens program views through the plug-in's stub from the test thread, inside the plug-in's
 * perspective, which is set before the class runs and replaced by the earlier perspective
 * afterwards. The tests cover several behaviours of those views: folder placement and Swing
 * children of frame views, native child windows of runtime views, resize and focus events, actions
 * in the menu, tool bar and status line, dialogs, a view that cannot be shown, and view names.
 * Widget calls go through the Workbench helpers onto the UI thread, and waitFor polls for what the
 * workbench does later. An Events list records the listener callbacks in order.
 */
package de.evmevel.t4p.tests;

import static de.evmevel.t4p.tests.Workbench.onUI;
import static de.evmevel.t4p.tests.Workbench.ui;
import static de.evmevel.t4p.tests.Workbench.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.evmevel.t4p.events.IViewListener;
import de.evmevel.t4p.events.ViewEvent;
import de.evmevel.t4p.extra.XAction;
import de.evmevel.t4p.helper.OSWindow;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.T4pModel;
import de.evmevel.t4p.stub.ViewStub;
import de.evmevel.t4p.views.RuntimeView;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Program views opened, filled, listened to and closed through PluginStub and
 * ViewStub, called from the test thread as a program calls them.
 */
public class ViewTest {

	/**
	 * Set on the UI thread before the class runs, and used by the tests and by closePerspective.
	 */
	private static IWorkbenchPage page;
	/**
	 * The perspective that was active before the class; it stays null if there was none, and then
	 * nothing is restored.
	 */
	private static IPerspectiveDescriptor before;
	private static PluginStub plugin = PluginStub.getInstance();

	@BeforeClass
	public static void openPerspective() throws Exception {
		onUI(() -> {
			// Uses the first workbench window's active page.
			page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			before = page.getPerspective();
			page.setPerspective(PlatformUI.getWorkbench().getPerspectiveRegistry()
					.findPerspectiveWithId("de.evmevel.t4p.Perspective"));
		});
	}

	@AfterClass
	public static void closePerspective() throws Exception {
		onUI(() -> {
			// Closes the plug-in's perspective without saving and without closing the page.
			page.closePerspective(page.getPerspective(), false, false);
			if (before != null)
				page.setPerspective(before);
		});
	}

	@Test
	public void pFrameViewInItsFolderWithASwingChild() throws Exception {
		ViewStub view = plugin.openPFrameView("Frame", "left");
		Events events = new Events();
		view.addViewListener(events);
		// Reopening with the folder in other case returns the same stub, and the listener's first
		// event is endResize.
		assertSame(view, plugin.openPFrameView("Frame", "LEFT"));
		assertEquals("endResize", events.get(0));
		// The folder id is stored in lower case.
		assertEquals("left", folderOf(view));

		JLabel label = new JLabel("Swing in a view");
		view.addChild(label);
		waitFor(() -> label.isShowing());
		assertTrue(SwingUtilities.getWindowAncestor(label) instanceof Frame);
		view.removeChild(label);
		waitFor(() -> label.getParent() == null);
		plugin.closeView("Frame");
		// queued after the close: runs once the view and its AWT frame are disposed
		boolean[] closed = new boolean[1];
		// Queued after the close, so it runs only after the UI thread has done the close.
		Display.getDefault().asyncExec(() -> closed[0] = true);
		waitFor(() -> closed[0] && events.contains("viewClose"));
	}

	@Test
	public void runtimeViewHoldsNativeWindowsUntilClosedByHand() throws Exception {
		ViewStub view = plugin.openRuntimeView("Run", "bottom");
		Events events = new Events();
		view.addViewListener(events);
		assertEquals("bottom", folderOf(view));
		int hwnd = view.getViewHwnd();
		RuntimeView part = (RuntimeView) view.getViewPart();
		// from this thread, as a program calls it
		assertTrue(part.setEmbeddedWindow(0x7001));
		waitFor(() -> OS.GetParent(0x7001) == hwnd);
		// The added window follows the embedded one in the child order, until moveOnTop makes it
		// the first child.
		part.addWindow(0x7002);
		assertEquals(0x7001, OS.GetWindow(hwnd, OS.GW_CHILD));
		assertEquals(0x7002, OS.GetWindow(0x7001, OS.GW_HWNDNEXT));
		OSWindow.moveOnTop(0x7002);
		assertEquals(0x7002, OS.GetWindow(hwnd, OS.GW_CHILD));

		// Hiding the view by hand closes it: the listener hears viewClose, the view has no child
		// windows left, the styles read 0, and the model drops the entry keyed as upper-case
		// folder, underscore and name.
		onUI(() -> page.hideView(part));
		assertTrue(events.contains("viewClose"));
		assertEquals(0, OS.GetWindow(hwnd, OS.GW_CHILD));
		assertEquals(0, OS.GetWindowLong(0x7001, OS.GWL_STYLE));
		assertEquals(0, OS.GetWindowLong(0x7002, OS.GWL_STYLE));
		assertNull(T4pModel.getInstance().getView(ViewStub.VIEW_RUNTIME, "BOTTOM_Run"));
	}

	@Test
	public void resizeEntryAndLeaveReachTheListener() throws Exception {
		ViewStub one = plugin.openRuntimeView("One", "right");
		ViewStub two = plugin.openRuntimeView("Two", "top");
		Events events = new Events();
		one.addViewListener(events);
		try {
			Shell shell = one.getViewPart().getSite().getWorkbenchWindow().getShell();
			Point size = ui(() -> shell.getSize());
			// Shrinking the shell must give startResize and then endResize, as the first two
			// events.
			onUI(() -> shell.setSize(size.x - 100, size.y - 50));
			waitFor(() -> events.contains("endResize"));
			assertEquals(Arrays.asList("startResize", "endResize"), events.subList(0, 2));
			onUI(() -> shell.setSize(size));
			events.clear();
			// the plug-in listens to parts once its perspective is active
			waitFor(() -> {
				one.requestFocus();
				two.requestFocus();
				return events.contains("viewLeave");
			});
			assertTrue(events.indexOf("viewEntry") < events.indexOf("viewLeave"));
		} finally {
			plugin.closeView("One");
			plugin.closeView("Two");
		}
	}

	@Test
	public void xActionInMenuToolBarAndStatusLine() throws Exception {
		ViewStub view = plugin.openPFrameView("Acts", "right");
		try {
			XAction action = new XAction(IAction.AS_DROP_DOWN_MENU);
			action.setText("Drop");
			action.setType(XAction.TYPE_PULL_DOWN | XAction.TYPE_TOOL_BAR | XAction.TYPE_STATUS_LINE);
			XAction child = new XAction(IAction.AS_PUSH_BUTTON);
			child.setText("Child");
			action.addChild(child);
			List<String> heard = new Vector<String>();
			action.addActionListener(e -> heard.add("Drop"));
			child.addActionListener(e -> heard.add("Child"));
			view.addChild(action);
			view.toTop();
			IActionBars bars = view.getViewPart().getViewSite().getActionBars();
			IContributionManager[] managers = { bars.getMenuManager(), bars.getToolBarManager(),
					bars.getStatusLineManager() };
			waitFor(() -> holds(managers, action) == 3);

			ToolItem[] tool = new ToolItem[1];
			// Looks for the tool item whose data is this action's contribution item; the bar's
			// control may still be null, and then the search is retried.
			waitFor(() -> ui(() -> {
				ToolBar bar = ((ToolBarManager) bars.getToolBarManager()).getControl();
				for (ToolItem item : bar == null ? new ToolItem[0] : bar.getItems())
					if (item.getData() instanceof ActionContributionItem
							&& ((ActionContributionItem) item.getData()).getAction() == action)
						tool[0] = item;
				return tool[0] != null;
			}));
			onUI(() -> {
				// Selecting the tool item fires the action's listener, and its drop-down menu has
				// one item for its one child.
				tool[0].notifyListeners(SWT.Selection, new Event());
				Menu parent = new Menu(view.getShell());
				Menu menu = action.getMenuCreator().getMenu(parent);
				assertEquals(1, menu.getItemCount());
				assertEquals("Child", menu.getItem(0).getText());
				menu.getItem(0).notifyListeners(SWT.Selection, new Event());
				// Disposing the parent menu also disposes the drop-down menu built on it.
				parent.dispose();
			});
			assertEquals(Arrays.asList("Drop", "Child"), heard);

			view.removeChild(action);
			// Removing the child takes the action out of all three managers.
			waitFor(() -> holds(managers, action) == 0);
		} finally {
			plugin.closeView("Acts");
		}
	}

	@Test
	public void viewDialogAnsweredOnTheProgramThread() {
		ViewStub view = plugin.openRuntimeView("Ask", "top-right");
		try {
			DialogTest.press("Ask", "Two");
			// showMessage returns the index of the pressed button among the comma-separated
			// labels, so "Two" gives 1.
			assertEquals(1, view.showMessage("Ask", null, "Which one?", MessageDialog.QUESTION, "One,Two", 0));
		} finally {
			plugin.closeView("Ask");
		}
	}

	/**
	 * A view named with ":" cannot be shown, so the open throws; the timeout makes a hang fail the
	 * test.
	 */
	@Test(expected = RuntimeException.class, timeout = 20000)
	public void viewThatCannotBeShownFailsTheCall() {
		plugin.openPFrameView("Orders: open", "left");
	}

	@Test
	public void viewNamesAndCloseView() throws Exception {
		plugin.openPFrameView("NameA", "top-left");
		plugin.openRuntimeView("NameB", "bottom-right");
		// getViewNames returns the names joined by commas.
		assertTrue(Arrays.asList(plugin.getViewNames().split(",")).containsAll(Arrays.asList("NameA", "NameB")));
		plugin.closeView("NameA");
		plugin.closeView("NameB");
		// The names go away after the close, so the test polls for it.
		waitFor(() -> !plugin.getViewNames().contains("Name"));
		assertNull(T4pModel.getInstance().getView(ViewStub.VIEW_PFRAME, "TOP-LEFT_NameA"));
	}

	/** Counts the managers that hold the action. */
	private static int holds(IContributionManager[] managers, IAction action) {
		// Counts each contribution item that wraps the action, so an action held by all three
		// managers gives 3.
		int n = 0;
		for (IContributionManager manager : managers)
			for (IContributionItem item : manager.getItems())
				if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction() == action)
					n++;
		return n;
	}

	/** The id of the folder that shows the view. */
	private static String folderOf(ViewStub view) throws Exception {
		// Follows the part's shared reference up to the container that holds it, and returns that
		// container's element id.
		return ui(() -> view.getViewPart().getSite().getService(MPart.class).getCurSharedRef().getParent()
				.getElementId());
	}

	/** The names of the events that reached it, in order. */
	private static class Events extends Vector<String> implements IViewListener {
		/**
		 * Each callback appends its own name, so tests can check both which events arrived and
		 * their order.
		 */
		public void startResize(ViewEvent event) { add("startResize"); }
		public void endResize(ViewEvent event) { add("endResize"); }
		public void mouseDown(ViewEvent event) { add("mouseDown"); }
		public void viewClose(ViewEvent event) { add("viewClose"); }
		public void viewEntry(ViewEvent event) { add("viewEntry"); }
		public void viewLeave(ViewEvent event) { add("viewLeave"); }
	}

}
