/*
 * A JFace action that, when run, notifies Swing-style ActionListeners and can put itself into a
 * view's pull-down menu, tool bar and status line, as chosen by the TYPE_ bit flags. addToView
 * gives each selected manager its own contribution item and remembers it, so removeFromView must
 * see the same flags to remove the same items. As a drop-down, it rebuilds its menu from its
 * XAction children each time the menu is requested.
 */
package de.evmevel.t4p.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

public class XAction extends Action {

	/**
	 * Only the drop-down style gets a menu creator; children added to any other style are kept but
	 * never shown.
	 */
	public XAction(int type) {
		super("", type);
		if (type == AS_DROP_DOWN_MENU) {
			setMenuCreator(new MenuCreator());
		}
	}

	private Vector children = new Vector();

	public void addChild(Object child) {
		// Anything that is not an XAction is silently ignored, which lets getMenu cast every child
		// without a check.
		if (child instanceof XAction)
			children.add(child);
	}

	public void removeChild(Object child) {
		children.remove(child);
	}

	private class MenuCreator implements IMenuCreator {

		private Menu menu;

		public void dispose() {
			if (menu != null)
				menu.dispose();
		}

		public Menu getMenu(Control parent) {
			return null;
		}

		public Menu getMenu(Menu parent) {
			// Each request disposes the previous menu and builds a new one, so children added or
			// removed since then show up.
			if (menu != null)
				menu.dispose();
			menu = new Menu(parent);
			Iterator it = children.iterator();
			while (it.hasNext()) {
				add((XAction) it.next());
			}
			return menu;
		}

		private void add(Action action) {
			ActionContributionItem item = new ActionContributionItem(action);
			// Index -1 appends the item at the end of the menu, which keeps the children in the
			// order they were added.
			item.fill(menu, -1);
		}
	}

	/**
	 * Bit flags combined with OR, e.g. TYPE_PULL_DOWN | TYPE_TOOL_BAR (3) puts the action in the
	 * menu and the tool bar.
	 */
	public static final int TYPE_PULL_DOWN = 1 << 0;
	public static final int TYPE_TOOL_BAR = 1 << 1;
	public static final int TYPE_STATUS_LINE = 1 << 2;
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	private EventListenerList listenerList = new EventListenerList();

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	protected void fireActionPerformed() {
		Object[] listeners = listenerList.getListenerList();
		ActionEvent event = null;
		// Walks the pair array backwards, with the class at each even index and the listener after
		// it, so the last listener added is told first; the event is created once, and only if a
		// listener exists.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
			if (listeners[i] == ActionListener.class) {
				if (event == null)
					event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
							null);
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
	}

	public void run() {
		fireActionPerformed();
	}

	/**
	 * One item per manager, as an item shows its action in one place only; removeFromView removes
	 * exactly what addToView added.
	 */
	private Map contributionItems = new HashMap();

	public void addToView(ViewPart view) {
		IContributionManager[] managers = getContributionManagers(view);
		for (int i = 0; i < managers.length; i++) {
			ActionContributionItem contributionItem = new ActionContributionItem(this);
			contributionItems.put(managers[i], contributionItem);
			managers[i].add(contributionItem);
			managers[i].update(true);
		}
	}

	public void removeFromView(ViewPart view) {
		IContributionManager[] managers = getContributionManagers(view);
		for (int i = 0; i < managers.length; i++) {
			managers[i].remove((IContributionItem) contributionItems.remove(managers[i]));
			managers[i].update(true);
		}
	}

	private IContributionManager[] getContributionManagers(ViewPart view) {
		// Counts the set flags to size the array, then fills it in menu, tool bar, status line
		// order; type 5 yields the menu and status line managers, and type 0 yields an empty
		// array.
		boolean pullDown = (type & TYPE_PULL_DOWN) == TYPE_PULL_DOWN;
		boolean toolBar = (type & TYPE_TOOL_BAR) == TYPE_TOOL_BAR;
		boolean statusLine = (type & TYPE_STATUS_LINE) == TYPE_STATUS_LINE;
		int n = 0;
		if (pullDown)
			n++;
		if (toolBar)
			n++;
		if (statusLine)
			n++;
		IContributionManager[] managers = new IContributionManager[n];
		IActionBars bars = view.getViewSite().getActionBars();
		int i = 0;
		if (pullDown)
			managers[i++] = bars.getMenuManager();
		if (toolBar)
			managers[i++] = bars.getToolBarManager();
		if (statusLine)
			managers[i++] = bars.getStatusLineManager();
		return managers;
	}
}
