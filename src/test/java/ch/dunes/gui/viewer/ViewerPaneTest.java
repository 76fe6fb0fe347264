/*
 * Exercises the viewer pane and its tree and table views against small adapters over strings, and
 * checks that the process dialog passes a result or an error back to its caller. Views load their
 * children on the single-thread executor and show them on the Swing event thread, so tests call
 * flush to wait for both before asserting. TreeAdapter records every parent it is asked about, so
 * tests can prove which nodes were loaded. MenuController returns one named action, so the first
 * item of a menu shows which controller built it. Views are handed to a pane through registerView,
 * and selection, history and controller lookup then go through that pane.
 */
package ch.dunes.gui.viewer;

import static ch.dunes.vso.app.SwingTests.all;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.gui.ProcessDialog;
import ch.dunes.gui.viewer.defaults.DefaultViewerController;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.table.ViewerViewTableAdapter;
import ch.dunes.gui.viewer.table.ViewerViewTableColumnInfo;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreeAdapter;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.*;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The view framework's rules, with small adapters over strings. */
class ViewerPaneTest {

	/**
	 * A single thread runs tasks in submission order, so a no-op submitted later completes only
	 * after every load queued before it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** "server" on top; a key of the map has children (maybe none), any other string is a leaf. */
	static class TreeAdapter implements ViewerViewTreeAdapter {
		/**
		 * Maps a parent to its children. "empty" is a key with an empty list, so it is not a leaf
		 * but has nothing below it. "broken" is no key, yet isLeaf treats it as a non-leaf and
		 * getChildren throws for it.
		 */
		final Map<String, List<String>> children = new HashMap<>();
		/**
		 * Holds every argument getChildren received, including null for the root, so tests can
		 * check that leaves were never queried.
		 */
		final List<Object> asked = new ArrayList<>();

		TreeAdapter() {
			children.put("server", List.of("lib", "empty", "broken"));
			children.put("lib", List.of("mail", "a1"));
			children.put("mail", List.of("send", "read"));
			children.put("empty", List.of());
		}

		public List getChildren(Object parent) {
			// The parent is recorded before the throw below, so a failing load still appears in
			// asked.
			asked.add(parent);
			if ("broken".equals(parent)) {
				throw new IllegalStateException("no access");
			}
			// A null parent stands for the root above "server".
			return parent == null ? List.of("server") : children.get(parent);
		}

		public String getTitle(Object o) { return String.valueOf(o); }
		public Icon getIcon(Object o) { return null; }
		/**
		 * A leaf is any string that is neither a map key nor "broken", such as "send" or "a1".
		 */
		public boolean isLeaf(Object o) { return !children.containsKey(o) && !"broken".equals(o); }
		public JPopupMenu getContextualMenu(Object o) { return null; }

		/** The path below the server, as the views' paths leave it out. */
		public ViewerViewTreePath dataPathForObject(Object o) {
			LinkedList<Object> path = new LinkedList<>(List.of(o));
			// Prepends parents until a full pass over the map finds none. For "send", the loop
			// adds "mail" and then "lib", giving [lib, mail, send].
			for (boolean up = true; up;) {
				up = false;
				for (Map.Entry<String, List<String>> e : children.entrySet()) {
					// "server" is skipped, so a direct child of it such as "lib" yields the
					// one-element path [lib].
					if (e.getValue().contains(path.getFirst()) && !e.getKey().equals("server")) {
						path.addFirst(e.getKey());
						up = true;
					}
				}
			}
			return new ViewerViewTreePath(path);
		}

		public JComponent[] getViewerMenuItems() { return null; }
		public JToolBar getViewerToolBar() { return null; }
		public boolean shouldLoadNodeOnSelect(ViewerViewTree.LocalNode node) { return false; }
		public void invalidateChildData(Object parent) { }
		public boolean supportsObjectsOfType(Class<?> type) { return type == String.class; }
		public boolean canHaveChild(Object parent, Object child) { return true; }
		public boolean expandOnAutoSelection() { return false; }
	}

	/**
	 * Each instance offers a single action titled with entry, so a menu's first item names the
	 * controller that served it.
	 */
	static class MenuController extends DefaultViewerController {
		final String entry;

		MenuController(String entry) {
			super(null, new ActionMap());
			this.entry = entry;
		}

		@Override
		protected Object[] getMenuEntries(Object object) {
			return new Object[] { new AbstractAction(entry) {
				public void actionPerformed(ActionEvent e) { }
			} };
		}
	}

	@AfterEach
	void stop() {
		// Interrupts any load still running, so the worker thread does not outlive the test.
		executor.shutdownNow();
	}

