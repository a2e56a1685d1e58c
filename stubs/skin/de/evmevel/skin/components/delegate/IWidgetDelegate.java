/*
 * Stand-in for the skin client library's IWidgetDelegate (the maker's library is not served):
 * only the member that the plug-in calls.
 */
package de.evmevel.skin.components.delegate;

import javax.swing.JComponent;

/**
 * A skin widget that stands for a Swing component.
 */
public interface IWidgetDelegate {

	JComponent getJComponent();
}
