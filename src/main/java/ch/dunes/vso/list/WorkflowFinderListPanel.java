/*
 * Keeps the list in step with the search field by querying the server after every edit. The
 * panel's own filter is hidden because the server does the filtering. No query runs until a
 * factory is set, so typing before then changes nothing.
 */
package ch.dunes.vso.list;

import ch.dunes.model.client.IVSOFactoryClient;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A list of the server's workflows whose name contains the text typed in its search field (the
 * server searches; an empty text lists them all).
 */
public class WorkflowFinderListPanel extends VSOListPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField serverSearch = new JTextField(20);
	private IVSOFactoryClient factory;

	public WorkflowFinderListPanel() {
		setFilterPanelVisible(false);
		serverSearch.setName("search");
		// Each insertion, removal or attribute change in the field's text runs a full server
		// query, so typing "abc" sends three queries.
		serverSearch.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				search();
			}

			public void removeUpdate(DocumentEvent e) {
				search();
			}

			public void changedUpdate(DocumentEvent e) {
				search();
			}
		});
		setAccesoryComponent(serverSearch);
	}

	public void setVSOFactory(IVSOFactoryClient factory) {
		this.factory = factory;
		// Setting a factory lists the workflows that match whatever text the field already holds.
		search();
	}

	private void search() {
		if (factory != null) {
			setElements(factory.findWorkflowsByName(serverSearch.getText()));
		}
	}
}
