/*
 * Wraps one workbench view, of the runtime kind or the PFrame kind, identified by view id plus
 * secondary id and registered in T4pModel. The static factories reuse a registered stub or
 * construct one. The constructor asks the UI thread to create the view and reads the part, or the
 * exception, back through a SyncHandel. A ResizeListener on the view's frame combines control
 * events with display-wide mouse filters to report start and end of resizes, mouse clicks and
 * location changes to IViewListener and PropertyChangeListener objects. Disposing the frame fires
 * viewClose and removes the stub from T4pModel.
 */
package de.evmevel.t4p.stub;

import de.evmevel.t4p.events.IViewListener;
import de.evmevel.t4p.events.ViewEvent;
import de.evmevel.t4p.extra.XAction;
import de.evmevel.t4p.helper.OSWindow;
import de.evmevel.t4p.helper.PluginHelper;
import de.evmevel.t4p.helper.SyncHandel;
import de.evmevel.t4p.helper.ViewHelper;
import de.evmevel.t4p.views.IT4pView;
import de.evmevel.t4p.views.PFrameView;
import de.evmevel.t4p.views.RuntimeView;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class ViewStub {
	/**
	 * View ids passed to IWorkbenchPage.showView; the id also decides whether addChild forwards
	 * children to a PFrameView.
	 */
	public static final String VIEW_RUNTIME = "de.evmevel.t4p.views.RuntimeView";
	public static final String VIEW_PFRAME = "de.evmevel.t4p.views.PFrameView";

	public static ViewStub createRuntimeView(String position, String name) {
		return createViewStub(VIEW_RUNTIME, position, name);
	}

	public static ViewStub createPFrameView(String position, String name) {
		return createViewStub(VIEW_PFRAME, position, name);
	}

	/**
	 * The position is upper-cased before building the secondary id, so "left" and "LEFT" give
	 * ViewHelper the same input. A stub already registered under that id is reused and gets
	 * fireEndResize so its listeners re-read the size; otherwise a new stub is built and
	 * registered. In both cases the view's menu, status line and tool bar are emptied later on the
	 * UI thread.
	 */
	private static ViewStub createViewStub(String viewId, String position,
			String name) {
		position = position.toUpperCase();
		String secondaryId = ViewHelper.getSecondaryID(position, name);
		T4pModel t4pModel = T4pModel.getInstance();
		ViewStub view = t4pModel.getView(viewId, secondaryId);
		if (view == null) {
			view = new ViewStub(viewId, secondaryId);
			t4pModel.addView(view);
		} else {
			view.fireEndResize();
		}
		final ViewStub fview = view;
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				IViewPart viewPart = fview.getViewPart();

				IActionBars bars = viewPart.getViewSite().getActionBars();

				IContributionManager manager = bars.getMenuManager();
				// getItems returns an array, so removing items inside the loop does not disturb
				// the iteration.
				IContributionItem[] oldItems = manager.getItems();
				for (int i = 0; i < oldItems.length; i++) {
					manager.remove(oldItems[i]);
					manager.update(true);
				}

				manager = bars.getStatusLineManager();
				oldItems = manager.getItems();
				for (int i = 0; i < oldItems.length; i++) {
					manager.remove(oldItems[i]);
					manager.update(true);
				}

				manager = bars.getToolBarManager();
				oldItems = manager.getItems();
				for (int i = 0; i < oldItems.length; i++) {
					manager.remove(oldItems[i]);
					manager.update(true);
				}
			}
		});

		return view;
	}

	private String viewID;
	private String secondaryID;
	/**
	 * Set once in the constructor from the part showView returned; all getters cast it to the
	 * view's own types.
	 */
	private IViewPart viewPart;

	/**
	 * Runs showView on the UI thread, moves the part into its position folder, and hooks resize
	 * and dispose listeners on the view's frame. Afterwards the caller's thread reads the part
	 * back from syncHandel.
	 */
	private ViewStub(final String viewID, final String secondaryID) {
		this.viewID = viewID;
		this.secondaryID = secondaryID;

		final IWorkbenchPage page = PluginHelper.getWorkbenchWindow()
				.getActivePage();
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					// VIEW_CREATE creates the view without activating it. The part is handed back
					// through syncHandel, or what showView threw, e.g. for a name with a colon.
					IViewPart viewPart = page.showView(viewID, secondaryID,
							IWorkbenchPage.VIEW_CREATE);
					ViewHelper.moveToPositionFolder(viewPart);
					IT4pView view = (IT4pView) viewPart;
					final Composite viewFrame = view.getFrame();
					final ResizeListener viewListener = new ResizeListener(
							viewFrame);
					// Hier wird ein DisposeListener benötigt um auf das
					// Schliseen von Views von Hand zu reagieren um die von
					// stub erzeugten controlListener und Dialoge zu schliesen.
					viewFrame.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							// Cleans up in order: stops resize tracking, closes the OS windows
							// under the frame's handle, then notifies listeners and unregisters
							// the stub.
							viewFrame.removeControlListener(viewListener);
							OSWindow.closeAllWindows((int) (viewFrame.handle & 0x7FFFFFFF));
							fireViewClose();
						}
					});
					viewFrame.addControlListener(viewListener);
					syncHandel.setValue(viewPart);
				} catch (Exception ex) {
					ex.printStackTrace();
					syncHandel.setValue(ex);
				}
			}
		});
		// If the runnable stored an exception, it is rethrown wrapped, with the secondary id in
		// the message.
		Object value = syncHandel.getValue();
		if (value instanceof Exception)
			throw new RuntimeException("Can't show the view " + secondaryID, (Exception) value);
		this.viewPart = (IViewPart) value;

		if (viewID.equals(VIEW_RUNTIME)) {
			// Only runtime views apply their own current part name again through setViewTitle,
			// which reactivates the previously active view afterwards.
			setViewTitle(getViewTitle());
		}

		// Records the starting size as the baseline that later resize and mouse-up checks compare
		// against.
		width = getWidth();
		height = getHeight();
		fireEndResize();
	}

	/**
	 * Shows the view again by id and activates it, which also restores a view that has since been
	 * closed; failures are only printed.
	 */
	public void toTop() {
		final IWorkbenchPage page = PluginHelper.getWorkbenchWindow()
				.getActivePage();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				try {
					page.showView(viewID, secondaryID,
							IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public void requestFocus() {
		final IWorkbenchPage page = PluginHelper.getWorkbenchWindow()
				.getActivePage();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				page.activate(viewPart);
			}
		});
	}

	/**
	 * The RuntimeView sets its handle later, so this loop keeps polling with a minimal sleep until
	 * a positive value appears. It returns 0 only when interrupted. The cast means only runtime
	 * views can be asked.
	 */
	public int getViewHwnd() {
		try {
			// die hwnd wird vom viewPart asynchron gesetzt, wir muessen
			// also warten bis die hwnd da ist
			while (true) {
				int hwnd = ((RuntimeView) viewPart).getViewHwnd();
				if (hwnd > 0) {
					return hwnd;
				}
				Thread.sleep(0, 10);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	public String getViewTitle() {
		return ((ViewPart) viewPart).getPartName();
	}

	/**
	 * Setting the title briefly activates this view. The runnable then shows the view that was
	 * active before again, or keeps this one active when an editor or nothing was active. A null
	 * title does nothing.
	 */
	public void setViewTitle(final String title) {
		final IWorkbenchPage page = PluginHelper.getWorkbenchWindow()
				.getActivePage();
		if (title != null) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						IWorkbenchPart activePart = page.getActivePart();
						IViewPart activeView = null;
						if (activePart instanceof IViewPart) {
							activeView = (IViewPart) activePart;
						}
						page.activate(viewPart);
						((IT4pView) viewPart).setViewTitle(title);

						if (activeView == null) {
							activeView = viewPart;
						}
						IViewSite viewSite = activeView.getViewSite();
						String viewID = viewSite.getId();
						String secondaryID = viewSite.getSecondaryId();
						try {
							page.showView(viewID, secondaryID,
									IWorkbenchPage.VIEW_ACTIVATE);
						} catch (PartInitException e) {
							e.printStackTrace();
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}

	public Point getLocation() {
		return ((IT4pView) viewPart).getLocation();
	}

	/**
	 * Last location sent to property listeners; it is null until the first move, so the first
	 * location event has null as its old value.
	 */
	private Point location;

	public int getX() {
		return ((IT4pView) viewPart).getX();
	}

	public int getY() {
		return ((IT4pView) viewPart).getY();
	}

	/**
	 * Last known size, compared with the current size to decide whether a resize really changed
	 * anything.
	 */
	private int width;
	private int height;

	public int getWidth() {
		return ((IT4pView) viewPart).getWidth();
	}

	public int getHeight() {
		return ((IT4pView) viewPart).getHeight();
	}

	/**
	 * An XAction is added to the view on the UI thread. For PFrame views every child, including an
	 * XAction, is also handed to the PFrameView directly on the caller's thread.
	 */
	public void addChild(Object child) {
		if (child instanceof XAction) {
			final XAction action = (XAction) child;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					action.addToView((ViewPart) viewPart);
				}
			});
		}

		if (VIEW_PFRAME.equals(viewID)) {
			PFrameView fv = (PFrameView) viewPart;
			fv.addChild(child);
		}
	}

	public void removeChild(Object child) {
		if (child instanceof XAction) {
			final XAction action = (XAction) child;
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					action.removeFromView((ViewPart) viewPart);
				}
			});
		}
		if (VIEW_PFRAME.equals(viewID)) {
			PFrameView fv = (PFrameView) viewPart;
			fv.removeChild(child);
		}
	}

	public Shell getShell() {
		return viewPart.getSite().getShell();
	}

	public IViewPart getViewPart() {
		return viewPart;
	}

	/**
	 * Button labels come as one comma-separated string. For example, "Yes,No,Cancel" gives three
	 * buttons, and pressing No returns 1. The dialog is built on the calling thread, opened on the
	 * UI thread, and the button index is read back through syncHandel.
	 */
	public int showMessage(final String title, final Image titleImage,
			final String message, final int imageType,
			final String buttonLabels, final int defaultButtonIndex) {
		final String[] buttonsArray = buttonLabels.split("\\,");
		final MessageDialog dialog = new MessageDialog(getShell(), title,
				titleImage, message, imageType, buttonsArray,
				defaultButtonIndex);
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				syncHandel.setValue(new Integer(dialog.open()));
			}
		});
		return ((Integer) syncHandel.getValue()).intValue();
	}

	/**
	 * The Boolean from openConfirm is autoboxed into syncHandel and unboxed for the caller.
	 */
	public boolean showConfirm(final String title, final String message) {
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				syncHandel.setValue(MessageDialog.openConfirm(getShell(),
						title, message));
			}
		});
		return ((Boolean) syncHandel.getValue()).booleanValue();
	}

	public boolean showQuestion(final String title, final String message) {
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				syncHandel.setValue(MessageDialog.openQuestion(getShell(),
						title, message));
			}
		});
		return ((Boolean) syncHandel.getValue()).booleanValue();
	}

	/**
	 * Error, information and warning dialogs are only queued, so these methods return before the
	 * user closes the dialog.
	 */
	public void showError(final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(getShell(), title, message);
			}
		});
	}

	public void showInformation(final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(getShell(), title, message);
			}
		});
	}

	public void showWarning(final String title, final String message) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openWarning(getShell(), title, message);
			}
		});
	}

	private static final String PROPERTY_LOCATION = "location";
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
			this);

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Stores pairs of listener class and listener. The fire methods below walk them from the end,
	 * so listeners added last are notified first.
	 */
	private EventListenerList listenerList = new EventListenerList();

	public void addViewListener(IViewListener listener) {
		listenerList.add(IViewListener.class, listener);
	}

	public void removeViewListener(IViewListener listener) {
		listenerList.remove(IViewListener.class, listener);
	}

	/**
	 * Steps back two entries at a time, checking the class slot and calling the listener slot
	 * after it. One ViewEvent is built lazily and shared by all listeners; with no listeners none
	 * is created.
	 */
	protected void fireStartResize() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).startResize(event);
			}
		}
	}

	protected void fireEndResize() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).endResize(event);
			}
		}
	}

	/**
	 * Unregisters the stub after notifying, so a later createRuntimeView or createPFrameView with
	 * the same position and name builds a new stub.
	 */
	protected void fireViewClose() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).viewClose(event);
			}
		}
		T4pModel.getInstance().removeView(this);
	}

	protected void fireMouseDown() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).mouseDown(event);
			}
		}
	}

	protected void fireViewEntry() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).viewEntry(event);
			}
		}
	}

	protected void fireViewLeave() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).viewLeave(event);
			}
		}
	}

	/**
	 * Follows sash drags. A left mouse press on a Sash sets leftMouseDown and startResize; the
	 * first resize during the drag fires startResize once. Releasing on a Sash fires endResize
	 * only if the size differs from the size recorded at the press. Resizes without a drag fire
	 * start and end together when the size changed. A left-button release on the frame itself
	 * fires mouseDown.
	 */
	private class ResizeListener implements ControlListener {
		private Composite viewFrame;
		private boolean leftMouseDown;
		private boolean startResize;

		public ResizeListener(final Composite viewFrame) {
			this.viewFrame = viewFrame;
			final Display display = viewFrame.getDisplay();
			// Display filters see every mouse event on the display, not only this view's. They
			// are removed when the frame is disposed; until then each one checks isDisposed.
			final Listener mouseDownFilter = new Listener() {
				public void handleEvent(Event event) {
					if (!viewFrame.isDisposed()) {
						// Records the size at every mouse press anywhere on the display, not just
						// on this view. The release check therefore compares against the size at
						// press time.
						ViewStub.this.width = ViewStub.this.getWidth();
						ViewStub.this.height = ViewStub.this.getHeight();
						if (event.button == 1
								&& Sash.class == event.widget.getClass()) {
							leftMouseDown = true;
							startResize = true;
						}
					}
				}
			};
			display.addFilter(SWT.MouseDown, mouseDownFilter);
			final Listener mouseUpFilter = new Listener() {
				public void handleEvent(Event event) {
					if (!viewFrame.isDisposed()) {
						if (event.button == 1) {
							if (Sash.class == event.widget.getClass()) {
								if (leftMouseDown) {
									leftMouseDown = false;
									int oldWidth = ViewStub.this.width;
									int oldHeight = ViewStub.this.height;
									ViewStub.this.width = ViewStub.this
											.getWidth();
									ViewStub.this.height = ViewStub.this
											.getHeight();
									if (oldWidth != ViewStub.this.width
											|| oldHeight != ViewStub.this.height) {
										// Clears startResize here too, so a drag that ends without
										// any resize events leaves no pending start for later.
										startResize = false;
										fireEndResize();
									}
								}
							} else if (viewFrame == event.widget) {
								fireMouseDown();
							}
						}
					}
				}
			};
			display.addFilter(SWT.MouseUp, mouseUpFilter);
			viewFrame.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					display.removeFilter(SWT.MouseDown, mouseDownFilter);
					display.removeFilter(SWT.MouseUp, mouseUpFilter);
				}
			});
		}

		/**
		 * PropertyChangeSupport skips the event when the old and new points are equal and not
		 * null, so moves that keep the location fire nothing.
		 */
		public void controlMoved(ControlEvent e) {
			if (!viewFrame.isDisposed()) {
				Point oldLocation = location;
				location = getLocation();
				propertyChangeSupport.firePropertyChange(PROPERTY_LOCATION,
						oldLocation, location);
			}
		}

		public void controlResized(ControlEvent e) {
			if (!viewFrame.isDisposed()) {
				if (leftMouseDown) {
					if (startResize) {
						startResize = false;
						fireStartResize();
					}
				} else {
					int oldWidth = width;
					int oldHeight = height;
					width = getWidth();
					height = getHeight();
					// Example: a window resize from 400x300 to 500x300 fires startResize and then
					// endResize; a resize event that keeps 400x300 fires neither.
					if (oldWidth != width || oldHeight != height) {
						fireStartResize();
						fireEndResize();
					}
				}
			}
		}
	}
}
