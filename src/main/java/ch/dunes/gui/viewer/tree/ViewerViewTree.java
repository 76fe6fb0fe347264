/*
 * Shows a tree of objects, loaded only as far as it is opened, in a JTree whose invisible root
 * stands for the null parent. Children are asked from the adapter off the event thread, and every
 * change to nodes and the model goes through onEventThread. A node's leaf flag comes from the
 * adapter and its loaded flag says its children are in. Reload keeps loaded nodes of objects still
 * present, so open sub-trees survive. A muted counter and the hint field work as in the table
 * view.
 */
package ch.dunes.gui.viewer.tree;

import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A view that shows objects as a tree. Children are asked from the adapter when a node is first
 * opened, on the view's executor; whether a node can be opened is asked from the adapter without
 * loading its children.
 */
public class ViewerViewTree extends ViewerView {

	/**
	 * A node of the tree; its user object is the object shown.
	 */
	public static class LocalNode extends DefaultMutableTreeNode {

		private static final long serialVersionUID = 1L;

		/**
		 * Set only by setChildren on the event thread; volatile because loading threads read it.
		 */
		private volatile boolean loaded;
		/**
		 * Comes from the adapter, not the child count, so an unloaded node shows an expand handle;
		 * cleared when a child is inserted.
		 */
		private volatile boolean leaf;

		LocalNode(Object dataObject, boolean leaf) {
			super(dataObject);
			this.leaf = leaf;
		}

		public Object getDataObject() {
			return getUserObject();
		}

		@Override
		public boolean isLeaf() {
			return leaf;
		}

		/** Whether the children were loaded. */
		public boolean isLoaded() {
			return loaded;
		}
	}

	private final ViewerViewTreeAdapter adapter;
	private final ExecutorService executor;
	/**
	 * Its data object is null, so the adapter is asked for the top-level objects with a null
	 * parent.
	 */
	private final LocalNode root = new LocalNode(null, false);
	private final DefaultTreeModel model = new DefaultTreeModel(root);
	private final JTree tree = new JTree(model);
	/**
	 * Copy-on-write because loading threads iterate it while filters may be added.
	 */
	private final List<ViewerViewDisplayFilter> filters = new CopyOnWriteArrayList<ViewerViewDisplayFilter>();
	private ViewerSelection.HistoryManagerHint hint = ViewerSelection.HistoryManagerHint.RECORD;
	private int muted;