	private void flush() throws Exception {
		// Waits for every load queued before this no-op, and only then drains the event queue, so
		// anything those loads posted to the event thread has also run.
		executor.submit(() -> { }).get();
		SwingUtilities.invokeAndWait(() -> { });
	}

	private ViewerViewTree.LocalNode node(ViewerViewTree view, Object o) {
		return view.getFirstNodeForObject(o, false);
	}

	@Test
	void leavesAreNeverAskedForChildrenAndNodesLoadWhenOpened() throws Exception {
		TreeAdapter adapter = new TreeAdapter();
		ViewerViewTree view = new ViewerViewTree("t", null, adapter, executor);
		flush();
		// After construction only the root (null) was asked, so "server" itself is still unloaded.
		assertEquals(Arrays.asList((Object) null), adapter.asked);
		ViewerViewTree.LocalNode server = node(view, "server");
		assertFalse(server.isLeaf());
		assertFalse(server.isLoaded());

		// Expanding the path in the view's JTree, the first one that all finds inside its
		// component, is what loads server's children.
		SwingUtilities.invokeAndWait(() -> all(view.getComponent(), JTree.class).get(0).expandPath(new TreePath(server.getPath())));
		flush();
		assertTrue(server.isLoaded());
		assertEquals(3, server.getChildCount());
		assertFalse(node(view, "empty").isLeaf(), "a node without children still opens");
		ViewerViewTree.LocalNode broken = node(view, "broken");
		SwingUtilities.invokeAndWait(() -> all(view.getComponent(), JTree.class).get(0).expandPath(new TreePath(broken.getPath())));
		flush();
		// The exception thrown by getChildren becomes the data object of a child node, not a
		// failure of the view.
		assertTrue(((ViewerViewTree.LocalNode) broken.getChildAt(0)).getDataObject() instanceof IllegalStateException,
				"a loading error shows as the node's child");

		// Selecting by path loads only the parents on the way.
		ViewerPane pane = new ViewerPane(new ActionMap(), true, null);
		pane.registerView(view);
		// The pane resolves "send" through dataPathForObject to lib, mail, send, and loads only
		// lib and mail on the way.
		pane.setSelection(new ViewerSelection("t", "send"));
		flush();
		assertEquals("send", view.getSelectedObject());
		assertEquals("send", pane.getSelection().getObject());
		assertTrue(node(view, "send").isLeaf());
		assertFalse(adapter.asked.contains("send"));
		// "a1" is listed under lib but is a leaf, so it is never queried.
		assertFalse(adapter.asked.contains("a1"));
		assertTrue(adapter.asked.contains("mail"));

		// No view named "task" is registered, so the earlier selection stays.
		pane.setSelection(new ViewerSelection("task", "read"));
		assertEquals("send", pane.getSelection().getObject(), "a view that is not there selects nothing");
	}

	@Test
	void historyGoesBackAndForwardAndDropsWhatIsAheadOnNewSelection() throws Exception {
		ViewerViewTree view = new ViewerViewTree("t", null, new TreeAdapter(), executor);
		ViewerPane pane = new ViewerPane(new ActionMap(), true, null);
		pane.registerView(view);
		List<Object> told = new ArrayList<>();
		pane.addViewerSelectionListener(new ViewerSelectionListener() {
			public void selectionChanged(ViewerPane p, ViewerSelection s) { told.add(s.getObject()); }
			public void inspectorSelectionChanged(ViewerPane p, Object o) { }
		});
		flush();
		Action back = pane.historyManager.action_navigateBack;
		Action forward = pane.historyManager.action_navigateForward;
		// With a null view name the selection still reaches view "t", as the later checks show.
		// The history becomes lib, mail, send, positioned at send.
		for (String s : List.of("lib", "mail", "send")) {
			pane.setSelection(new ViewerSelection(null, s));
		}
		assertEquals(List.of("lib", "mail", "send"), told);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		SwingUtilities.invokeAndWait(() -> back.actionPerformed(null));
		// Two steps back go from send to mail and then to lib, the first entry, which disables
		// back.
		SwingUtilities.invokeAndWait(() -> back.actionPerformed(null));
		assertEquals("lib", view.getSelectedObject());
		assertEquals("lib", pane.getSelection().getObject());
		assertFalse(back.isEnabled());
		// Forward returns to mail; send is still ahead, so forward stays enabled.
		SwingUtilities.invokeAndWait(() -> forward.actionPerformed(null));
		assertEquals("mail", pane.getSelection().getObject());
		assertTrue(forward.isEnabled());

		// Replaces the entry ahead (send) with a1, so the history becomes lib, mail, a1.
		pane.setSelection(new ViewerSelection(null, "a1"));
		assertFalse(forward.isEnabled(), "a new selection drops the entries ahead");
		SwingUtilities.invokeAndWait(() -> back.actionPerformed(null));
		assertEquals("mail", pane.getSelection().getObject());
		SwingUtilities.invokeAndWait(() -> back.actionPerformed(null));
		assertEquals("lib", pane.getSelection().getObject());
	}

