/*
 * Adds nothing to DunesObject beyond the id and name that the constructor passes straight through.
 */
package ch.dunes.model.task;

import ch.dunes.model.dunes.DunesObject;

/**
 * A scheduled run of a workflow.
 */
public class Task extends DunesObject {

	private static final long serialVersionUID = 1L;

	public Task(String id, String name) {
		super(id, name);
	}
}
