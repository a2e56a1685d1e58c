/*
 * Thin wrappers over the Win32 calls in SWT's win32 OS class, taking native window handles as
 * ints: bring to front, resize, reparent, close and search the child windows of a parent.
 */
package de.evmevel.t4p.helper;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.widgets.Composite;

public class OSWindow {

	public static final int WM_CLOSE = 16;

	public static void moveOnTop(int windowHandle) {
		OS.BringWindowToTop(windowHandle);
	}

	public static boolean reposWindow(Composite composite, int win) {
		Point p = composite.getSize();
		return OS.SetWindowPos(win, 0, 0, 0, p.x, p.y, 0);
	}

	public static void setParent(int hWndChild, int hWndParent) {
		OS.SetParent(hWndChild, hWndParent);
	}

	public static void setParentWindows(int hCurrentParent, int hNewParent) {
		// Asks again for the first child after each move, since a reparented window no longer
		// belongs to hCurrentParent.
		int hwnd = OS.GetWindow(hCurrentParent, OS.GW_CHILD);
		while (hwnd != 0) {
			OS.SetParent(hwnd, hNewParent);
			hwnd = OS.GetWindow(hCurrentParent, OS.GW_CHILD);
		}
	}

	public static void closeAllWindows(int hParent) {
		// Each child is hidden, detached from hParent, then asked to close by WM_CLOSE and by a
		// system close command; a window that is still parentless afterwards and was visible
		// before is shown again.
		int hwnd = OS.GetWindow(hParent, OS.GW_CHILD);
		while (hwnd != 0) {
			int nStyle = OS.GetWindowLong(hwnd, OS.GWL_STYLE);
			boolean windowIsVisible = (nStyle & OS.WS_VISIBLE) != 0;
			if (windowIsVisible) {
				OS.ShowWindow(hwnd, OS.SW_HIDE);
			}
			OS.SetParent(hwnd, 0);
			OSWindow.sendMessage(hwnd, WM_CLOSE, 0, 0);
			OSWindow
					.sendMessage(hwnd, OS.WM_SYSCOMMAND, OS.SC_CLOSE, 0);
			if (OS.GetParent(hwnd) == 0 && windowIsVisible) {
				OS.ShowWindow(hwnd, OS.SW_SHOW);
			}
			hwnd = OS.GetWindow(hParent, OS.GW_CHILD);
		}
	}

	public static void sendMessage(int hWnd, int Msg, int wParam, int lParam) {
		OS.SendMessage(hWnd, Msg, wParam, lParam);
	}

	public static boolean bringWindowToTop(int hwnd) {
		return OS.BringWindowToTop(hwnd);
	}

	public static boolean canFindWindow(int hParent, String windowTitle) {
		int maxLength = 512;
		byte c[] = new byte[maxLength];
		int hwnd = OS.GetWindow(hParent, OS.GW_CHILD);
		while (hwnd != 0) {
			// Compares the ANSI title, up to 512 bytes, exactly against windowTitle while walking
			// the siblings with GW_HWNDNEXT.
			int result = OS.GetWindowTextA(hwnd, c, maxLength);
			if (result > 0) {
				String title = new String(c, 0, result);
				if (title.equals(windowTitle))
					return true;
			}
			hwnd = OS.GetWindow(hwnd, OS.GW_HWNDNEXT);
		}
		return false;
	}

}
