/*
 * Stand-in for SWT's Win32 window API (org.eclipse.swt.internal.win32.OS), which exists only in
 * SWT for Windows: the members that de.evmevel.t4p.helper.OSWindow calls, with int handles as in
 * 32-bit SWT. It keeps a table of windows in memory instead of asking Windows; a handle it has
 * not seen yet is a window (SWT's own composites, a program's windows), a closed one is gone.
 */
package org.eclipse.swt.internal.win32;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class OS {

	public static final int GW_HWNDNEXT = 2;
	public static final int GW_CHILD = 5;
	public static final int GWL_STYLE = -16;
	public static final int WS_VISIBLE = 0x10000000;
	public static final int SW_HIDE = 0;
	public static final int SW_SHOW = 5;
	public static final int WM_CLOSE = 0x10;
	public static final int WM_SYSCOMMAND = 0x112;
	public static final int SC_CLOSE = 0xF060;

	/**
	 * One window of the table.
	 */
	private static class Window {
		int parent;
		Vector children = new Vector();
		int style = WS_VISIBLE;
		String title = "";
		int x, y, width, height;
	}

	private static Map windows = new HashMap();
	private static Set closed = new HashSet();

	/**
	 * Returns the window of a handle, taking an unknown handle as a new top-level window, or null
	 * for 0 and for a closed window.
	 */
	private static synchronized Window window(int hWnd) {
		Integer key = Integer.valueOf(hWnd);
		if (hWnd == 0 || closed.contains(key))
			return null;
		Window window = (Window) windows.get(key);
		if (window == null) {
			window = new Window();
			windows.put(key, window);
		}
		return window;
	}

	public static synchronized int SetParent(int hWndChild, int hWndNewParent) {
		Window child = window(hWndChild);
		if (child == null)
			return 0;
		int oldParent = child.parent;
		Window parent = window(oldParent);
		if (parent != null)
			parent.children.remove(Integer.valueOf(hWndChild));
		parent = window(hWndNewParent);
		child.parent = parent == null ? 0 : hWndNewParent;
		if (parent != null)
			parent.children.add(Integer.valueOf(hWndChild));
		return oldParent;
	}

	public static synchronized int GetParent(int hWnd) {
		Window window = window(hWnd);
		return window == null ? 0 : window.parent;
	}

	public static synchronized int GetWindow(int hWnd, int uCmd) {
		Window window = window(hWnd);
		if (window == null)
			return 0;
		if (uCmd == GW_CHILD)
			return window.children.isEmpty() ? 0 : ((Integer) window.children.firstElement()).intValue();
		if (uCmd == GW_HWNDNEXT) {
			Window parent = window(window.parent);
			if (parent == null)
				return 0;
			int i = parent.children.indexOf(Integer.valueOf(hWnd)) + 1;
			return i < parent.children.size() ? ((Integer) parent.children.get(i)).intValue() : 0;
		}
		return 0;
	}

	public static synchronized int GetWindowLong(int hWnd, int nIndex) {
		Window window = window(hWnd);
		return window == null || nIndex != GWL_STYLE ? 0 : window.style;
	}

	/**
	 * Returns whether the window was visible before.
	 */
	public static synchronized boolean ShowWindow(int hWnd, int nCmdShow) {
		Window window = window(hWnd);
		if (window == null)
			return false;
		boolean wasVisible = (window.style & WS_VISIBLE) != 0;
		if (nCmdShow == SW_HIDE)
			window.style &= ~WS_VISIBLE;
		else
			window.style |= WS_VISIBLE;
		return wasVisible;
	}

	public static synchronized boolean SetWindowPos(int hWnd, int hWndInsertAfter, int X, int Y, int cx, int cy, int uFlags) {
		Window window = window(hWnd);
		if (window == null)
			return false;
		window.x = X;
		window.y = Y;
		window.width = cx;
		window.height = cy;
		return true;
	}

	/**
	 * Moves the window to the top of its siblings.
	 */
	public static synchronized boolean BringWindowToTop(int hWnd) {
		Window window = window(hWnd);
		if (window == null)
			return false;
		Window parent = window(window.parent);
		if (parent != null) {
			parent.children.remove(Integer.valueOf(hWnd));
			parent.children.add(0, Integer.valueOf(hWnd));
		}
		return true;
	}

	public static synchronized int GetWindowTextA(int hWnd, byte[] lpString, int nMaxCount) {
		Window window = window(hWnd);
		if (window == null)
			return 0;
		byte[] title = window.title.getBytes();
		int n = Math.min(title.length, Math.min(nMaxCount, lpString.length));
		System.arraycopy(title, 0, lpString, 0, n);
		return n;
	}

	/**
	 * WM_CLOSE and SC_CLOSE close the window and its children; other messages are not handled.
	 */
	public static synchronized int SendMessage(int hWnd, int Msg, int wParam, int lParam) {
		if (Msg == WM_CLOSE || (Msg == WM_SYSCOMMAND && wParam == SC_CLOSE))
			close(hWnd);
		return 0;
	}

	private static void close(int hWnd) {
		Window window = window(hWnd);
		if (window == null)
			return;
		while (!window.children.isEmpty())
			close(((Integer) window.children.firstElement()).intValue());
		SetParent(hWnd, 0);
		windows.remove(Integer.valueOf(hWnd));
		closed.add(Integer.valueOf(hWnd));
	}
}