	public ViewerViewTree(String name, Localizator localizator, ViewerViewTreeAdapter adapter, ExecutorService executor) {
		super(name, localizator);
		this.adapter = adapter;
		this.executor = executor;
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
				Object data = ((LocalNode) value).getDataObject();
				setText(ViewerViewTree.this.adapter.getTitle(data));
				setIcon(ViewerViewTree.this.adapter.getIcon(data));
				return this;
			}
		});
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent e) {
				LocalNode node = (LocalNode) e.getPath().getLastPathComponent();
				// The expansion goes on at once with no children; once they are loaded, the path
				// is expanded again on the event thread to show them.
				if (!node.loaded) {
					executor.submit(() -> {
						ensureLoaded(node);
						onEventThread(() -> tree.expandPath(e.getPath()));
					});
				}
			}

			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		tree.addTreeSelectionListener(e -> nodeSelected(getSelectedNode()));
		listenToMouse(tree);
		component.add(new JScrollPane(tree), BorderLayout.CENTER);
		executor.submit(() -> ensureLoaded(root));
	}

	@Override
	protected void mouseEvent(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null) {
			return;
		}
		Object data = ((LocalNode) path.getLastPathComponent()).getDataObject();
		if (e.isPopupTrigger()) {
			tree.setSelectionPath(path);
			JPopupMenu menu = adapter.getContextualMenu(data);
			if (menu != null) {
				menu.show(tree, e.getX(), e.getY());
			}
		} else if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 2) {
			fireDidDoubleClickObject(data);
		}
	}

	private void nodeSelected(LocalNode node) {
		// Selections made while muted, by reload or after dispose, are not reported.
		if (muted > 0) {
			return;
		}
		Object old = selectedObject;
		selectedObject = node == null ? null : node.getDataObject();
		// The adapter may have a selected node's children loaded before it is opened.
		if (node != null && !node.loaded && !node.isLeaf() && adapter.shouldLoadNodeOnSelect(node)) {
			executor.submit(() -> ensureLoaded(node));
		}
		fireDidSelectObject(old, selectedObject, hint);
	}

	public ViewerViewTreeAdapter getAdapter() {
		return adapter;
	}

	public ViewerViewTreeAdapter getViewerViewTreeAdapter() {
		return adapter;
	}

	@Override
	public JToolBar getViewerToolBar() {
		return adapter.getViewerToolBar();
	}

	@Override
	public JComponent[] getViewerMenuItems() {
		return adapter.getViewerMenuItems();
	}

	public LocalNode getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? null : (LocalNode) path.getLastPathComponent();
	}

	public void addDisplayFilter(ViewerViewDisplayFilter filter) {
		filters.add(filter);
		invalidateAll();
	}

	/** Empties the tree; the view is not used afterwards. */
	public void dispose() {
		onEventThread(() -> {
			// Never decremented, so the emptied tree reports no further selections.
			muted++;
			root.removeAllChildren();
			model.reload();
		});
	}

	@Override
	protected boolean supportsObject(Object object) {
		// Decided by the adapter by class, not by the registered controllers.
		return adapter.supportsObjectsOfType(object.getClass());
	}

	/** Asks the adapter for an object's children, as nodes; any thread. */
	private List<LocalNode> loadChildren(Object parent) {
		List<?> children;
		try {
			children = adapter.getChildren(parent);
		} catch (RuntimeException e) {
			// A failing adapter call becomes the only child: the exception object is shown in
			// place of the children, passing filters and isLeaf like any object.
			children = Collections.singletonList(e);
		}
		List<LocalNode> nodes = new ArrayList<LocalNode>();
		if (children != null) {
			for (Object child : children) {
				if (isDisplayed(child)) {
					nodes.add(new LocalNode(child, adapter.isLeaf(child)));
				}
			}
		}
		return nodes;
	}

	private boolean isDisplayed(Object object) {
		for (ViewerViewDisplayFilter filter : filters) {
			if (!filter.isDisplayed(object)) {
				return false;
			}
		}
		return true;
	}

	/** Loads the children of a node unless they are loaded; any thread. */
	private void ensureLoaded(LocalNode node) {
		// Leaf nodes never load children.
		if (node.loaded || (node != root && node.isLeaf())) {
			return;
		}
		List<LocalNode> children = loadChildren(node.getDataObject());
		onEventThread(() -> {
			// Checked again on the event thread: two tasks may load the same node, and only the
			// first result is applied.
			if (!node.loaded) {
				setChildren(node, children);
			}
		});
	}

	private void setChildren(LocalNode node, List<LocalNode> children) {
		node.removeAllChildren();
		for (LocalNode child : children) {
			node.add(child);
		}
		node.loaded = true;
		model.nodeStructureChanged(node);
	}

	private static List<LocalNode> childrenOf(LocalNode node) {
		List<LocalNode> list = new ArrayList<LocalNode>();
		for (int i = 0; i < node.getChildCount(); i++) {
			list.add((LocalNode) node.getChildAt(i));
		}
		return list;
	}

	/**
	 * Loads a node's children again, keeping the nodes (and their open sub-trees, loaded again) of
	 * objects that are still there; any thread.
	 */
	private void reload(LocalNode node) {
		if (node != root) {
			adapter.invalidateChildData(node.getDataObject());
		}
		// A node never opened only has its leaf flag refreshed; its children load when it is
		// opened.
		if (node != root && !node.loaded) {
			boolean leaf = adapter.isLeaf(node.getDataObject());
			onEventThread(() -> {
				node.leaf = leaf;
				model.nodeChanged(node);
			});
			return;
		}
		List<LocalNode> fresh = loadChildren(node.getDataObject());
		List<LocalNode> old = childrenOf(node);
		List<LocalNode> kept = new ArrayList<LocalNode>();
		// An old node is kept only if it was loaded, its fresh counterpart is not a leaf and
		// isSameObject matches; it then takes the fresh data object. Example: old A (loaded) and B
		// (unloaded), fresh A2, B2, C2 with A2 same as A: the list becomes A holding A2, B2, C2,
		// and A is reloaded below.
		for (int i = 0; i < fresh.size(); i++) {
			for (LocalNode o : old) {
				if (o.loaded && !fresh.get(i).leaf && isSameObject(o.getDataObject(), fresh.get(i).getDataObject())) {
					o.setUserObject(fresh.get(i).getDataObject());
					fresh.set(i, o);
					kept.add(o);
					break;
				}
			}
		}
		onEventThread(() -> {
			Object selected = selectedObject;
			TreePath path = new TreePath(node.getPath());
			List<TreePath> expanded = new ArrayList<TreePath>();
			// Open descendants are recorded before the children change; kept nodes are the same
			// objects, so paths through them still lead into the tree when reopened.
			Enumeration<TreePath> e = tree.getExpandedDescendants(path);
			while (e != null && e.hasMoreElements()) {
				expanded.add(e.nextElement());
			}
			muted++;
			try {
				setChildren(node, fresh);
				for (TreePath p : expanded) {
					tree.expandPath(p);
				}
				// The selection is searched for in the whole loaded tree, not only under this
				// node.
				LocalNode again = selected == null ? null : findLoaded(root, selected);
				if (again != null) {
					tree.setSelectionPath(new TreePath(again.getPath()));
					selectedObject = again.getDataObject();
				}
			} finally {
				muted--;
			}
			// A selected object that vanished clears the selection and is reported with IGNORE.
			if (selected != null && tree.getSelectionPath() == null) {
				selectedObject = null;
				fireDidSelectObject(selected, null, ViewerSelection.HistoryManagerHint.IGNORE);
			}
		});
		// Kept nodes are reloaded after the event-thread step, depth first on this thread, so
		// their sub-trees pick up changes too.
		for (LocalNode o : kept) {
			reload(o);
		}
	}

	/**
	 * Depth first in child order, descending only into loaded nodes; returns the first match or
	 * null.
	 */
	private LocalNode findLoaded(LocalNode node, Object object) {
		for (LocalNode child : childrenOf(node)) {
			if (isSameObject(child.getDataObject(), object)) {
				return child;
			}
			LocalNode found = child.loaded ? findLoaded(child, object) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first node of an object; when it is not loaded and the flag is set, the nodes on the
	 * adapter's path to it are loaded.
	 */
	public LocalNode getFirstNodeForObject(Object object, boolean shouldLoadNonLoadedParent) {
		LocalNode found = findLoaded(root, object);
		if (found != null || !shouldLoadNonLoadedParent) {
			return found;
		}
		ViewerViewTreePath path = adapter.dataPathForObject(object);
		return path == null || path.getObjects().length == 0 ? null : follow(root, path.getObjects(), 0, true);
	}

	/**
	 * Loads each node on the path on the calling thread. mayDescend is true only at the root: when
	 * path[0] is not a root child, each non-leaf root child is tried as if the path started under
	 * it. Example: root children [S], path [F, X]: F misses at the root, follow(S, path, 0) finds
	 * F under S, then X under F.
	 */
	private LocalNode follow(LocalNode node, Object[] path, int index, boolean mayDescend) {
		ensureLoaded(node);
		List<LocalNode> children = childrenOf(node);
		for (LocalNode child : children) {
			if (isSameObject(child.getDataObject(), path[index])) {
				return index == path.length - 1 ? child : follow(child, path, index + 1, false);
			}
		}
		// Only below the root and only for a non-empty node; after the reload one more match is
		// tried.
		if (!mayDescend && !children.isEmpty()) {
			// A new object: the node's children are loaded again.
			reload(node);
			for (LocalNode child : childrenOf(node)) {
				if (isSameObject(child.getDataObject(), path[index])) {
					return index == path.length - 1 ? child : follow(child, path, index + 1, false);
				}
			}
		}
		if (mayDescend) {
			// The path may leave out the top node (the server).
			for (LocalNode child : children) {
				LocalNode found = child.isLeaf() ? null : follow(child, path, index, false);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	protected boolean selectObject(Object object, ViewerSelection.HistoryManagerHint selectionHint) {
		LocalNode node = getFirstNodeForObject(object, true);
		if (node == null) {
			return false;
		}
		// With expandOnAutoSelection the node's children are loaded here, before it is expanded.
		if (adapter.expandOnAutoSelection()) {
			ensureLoaded(node);
		}
		onEventThread(() -> {
			TreePath path = new TreePath(node.getPath());
			// The hint is in force only during setSelectionPath, so nodeSelected reports it;
			// RECORD is restored even if selection throws.
			hint = selectionHint;
			try {
				tree.setSelectionPath(path);
			} finally {
				hint = ViewerSelection.HistoryManagerHint.RECORD;
			}
			if (adapter.expandOnAutoSelection() && !node.isLeaf()) {
				tree.expandPath(path);
			}
			tree.scrollPathToVisible(path);
		});
		return true;
	}

	@Override
	public void invalidateAll() {
		executor.submit(() -> reload(root));
	}

	@Override
	public void invalidateSelection() {
		// Without a selection the whole tree is reloaded; otherwise only the selected node and its
		// kept sub-tree.
		LocalNode node = getSelectedNode();
		if (node == null) {
			invalidateAll();
		} else {
			executor.submit(() -> reload(node));
		}
	}

	@Override
	public void didInsertObject(Object object) {
		ViewerViewTreePath path = adapter.dataPathForObject(object);
		Object[] objects = path == null ? new Object[0] : path.getObjects();
		// The parent is the second-to-last object of the adapter's path, e.g. [S, F, obj] gives F.
		// A path shorter than two, or a parent not in the loaded tree, reloads everything.
		LocalNode parent = objects.length < 2 ? null : findLoaded(root, objects[objects.length - 2]);
		if (parent == null) {
			invalidateAll();
		} else if (parent.loaded) {
			executor.submit(() -> reload(parent));
		}
	}

	@Override
	protected void didModifyObject(Object object) {
		List<LocalNode> nodes = new ArrayList<LocalNode>();
		collect(root, object, nodes);
		for (LocalNode node : nodes) {
			// Every node of the object in the loaded tree takes the new instance at once, then
			// reloads its children.
			node.setUserObject(object);
			executor.submit(() -> reload(node));
		}
	}

	private void collect(LocalNode node, Object object, List<LocalNode> into) {
		for (LocalNode child : childrenOf(node)) {
			if (isSameObject(child.getDataObject(), object)) {
				into.add(child);
			}
			if (child.loaded) {
				collect(child, object, into);
			}
		}
	}

	@Override
	protected void insertObjectInSelection(Object object, boolean select) {
		LocalNode selected = getSelectedNode();
		// Climbs from the selection to the nearest node the adapter says can hold the object; the
		// root never receives one, so then nothing happens.
		while (selected != null && selected != root && !adapter.canHaveChild(selected.getDataObject(), object)) {
			selected = (LocalNode) selected.getParent();
		}
		LocalNode node = selected;
		if (node == null || node == root) {
			return;
		}
		executor.submit(() -> {
			LocalNode child = new LocalNode(object, adapter.isLeaf(object));
			onEventThread(() -> {
				// The parent becomes openable even if it was a leaf; a child already present is
				// not added twice.
				node.leaf = false;
				for (LocalNode c : childrenOf(node)) {
					if (isSameObject(c.getDataObject(), object)) {
						return;
					}
				}
				if (node.loaded) {
					node.add(child);
					model.nodesWereInserted(node, new int[] { node.getChildCount() - 1 });
				} else {
					model.nodeChanged(node);
				}
			});
			if (select) {
				// Selection then finds the new node in the loaded tree or along the adapter's
				// path.
				selectObject(object, ViewerSelection.HistoryManagerHint.RECORD);
			}
		});
	}
}
