/*
 * Adds nothing to VSOListPanel; callers supply the workflows it shows.
 */
package ch.dunes.vso.list;

/**
 * A list of given workflows (name, version, category), to choose from.
 */
public class WorkflowListPanel extends VSOListPanel {

	private static final long serialVersionUID = 1L;
}