	@Test
	void theControllerOfTheNearestRegisteredClassServesAnObject() throws Exception {
		ViewerViewTree view = new ViewerViewTree("t", null, new TreeAdapter(), executor);
		MenuController general = new MenuController("general");
		MenuController io = new MenuController("io");
		MenuController text = new MenuController("text");
		view.registerController(Exception.class, general);
		view.registerController(IOException.class, io);
		// Lookup uses the nearest registered class. FileNotFoundException gets io through
		// IOException, IllegalStateException gets general through Exception, and Integer matches
		// nothing, so its menu is null.
		view.registerController(String.class, text);
		ViewerPane pane = new ViewerPane(new ActionMap(), false, null);
		pane.registerView(view);
		flush();

		assertEquals("io", ((JMenuItem) pane.getContextualMenuForObject(new FileNotFoundException()).getComponent(0)).getText());
		assertEquals("general", ((JMenuItem) pane.getContextualMenuForObject(new IllegalStateException()).getComponent(0)).getText());
		assertNull(pane.getContextualMenuForObject(Integer.valueOf(1)));

		ViewerControllerContext context = new ViewerControllerContext();
		context.putValue("tab", "schema");
		// Selecting "mail" in view "t" makes the String controller current and binds it to the
		// object and to the pane.
		pane.setSelection(new ViewerSelection(null, "t", "mail", context));
		assertSame(text, pane.getCurrentViewerController());
		assertEquals("mail", text.getDataObject());
		assertSame(pane, text.getViewerPane());
	}

	@Test
	void aTableListsItsRowsChecksItsCommandsAndKeepsTheSelectionOnReload() throws Exception {
		List<String> rows = new ArrayList<>(List.of("b", "a"));
		// A one-element array so the anonymous adapter can count calls.
		int[] validated = new int[1];
		ViewerViewTableAdapter adapter = new ViewerViewTableAdapter() {
			public JPopupMenu getContextualMenu(Object o) { return null; }
			public ViewerViewTableColumnInfo[] getColumnInfo() {
				return new ViewerViewTableColumnInfo[] { new ViewerViewTableColumnInfo("", 30, 30), new ViewerViewTableColumnInfo("Name") };
			}
			// Copies rows on every call, so changes to the list show up on the next reload.
			public List getRowValues() { return new ArrayList<>(rows); }
			// Column 1 shows the row upper-cased and column 0 shows nothing, so "b" displays as
			// "B".
			public Object getColumnValue(Object row, int column) { return column == 1 ? row.toString().toUpperCase() : null; }
			public JComponent getAccessroyComponent() { return null; }
			public JPopupMenu getEmptyContextualMenu() { return null; }
			public JComponent[] getViewerMenuItems() { return null; }
			public JToolBar getViewerToolBar() { return null; }
			public void validateActions() { validated[0]++; }
		};
		ViewerViewTable view = new ViewerViewTable("p", null, adapter, null, executor);
		view.registerController(String.class, new MenuController("x"));
		ViewerPane pane = new ViewerPane(new ActionMap(), true, null);
		pane.registerView(view);
		flush();
		JTable table = all(view.getComponent(), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals("B", table.getValueAt(0, 1));
		assertTrue(validated[0] > 0);

		// Selects "a", which is row 1.
		pane.setSelection(new ViewerSelection(null, null, "a", null));
		assertEquals("a", view.getSelectedObject());
		// Inserting "c" at the front moves "a" to row 2. The reload keeps the selection by object,
		// not by index.
		rows.add(0, "c");
		view.invalidateAll();
		flush();
		assertEquals(2, table.getSelectedRow());
		assertEquals("a", pane.getSelection().getObject());
		// Once "a" is gone, the reload clears the selection both in the view and in the pane.
		rows.remove("a");
		view.invalidateAll();
		flush();
		assertNull(view.getSelectedObject());
		assertNull(pane.getSelection().getObject(), "a row that is gone leaves nothing selected");
	}

	@Test
	void aProcessGivesItsResultOrThrowsItsError() throws Exception {
		// Slot 0 takes the result and slot 1 takes the caught exception; both calls run on the
		// event thread.
		Object[] out = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = ProcessDialog.executeProcess(null, () -> 42, "t", "x");
				// The callable's IOException reaches the caller with its message "down".
				ProcessDialog.executeProcess(null, () -> { throw new IOException("down"); }, "t", "x");
			} catch (Exception e) {
				out[1] = e;
			}
		});
		assertEquals(42, out[0]);
		assertEquals("down", ((Exception) out[1]).getMessage());
	}
}
