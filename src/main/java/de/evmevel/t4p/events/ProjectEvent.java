/*
 * Event raised by a ProjectStub that can carry a file string; getFile returns null when the
 * one-argument constructor was used.
 */
package de.evmevel.t4p.events;

import de.evmevel.t4p.stub.ProjectStub;

import java.util.EventObject;

public class ProjectEvent extends EventObject {

	private String file;

	public ProjectEvent(ProjectStub source) {
		super(source);
	}
	
	public ProjectEvent(ProjectStub source, String file) {
		super(source);
		this.file = file;
	}
	
	public String getFile() {
		return file;
	}
}
