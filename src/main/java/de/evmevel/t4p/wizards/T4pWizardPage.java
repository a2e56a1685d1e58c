/*
 * A single wizard page hosting an empty composite whose size and mouse activity are reported to
 * IViewListener listeners. createControl builds the composite and attaches a ResizeListener. It
 * also reports to the parent wizard, which announces the start for page 1 and the page's creation
 * for later pages. Title, description and completeness setters post their work to the display
 * thread, so other threads may call them. ResizeListener uses display-wide mouse filters to tell a
 * sash drag apart from other resizes. It fires startResize and endResize once per drag, or both
 * back to back for a resize outside a drag.
 */
package de.evmevel.t4p.wizards;

import de.evmevel.t4p.events.IViewListener;
import de.evmevel.t4p.events.ViewEvent;
import de.evmevel.t4p.stub.T4pModel;

import javax.swing.event.EventListenerList;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;

public class T4pWizardPage extends WizardPage {

	private T4pWizard parentWizard;

	private Composite container;

	/**
	 * Marks the end of the wizard; T4pWizard.getNextPage creates no page after it and canFinish
	 * stops at it.
	 */
	private boolean lastPage;

	private int pageNo;

	/**
	 * Last known composite height, kept up to date by ResizeListener and compared with new sizes
	 * to detect change.
	 */
	private int height;

	private int width;

	/**
	 * Constructor for T4pWizardPage.
	 */
	public T4pWizardPage(int pageNo, T4pWizard parentWizard) {
		// The inherited setters are used directly because the overrides below defer the work to
		// the display thread. The page starts incomplete.
		super("wizardPage" + pageNo);
		super.setTitle("");
		super.setDescription("");
		this.pageNo = pageNo;
		this.parentWizard = parentWizard;
		super.setPageComplete(false);
	}

	public static T4pWizardPage getWizardPage(String wizardName, int pageNo) {
		return T4pModel.getInstance().getWizard(wizardName).getWizardPage(pageNo);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		setControl(container);

		// The size is read right after the composite is created, before the wizard lays it out,
		// and it becomes the baseline ResizeListener compares against.
		Point size = container.getSize();
		width = size.x;
		height = size.y;

		new ResizeListener(container);

		// Only page 1 announces the wizard start; each later page reports its own number instead.
		if (pageNo > 1) {
			parentWizard.fireWizardPageCreated(pageNo);
		} else {
			parentWizard.fireWizardStarted();
		}
	}

	public boolean isLastPage() {
		return lastPage;
	}

	public void setLastPage(boolean lastPage) {
		this.lastPage = lastPage;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageHwnd() {
		// Keeps the low 31 bits of the composite's handle, so the returned int is never negative.
		return (int) (container.handle & 0x7FFFFFFF);
	}

	public void setTitle(final String title) {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				T4pWizardPage.super.setTitle(title);
			};
		});
	}

	public void setDescription(final String description) {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				T4pWizardPage.super.setDescription(description);
			};
		});
	}

	public void setPageComplete(final boolean complete) {
		// Deferred, so a caller on another thread sees the old completeness until the runnable
		// runs; showNextPage and canFinish read it then.
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				T4pWizardPage.super.setPageComplete(complete);
			};
		});
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Tells a sash drag apart from other resizes. While the left button is held on a Sash, the
	 * first resize fires startResize only, and release fires endResize if the size changed.
	 * Example: press at 400x300, drag, release at 450x300 gives one startResize and then one
	 * endResize. A resize outside a drag fires both together.
	 */
	private class ResizeListener implements ControlListener {

		private Composite composite;

		private Point compSize;

		private boolean leftMouseDown;

		private boolean startResize;

		public ResizeListener(final Composite composite) {
			this.composite = composite;

			final Display display = composite.getDisplay();

			// Display filters see every mouse-down in the application, so any click refreshes the
			// stored size. They are removed when the composite is disposed.
			final Listener mouseDownFilter = new Listener() {

				public void handleEvent(Event event) {
					if (!composite.isDisposed()) {
						compSize = composite.getSize();
						width = compSize.x;
						height = compSize.y;

						// Only an exact Sash class counts; subclasses of Sash do not start a drag.
						if (event.button == 1 && Sash.class == event.widget.getClass()) {
							leftMouseDown = true;
							startResize = true;
						}
					}
				}
			};
			// Display filters see every mouse event in the application, not only those on this
			// page.
			display.addFilter(SWT.MouseDown, mouseDownFilter);

			final Listener mouseUpFilter = new Listener() {

				public void handleEvent(Event event) {
					if (!composite.isDisposed()) {
						if (event.button == 1) {
							if (Sash.class == event.widget.getClass()) {
								if (leftMouseDown) {
									leftMouseDown = false;
									int oldWidth = width;
									int oldHeight = height;

									compSize = composite.getSize();
									width = compSize.x;
									height = compSize.y;

									if (oldWidth != width || oldHeight != height) {
										startResize = false;
										fireEndResize();
									}
								}
							} else if (composite == event.widget) {
								fireMouseDown();
							}
						}
					}
				}
			};
			display.addFilter(SWT.MouseUp, mouseUpFilter);

			// Without removing the filters, they would keep running for the rest of the display's
			// life after the page closes.
			composite.addDisposeListener(new DisposeListener() {

				public void widgetDisposed(DisposeEvent e) {
					display.removeFilter(SWT.MouseDown, mouseDownFilter);
					display.removeFilter(SWT.MouseUp, mouseUpFilter);
				}
			});

			composite.addControlListener(this);
		}

		public void controlMoved(ControlEvent e) {
		}

		public void controlResized(ControlEvent e) {
			if (!composite.isDisposed()) {
				if (leftMouseDown) {
					// During a drag, only the first resize event fires startResize; endResize
					// waits for the mouse-up on the sash.
					if (startResize) {
						startResize = false;
						fireStartResize();
					}
				} else {
					int oldWidth = width;
					int oldHeight = height;

					compSize = composite.getSize();
					width = compSize.x;
					height = compSize.y;

					// The events fire only when the size really changed, so repeated resize events
					// with the same size are silent.
					if (oldWidth != width || oldHeight != height) {
						fireStartResize();
						fireEndResize();
					}
				}
			}
		}
	}

	/**
	 * Declared after the inner class, but initialized during construction like every instance
	 * field, before any listener can be added.
	 */
	private EventListenerList listenerList = new EventListenerList();

	public void addViewListener(IViewListener listener) {
		listenerList.add(IViewListener.class, listener);
	}

	public void removeViewListener(IViewListener listener) {
		listenerList.remove(IViewListener.class, listener);
	}

	protected void fireMouseDown() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).mouseDown(event);
			}
		}
	}

	protected void fireStartResize() {
		Object[] listeners = listenerList.getListenerList();
		ViewEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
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
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IViewListener.class) {
				if (event == null) {
					event = new ViewEvent(this);
				}
				((IViewListener) listeners[i + 1]).endResize(event);
			}
		}
	}

}
