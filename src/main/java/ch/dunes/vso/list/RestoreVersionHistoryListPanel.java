/*
 * Shows the deleted version histories of one type in a dialog and returns the ones the user checks
 * for restore. showDialog builds and opens the inner dialog. When that dialog's window opens, a
 * background task fetches the deleted histories from the factory client and resolves each name
 * through the callback. It then hands the results back to the Swing event thread, which either
 * installs the list or shows a "no elements" panel. The names map filled by that load feeds
 * display, sorting and search. The Restore button stays enabled only while at least one row is
 * selected.
 */
package ch.dunes.vso.list;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCONimbusStyle;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.vso.app.util.Threads;

import com.vmware.o11n.gui.dialogs.GenericDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreVersionHistoryListPanel extends GenericListPanel {
	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreVersionHistoryListPanel.class);

	private static final long serialVersionUID = 1L;
	private static final String BUTTON_RESTORE = "restore";

	public interface RestoreListCallback {
		public String resolveNameFor(VersionHistory elem);

		public Icon resolveIconFor(VersionHistory elem);
	}

	/**
	 * Null until showDialog runs; the selection listener checks it before updating button state.
	 */
	private RestoreVersionHistoryListDialog dialog;
	/**
	 * Must be set through setElementsNames before rows are shown, sorted or searched, since every
	 * Name lookup reads it.
	 */
	private Map<VersionHistory, String> names;
	private final IVSOFactoryClient factoryClient;
	private final RestoreListCallback nameCallback;
	private final String type;

	private enum Columns {
		Icon, Name, DeleteDate;

		/**
		 * Linear scan over the constants; returns null when no constant has the given ordinal.
		 */
		public static Columns valueOf(int ordinal) {
			for (Columns col : Columns.values()) {
				if (col.ordinal() == ordinal) {
					return col;
				}
			}
			return null;
		}
	}

	public RestoreVersionHistoryListPanel(IVSOFactoryClient client, String type, RestoreListCallback callback) {
		this.factoryClient = client;
		this.type = type;
		this.nameCallback = callback;
		setShowSelectionCheckBox(true);
		setAllowsMultiselection(true);
		// The +1 steps past one leading column that sits ahead of the three declared columns, so
		// width 24 lands on the icon column.
		TableColumn iconColumn = mainTable.getColumnModel().getColumn(Columns.Icon.ordinal() + 1);
		iconColumn.setMaxWidth(24);
	}

	@Override
	protected void initialize() {
		// Set before super.initialize() so the first sort is on deletion date; sortMode -1 is
		// passed through as is.
		columnSort = RestoreVersionHistoryListPanel.Columns.DeleteDate.ordinal();
		sortMode = -1;

		super.initialize();
		addListPanelListener(new ListPanelListener() {

			@Override
			public void listPanelSelectionChanged(ListPanelEvent e) {
				// Selection can change before showDialog has created the dialog, and
				// updateButtonState dereferences it.
				if (dialog != null) {
					updateButtonState();
				}
			}

			@Override
			public void listPanelDidSelect(ListPanelEvent e) {
			}
		});
	}

	@Override
	protected String[] getInformationKeys(Object value) {
		return null;
	}

	@Override
	protected String[] getInformationValues(Object value) {
		return null;
	}

	@Override
	protected Comparable getComparisonValue(int column, Object object) {
		RestoreVersionHistoryListPanel.Columns col = RestoreVersionHistoryListPanel.Columns.valueOf(column);
		switch (col) {
		case Icon:
			return null;
		case Name:
			// Elements without an entry in names give null here.
			return names.get(object);
		case DeleteDate:
			return ((VersionHistory) object).getDeletionDate();
		default:
			return null;
		}
	}

	@Override
	protected String[] getColumnsTitle() {
		// The first title is blank because the icon column needs no header.
		return new String[] { "",
				_localizator.getResourceString("RESTORE_ELEMENT_TABLE_NAME_COLUMN"),
				_localizator.getResourceString("RESTORE_ELEMENT_TABLE_DELETEDATE_COLUMN") };
	}

	@Override
	protected Object getObjectValue(Object value, int column) {
		RestoreVersionHistoryListPanel.Columns col = RestoreVersionHistoryListPanel.Columns.valueOf(column);
		switch (col) {
		case Icon:
			// The icon is resolved on every cell request, while the name comes from the
			// precomputed map.
			return nameCallback.resolveIconFor((VersionHistory) value);
		case Name:
			return names.get(value);

		case DeleteDate:
			return ((VersionHistory) value).getDeletionDate();
		default:
			return null;
		}
	}

	@Override
	protected boolean matchSearch(Object value, String string) {
		// Case-insensitive substring match on the resolved name; an element with no entry in names
		// never matches.
		return names.get(value) != null && names.get(value).toLowerCase().contains(string.toLowerCase());
	}

	public void setElementsNames(Map<VersionHistory, String> names) {
		this.names = names;
	}

	/**
	 * Picks the dialog constructor that matches the parent's type, falling back to a parentless
	 * Dialog. The dialog is sized 600x500 and centred on the screen. Returns the selected elements
	 * only when open() reports the restore button id, and null for any other result.
	 */
	public Collection<VersionHistory> showDialog(Window parent) {
		if (parent instanceof Frame) {
			dialog = new RestoreVersionHistoryListDialog((Frame) parent);
		} else if (parent instanceof Dialog) {
			dialog = new RestoreVersionHistoryListDialog((Dialog) parent);
		} else {
			dialog = new RestoreVersionHistoryListDialog((Dialog) null);
		}
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setSize(new Dimension(600, 500));
		dialog.setLocation((int) ((screen.getWidth() - dialog.getWidth()) / 2),
				(int) (screen.getHeight() - dialog.getHeight()) / 2);
		if (BUTTON_RESTORE.equals(dialog.open())) {
			return getSelectedElements();
		}
		return null;
	}

	protected void updateButtonState() {
		// For example, zero checked rows gives an empty collection, so Restore is disabled.
		dialog.setButtonEnabled(BUTTON_RESTORE, !getSelectedElements().isEmpty());
	}

	private class RestoreVersionHistoryListDialog extends GenericDialog {
		private JPanel dialogArea;
		/**
		 * ready and hasResult record the load outcome, so createDialogArea can build the right
		 * content whether it runs before or after the load finishes.
		 */
		private boolean ready;
		private boolean hasResult;
		/** The message of a failed load, shown in place of the empty list's text. */
		private String error;

		public RestoreVersionHistoryListDialog(Dialog dialog) {
			super(dialog);
			init();
		}

		public RestoreVersionHistoryListDialog(Frame frame) {
			super(frame);
			init();
		}

		private void init() {
			this.addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent arg) {
					// The fetch runs off the event thread so the dialog can paint its waiting
					// panel meanwhile.
					Threads.get().submit(new Runnable() {

						@Override
						public void run() {
							Collection<VersionHistory> deletedVersions = null;
							final Map<VersionHistory, String> names = new HashMap<VersionHistory, String>();
							final Collection<VersionHistory> versions = new ArrayList<VersionHistory>();
							try {
								deletedVersions = factoryClient
										.findDeletedVersionHistoriesByType(type);
							} catch (Exception e) {
								LOGGER.warn(e.getMessage(), e);
								// Stored so the no-result panel shows this message instead of the
								// default text; an exception with no message falls back to its
								// toString.
								error = e.getMessage() != null ? e.getMessage() : e.toString();
							}
							if (deletedVersions != null) {
								for (VersionHistory versionHistory : deletedVersions) {
									// Each element is resolved on its own, so one failing name
									// lookup only drops that element. For example, with three
									// histories where one name is null and one lookup throws, only
									// one row is listed. A failed fetch leaves versions empty as
									// well.
									try {
										String name = nameCallback.resolveNameFor(versionHistory);
										if (name != null) {
											names.put(versionHistory, name);
											versions.add(versionHistory);
										}
									} catch (Exception e) {
										LOGGER.warn(e.getMessage(), e);
									}
								}
							}

							// Results go back to the event thread, because the Swing components
							// and this panel's element state are changed there.
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									if (versions.isEmpty()) {
										noElementsFound();
									} else {
										// Names go in before setElements so that rendering and
										// sorting of the new rows find their names.
										setElementsNames(names);
										setElements(versions);
										showVersionHistoryList();
									}
								}
							});

						}
					});
				}
			});
			setTitle(GenericListPanel._localizator.getResourceString("RESTORE_VERSION_HISTORY_DIALOG_TITLE"));
			setDialogTitle(getTitle());
			setDescription(GenericListPanel._localizator.getResourceString("RESTORE_VERSION_HISTORY_DIALOG_DESCRIPTION"));
		}

		protected JComponent createDialogArea() {
			JPanel dialogArea = new JPanel();
			dialogArea.setBackground(VCONimbusStyle.MAIN_TAB_PANEL_BACKGROUND);
			dialogArea.setLayout(new BorderLayout());
			if (ready) {
				if (hasResult) {
					doShowVersionHistoryList(dialogArea);
				} else {
					doShowNoElementsFoundPanel(dialogArea);
				}
			} else {
				doShowWaitingPanel(dialogArea);
			}
			// Kept so later load results can replace the waiting panel in place.
			this.dialogArea = dialogArea;
			return dialogArea;
		}

		private void doShowWaitingPanel(JPanel dialogArea) {
			JLabel waitingLabel = UIUtils.createWaitingLabel();
			waitingLabel.setText("Loading list of deleted elements...");
			JPanel waitingPanel = new JPanel();
			waitingPanel.setLayout(new BorderLayout());
			waitingPanel.add(waitingLabel);
			waitingPanel.setPreferredSize(new Dimension(100, 100));
			waitingPanel.setBackground(VCONimbusStyle.MAIN_TAB_PANEL_BACKGROUND);
			dialogArea.add(waitingPanel);
		}

		public void showVersionHistoryList() {
			// If the dialog area does not exist yet, the flags alone make createDialogArea build
			// the list later.
			ready = true;
			hasResult = true;
			if (dialogArea != null) {
				doShowVersionHistoryList(dialogArea);
			}
		}

		private void doShowVersionHistoryList(JPanel dialogArea) {
			dialogArea.removeAll();
			// Embeds the outer list panel itself in the dialog, then resizes and re-centres for
			// the new content.
			dialogArea.add(RestoreVersionHistoryListPanel.this);
			setSize(computeDialogSize());
			UIUtils.centerWindow(RestoreVersionHistoryListDialog.this);
			validate();
		}

		private void doShowNoElementsFoundPanel(JPanel dialogArea) {
			dialogArea.removeAll();

			JPanel panel = new JPanel();
			panel.setBackground(VCONimbusStyle.MAIN_TAB_PANEL_BACKGROUND);
			panel.setLayout(new BorderLayout());
			panel.setBorder(new EmptyBorder(8, 8, 2, 2));
			panel.setPreferredSize(new Dimension(100, 100));

			JLabel label = UIUtils.createLabel();
			// A stored load error takes precedence over the localized "no result" text.
			label.setText(error != null ? error : _localizator.getResourceString("RESTORE_ELEMENT_NO_RESULT_DESCRIPTION"));
			panel.add(label, BorderLayout.NORTH);
			dialogArea.add(panel);
			setSize(computeDialogSize());
			UIUtils.centerWindow(RestoreVersionHistoryListDialog.this);
			validate();
		}

		public void noElementsFound() {
			ready = true;
			hasResult = false;
			if (dialogArea != null) {
				doShowNoElementsFoundPanel(dialogArea);
			}
		}

		@Override
		protected void createUI() {
			super.createUI();
			// Runs after super.createUI() so the Restore button exists when its state is set; it
			// starts disabled until something is selected.
			updateButtonState();
		}

		@Override
		protected void createButtons() {
			createButton(BUTTON_RESTORE, "Restore", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					close(BUTTON_RESTORE);
				}
			});

			createButton("cancel", "Close", new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Close goes through performOk rather than close(BUTTON_RESTORE), so it does
					// not produce the restore result.
					performOk();
				}
			});
		}

		public void setButtonEnabled(String id, boolean enabled) {
			JButton button = getButton(id);
			// Does nothing when no button has the given id.
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
	}
}
