/*
 * Keeps a list of viewer selections with a cursor. The back and forward actions move the cursor
 * and reselect that entry in the pane; each is enabled only when an entry lies in its direction.
 */
package ch.dunes.gui.viewer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The selections of a viewer pane, to go back and forward through. A new selection after going
 * back drops the entries ahead of it.
 */
public class HistoryManager {

	private final ViewerPane pane;
	private final List<ViewerSelection> entries = new ArrayList<ViewerSelection>();
	private int index = -1;

	public final Action action_navigateBack;
	public final Action action_navigateForward;

	HistoryManager(ViewerPane pane) {
		this.pane = pane;
		action_navigateBack = new AbstractAction(pane.getResourceString("BACK")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				go(-1);
			}
		};
		action_navigateForward = new AbstractAction(pane.getResourceString("FORWARD")) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				go(1);
			}
		};
		update();
	}

	void add(ViewerSelection selection) {
		if (index >= 0) {
			ViewerSelection current = entries.get(index);
			// Reselecting the current object (the same instance) in the same view adds no entry.
			if (current.getObject() == selection.getObject() && java.util.Objects.equals(current.getView(), selection.getView())) {
				return;
			}
		}
		// Drops the entries ahead of the cursor: with [A, B, C] at index 0, adding D leaves [A, D]
		// at index 1; at index -1 the range is empty.
		entries.subList(index + 1, entries.size()).clear();
		entries.add(selection);
		index++;
		update();
	}

	private void go(int step) {
		int next = index + step;
		if (next < 0 || next >= entries.size()) {
			return;
		}
		index = next;
		update();
		// IGNORE stops ViewerPane.applySelection from recording this reselection as a new entry.
		pane.setSelection(entries.get(index), ViewerSelection.HistoryManagerHint.IGNORE);
	}

	private void update() {
		action_navigateBack.setEnabled(index > 0);
		action_navigateForward.setEnabled(index < entries.size() - 1);
	}
}
