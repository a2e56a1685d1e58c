/*
 * Stand-in for the skin client library's IEventListener (the maker's library is not served):
 * only the member that the skin client calls.
 */
package de.evmevel.skin.interfaces;

/**
 * A listener that a program creates; the skin client hands it the handler of its controller.
 */
public interface IEventListener {

	void setEventHandler(IEventHandler eventHandler);
}
