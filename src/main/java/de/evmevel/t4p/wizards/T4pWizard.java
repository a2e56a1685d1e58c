/*
 * Eclipse "new" wizard whose pages are created one at a time as the user moves forward and are
 * driven from outside through listeners and the model registry. Constructing it with names, or
 * receiving initialization data, registers it in T4pModel so that getWizard(name) can find it.
 * getNextPage adds a T4pWizardPage numbered one higher until a page is marked last. canFinish
 * walks the pages in order to decide whether Finish is enabled. Calls such as setDialogBounds,
 * showNextPage and setWindowTitle post their work to the display thread. Finish, cancel, dispose
 * and page creation are reported to IWizardListener listeners, and the start is reported to
 * PluginStub.
 */
package de.evmevel.t4p.wizards;

import de.evmevel.t4p.events.IWizardListener;
import de.evmevel.t4p.events.WizardEvent;
import de.evmevel.t4p.helper.SyncHandel;
import de.evmevel.t4p.stub.PluginStub;
import de.evmevel.t4p.stub.T4pModel;

import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * This is a workbench wizard for t4p application wizards. Pages are created
 * on demand when the next page is requested.
 */
public class T4pWizard extends Wizard implements INewWizard, IExecutableExtension {

	private ISelection selection;

	/**
	 * Counts the pages added through addPage; getPageCount returns this count.
	 */
	private int pagesCount = 0;

	/**
	 * Pages in the order they were added, so index pageNo - 1 holds page pageNo.
	 */
	private Vector t4pPages = new Vector();

	private String wizardName;

	private String progName;

	/**
	 * Lets Finish be enabled when no page is marked last; see canFinish.
	 */
	private boolean finishOverride = false;

	private EventListenerList listenerList = new EventListenerList();

	/**
	 * The container cast in setContainer; the navigation and sizing methods use it.
	 */
	private WizardDialog dialog;

	/**
	 * Constructor for T4pWizard.
	 */
	public T4pWizard() {
		super();
	}

	public T4pWizard(String wizardName, String progName) {
		this();
		this.wizardName = wizardName;
		this.progName = progName;
		// Registers the wizard so that getWizard and T4pWizardPage.getWizardPage can look it up by
		// name.
		T4pModel.getInstance().addWizard(this);
	}

	public String getWizardName() {
		return wizardName;
	}

	public void addWizardListener(IWizardListener listener) {
		listenerList.add(IWizardListener.class, listener);
	}

