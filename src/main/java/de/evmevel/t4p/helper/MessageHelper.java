package de.evmevel.t4p.helper;

import javax.swing.JOptionPane;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The Class MessageHelper.
 */
public class MessageHelper {

	/**
	 * Gets the shell.
	 *
	 * @return the shell
	 */
	private static Shell getShell() {
		// Uses the last workbench window and throws RuntimeException when none is open.
		return PluginHelper.getWorkbenchWindow().getShell();
	}

	/**
	 * Gets the eclipse dialog type.
	 *
	 * @param optionPaneMessageType the option pane message type
	 * @return the eclipse dialog type
	 */
	private static int getEclipseDialogType(int optionPaneMessageType) {
		// Any type other than the four listed, for example PLAIN_MESSAGE, maps to NONE.
		int dialogType = -1;
		switch (optionPaneMessageType) {
		case JOptionPane.ERROR_MESSAGE: {
			dialogType = MessageDialog.ERROR;
			break;
		}
		case JOptionPane.INFORMATION_MESSAGE: {
			dialogType = MessageDialog.INFORMATION;
			break;
		}
		case JOptionPane.WARNING_MESSAGE: {
			dialogType = MessageDialog.WARNING;
			break;
		}
		case JOptionPane.QUESTION_MESSAGE: {
			dialogType = MessageDialog.QUESTION;
			break;
		}
		default: {
			dialogType = MessageDialog.NONE;
			break;
		}
		}
		return dialogType;
	}

	/**
	 * Gets the eclipse dialog buttons.
	 *
	 * @param optionPaneOptionType the option pane option type
	 * @return the eclipse dialog buttons
	 */
	private static String[] getEclipseDialogButtons(int optionPaneOptionType) {
		// Every other option type, OK_CANCEL_OPTION included, gets "Ok" and "Cancel".
		String[] buttons = null;
		switch (optionPaneOptionType) {
		case JOptionPane.YES_NO_OPTION: {
			buttons = new String[] { "Yes", "No" };
			break;
		}
		case JOptionPane.YES_NO_CANCEL_OPTION: {
			buttons = new String[] { "Yes", "No", "Cancel" };
			break;
		}
		default: {
			buttons = new String[] { "Ok", "Cancel" };
			break;
		}
		}
		return buttons;
	}

	/**
	 * Gets the option pane option.
	 *
	 * @param buttonLabel the button label
	 * @return the option pane option
	 */
	private static int getOptionPaneOption(String buttonLabel) {
		// The labels must match those from getEclipseDialogButtons. Matching ignores case. Null,
		// empty or unknown labels give -1. YES_OPTION and OK_OPTION are both 0.
		int option = -1;

		if (buttonLabel != null && buttonLabel.length() > 0) {
			if (buttonLabel.equalsIgnoreCase("yes"))
				option = JOptionPane.YES_OPTION;
			else if (buttonLabel.equalsIgnoreCase("ok"))
				option = JOptionPane.OK_OPTION;
			else if (buttonLabel.equalsIgnoreCase("no"))
				option = JOptionPane.NO_OPTION;
			else if (buttonLabel.equalsIgnoreCase("cancel"))
				option = JOptionPane.CANCEL_OPTION;
		}

		return option;
	}

	/**
	 * Show message dialog internal.
	 *
	 * @param message the message
	 * @param title the title
	 * @param messageType the message type
	 */
	private static void showMessageDialogInternal(String message, String title,
			int messageType) {

		// A question dialog opened here returns no answer; only showConfirmDialog reports the
		// choice.
		switch (messageType) {
		case JOptionPane.ERROR_MESSAGE: {
			MessageDialog.openError(getShell(), title, message);
			break;
		}
		case JOptionPane.INFORMATION_MESSAGE: {
			MessageDialog.openInformation(getShell(), title, message);
			break;
		}
		case JOptionPane.WARNING_MESSAGE: {
			MessageDialog.openWarning(getShell(), title, message);
			break;
		}
		case JOptionPane.QUESTION_MESSAGE: {
			MessageDialog.openQuestion(getShell(), title, message);
			break;
		}
		default: {
			MessageDialog.openInformation(getShell(), title, message);
			break;
		}
		}
	}

	/**
	 * Show confirm dialog internal.
	 *
	 * @param message the message
	 * @param title the title
	 * @param optionType the option type
	 * @param messageType the message type
	 * @return the int
	 */
	private static int showConfirmDialogInternal(String message, String title,
			int optionType, int messageType) {
		int option = -1;

		int dialogType = getEclipseDialogType(messageType);
		String[] buttons = getEclipseDialogButtons(optionType);
		// Button 0 is the default button.
		MessageDialog dialog = new MessageDialog(getShell(), title, null,
				message, dialogType, buttons, 0);
		int buttonIndex = dialog.open();
		// -1 means the dialog closed without a button press. That case, and any index past the
		// labels, returns -1.
		if (buttonIndex != -1 && buttonIndex < buttons.length) {
			option = getOptionPaneOption(buttons[buttonIndex]);
		}

		return option;
	}

	/**
	 * Show option dialog internal.
	 *
	 * @param message the message
	 * @param title the title
	 * @param messageType the message type
	 * @param buttons the buttons
	 * @return the int
	 */
	private static int showOptionDialogInternal(String message, String title,
			int messageType, String[] buttons) {
		int dialogType = getEclipseDialogType(messageType);
		MessageDialog dialog = new MessageDialog(getShell(), title, null,
				message, dialogType, buttons, 0);
		int buttonIndex = dialog.open();
		// The result is an index into the caller's buttons, or -1 when no button was chosen.
		if (buttonIndex == -1 || buttonIndex >= buttons.length) {
			buttonIndex = -1;
		}

		return buttonIndex;
	}

	/**
	 * Show message dialog.
	 *
	 * @param message the message
	 * @param title the title
	 * @param messageType the message type
	 * @return true, if successful
	 */
	public static boolean showMessageDialog(final String message,
	        final String title, final int messageType) {
		// The dialog runs on the UI thread, and the caller blocks until the runnable stores a
		// result. Must not be called on the display thread, because the queued runnable could
		// never run while getValue waits there.
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageHelper.showMessageDialogInternal(message, title,
	                    messageType);
				syncHandel.setValue(true);
			}
		});
		// Always true once the dialog has closed.
		return (Boolean) syncHandel.getValue();
	}

	/**
	 * Show confirm dialog.
	 *
	 * @param message the message
	 * @param title the title
	 * @param optionType the option type
	 * @param messageType the message type
	 * @return the int
	 */
	public static int showConfirmDialog(final String message,
	        final String title, final int optionType, final int messageType) {
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				syncHandel.setValue(MessageHelper.showConfirmDialogInternal(
	                    message, title, optionType, messageType));
			}
		});
		// A JOptionPane option constant, or -1 when no button was chosen.
		return (Integer) syncHandel.getValue();
	}

	/**
	 * Show option dialog.
	 *
	 * @param message the message
	 * @param title the title
	 * @param messageType the message type
	 * @param buttons the buttons
	 * @return the int
	 */
	public static int showOptionDialog(final String message,
	        final String title, final int messageType, final String[] buttons) {
		final SyncHandel syncHandel = new SyncHandel();
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				syncHandel.setValue(MessageHelper.showOptionDialogInternal(
	                    message, title, messageType, buttons));
			}
		});
		return (Integer) syncHandel.getValue();
	}
}