	public void removeWizardListener(IWizardListener listener) {
		listenerList.remove(IWizardListener.class, listener);
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#dispose()
	 */
	public void dispose() {
		// The wizard is removed from the registry first and super.dispose() runs next; listeners
		// hear of the disposal last.
		T4pModel.getInstance().removeWizard(this);
		super.dispose();
		fireWizardDisposed();
	}

	/**
	 * Stores the selection the wizard was started with.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	public void setContainer(IWizardContainer wizardContainer) {
		super.setContainer(wizardContainer);
		// Previous and Next stay visible even while only the first page exists, since later pages
		// are added on demand.
		setForcePreviousAndNextButtons(true);
		dialog = (WizardDialog) wizardContainer;
	}

	/**
	 * Both names are taken from the extension's name attribute, and the wizard is then registered
	 * with the model.
	 */
	public void setInitializationData(IConfigurationElement ele, String propertyName, Object data) {
		wizardName = ele.getAttribute("name");
		progName = ele.getAttribute("name");
		T4pModel.getInstance().addWizard(this);
	}

	public void addPages() {
		// Only page 1 exists at first; getNextPage creates the rest.
		addPage(new T4pWizardPage(1, this));
	}

	protected void fireWizardStarted() {
		// Called by page 1 when its control is created; it goes to PluginStub, not to the
		// listeners.
		PluginStub.getInstance().wizardStarted(wizardName, progName);
	}

	/**
	 * @return false if sizing or placing the dialog failed
	 */
	public boolean setDialogBounds(final int x, final int y, final int width, final int height) {
		// The runnable stores TRUE in syncHandel on success, or FALSE if any step throws, and the
		// method returns the value read back from it.
		final SyncHandel syncHandel = new SyncHandel();

		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				try {
					int newX = x;
					int newY = y;

					dialog.setPageSize(width, height);

					// A negative coordinate means the dialog is centered on the current shell
					// along that axis. Example: x = -1, shell x = 100, shell width 800, requested
					// width 600 gives newX = 100 + (800 - 600) / 2 = 200.
					if (x < 0 || y < 0) {
						Rectangle shellBounds = getShell().getBounds();
						if (x < 0) {
							newX = shellBounds.x + (shellBounds.width - width) / 2;
						}
						if (y < 0) {
							newY = shellBounds.y + (shellBounds.height - height) / 2;
						}
					}

					getShell().setBounds(newX, newY, width, height);

					// The page size was set first, so updateSize fits the dialog around it.
					dialog.updateSize();

					syncHandel.setValue(Boolean.TRUE);
				} catch (Exception e) {
					syncHandel.setValue(Boolean.FALSE);
				}
			}
		});
		return ((Boolean) syncHandel.getValue()).booleanValue();
	}

	public void showNextPage() {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				IWizardPage page = dialog.getCurrentPage();

				// The wizard only advances from a complete page. getNextPage may create the next
				// page here.
				if (page != null && page.isPageComplete()) {
					page = getNextPage(page);

					if (page != null) {
						dialog.showPage(page);
					}
				}
			}
		});
	}

	public void showPreviousPage() {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				IWizardPage page = dialog.getCurrentPage();

				if (page != null) {
					page = getPreviousPage(page);

					if (page != null) {
						dialog.showPage(page);
					}
				}
			}
		});
	}

	/**
	 * Every page is also recorded in t4pPages and counted, so the page-number lookup and canFinish
	 * see it.
	 */
	public void addPage(IWizardPage page) {
		super.addPage(page);
		t4pPages.add(page);
		pagesCount++;
	}

	public int getPageCount() {
		return pagesCount;
	}

	public T4pWizardPage getWizardPage(int pageNo) {
		// pageNo is 1-based.
		return (T4pWizardPage) t4pPages.get(pageNo - 1);
	}

	public IWizardPage getNextPage(IWizardPage page) {
		T4pWizardPage currentPage = (T4pWizardPage) page;
		// super.getNextPage returns the page after this one in the wizard's list, or null if it
		// has not been created yet.
		T4pWizardPage nextPage = (T4pWizardPage) super.getNextPage(page);
		// A page marked last never has a successor. Otherwise, the missing page pageNo + 1 is
		// created and added.
		if (!currentPage.isLastPage()) {
			if (nextPage == null) {
				nextPage = new T4pWizardPage(currentPage.getPageNo() + 1, this);
				addPage(nextPage);
			}
			return nextPage;
		}
		return null;
	}

	public void setWindowTitle(final String title) {
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				// Runs on the display thread, so other threads may call it; it returns before the
				// title is applied.
				T4pWizard.super.setWindowTitle(title);
			};
		});
	}

	public void setFinishOverride(boolean finishOverride) {
		this.finishOverride = finishOverride;
		// The buttons are refreshed at once so that the new canFinish result shows.
		getContainer().updateButtons();
	}

	public boolean getFinishOverride() {
		return finishOverride;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#canFinish()
	 */
	public boolean canFinish() {
		// Pages are checked in order. The first incomplete page disables Finish, and a complete
		// page marked last enables it. Example: [complete, incomplete and last] gives false;
		// [complete and last, incomplete] gives true. With no page marked last and all pages
		// complete, the override decides.
		for (int i = 0; i < t4pPages.size(); i++) {
			T4pWizardPage page = (T4pWizardPage) t4pPages.get(i);
			if (!page.isPageComplete()) {
				return false;
			} else if (page.isLastPage()) {
				return true;
			}
		}
		return finishOverride;
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. It
	 * notifies the registered listeners.
	 */
	public boolean performFinish() {
		fireWizardFinished();
		return true;
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#performCancel()
	 */
	public boolean performCancel() {
		fireWizardCanceled();
		return true;
	}

	public static T4pWizard getWizard(String name) {
		return T4pModel.getInstance().getWizard(name);
	}

	public void fireWizardFinished() {
		// EventListenerList stores class and listener pairs in one array, so the loop steps by two
		// from the last pair. One event object is built lazily and shared by all listeners.
		Object[] listeners = listenerList.getListenerList();
		WizardEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IWizardListener.class) {
				if (event == null) {
					event = new WizardEvent(this, wizardName);
				}
				((IWizardListener) listeners[i + 1]).wizardFinished(event);
			}
		}
	}

	public void fireWizardCanceled() {
		Object[] listeners = listenerList.getListenerList();
		WizardEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IWizardListener.class) {
				if (event == null) {
					event = new WizardEvent(this, wizardName);
				}
				((IWizardListener) listeners[i + 1]).wizardCanceled(event);
			}
		}
	}

	public void fireWizardDisposed() {
		Object[] listeners = listenerList.getListenerList();
		WizardEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IWizardListener.class) {
				if (event == null) {
					event = new WizardEvent(this, wizardName);
				}
				((IWizardListener) listeners[i + 1]).wizardDisposed(event);
			}
		}
	}

	public void fireWizardPageCreated(int pageNo) {
		Object[] listeners = listenerList.getListenerList();
		WizardEvent event = null;
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == IWizardListener.class) {
				if (event == null) {
					// The event carries the page number as text in place of the wizard name.
					event = new WizardEvent(this, Integer.toString(pageNo));
				}
				((IWizardListener) listeners[i + 1]).wizardPageCreated(event);
			}
		}
	}

}
