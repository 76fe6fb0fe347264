/*
 * Builds and runs a modal form from a ParameterPresentation. showDialog makes one labelled field
 * per parameter, picking its kind by type through the getChoices and getChooser hooks, then blocks
 * until Finish or Cancel disposes the dialog. Values live in one map keyed by parameter name:
 * setInitialValue seeds it before showDialog, and finish overwrites it with the entered values
 * only when every field converts and every mandatory one is filled. canFinish then decides whether
 * the dialog closes with isFinished true; Cancel keeps the initial values and leaves isFinished
 * false.
 */
package ch.dunes.gui.presentation.input;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * A modal dialog that asks for the parameters of a presentation, one titled section per step: a
 * check box for a boolean, a list of choices for a type that has them, a password field for a
 * "SecureString", an object's name and a button that opens its type's chooser, else a text field
 * (its text converted to the type). Each field is named after its parameter. Finish keeps the values when every "mandatory" field has one and the texts convert.
 */
public class PresentationWizard extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Button and message texts come from this bundle, which every wizard shares.
	 */
	private static final Localizator bundle = new Localizator(PresentationWizard.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	protected ParameterPresentation presentation = new ParameterPresentation();
	/**
	 * Before finish these are the initial values; a finish that passes its checks overwrites them
	 * with the entered ones, even if canFinish then keeps the dialog open.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, String> labels = new HashMap<String, String>();
	/**
	 * Filled by showDialog and keyed by parameter name; finish looks each field up here.
	 */
	private final Map<String, JComponent> fields = new LinkedHashMap<String, JComponent>();
	private String info;
	/**
	 * Set only when finish passes its checks and canFinish agrees.
	 */
	private boolean finished;

	public PresentationWizard(Frame owner) {
		// true makes the dialog modal, so setVisible in showDialog returns only once the dialog is
		// disposed.
		super(owner, true);
	}

	/**
	 * The starters as values of the workflow's inputs: each starter goes to the inputs of its type.
	 */
	public static Collection<Attribute> createAdditionalAttributes(Workflow workflow, Collection<Attribute> starters) {
		List<Attribute> result = new ArrayList<Attribute>();
		// Every input that matches a starter's type gets that starter's value, so two starters of
		// one type give two attributes with the same input name, in starter order; null starters
		// or null inputs give an empty list.
		if (starters != null && workflow.getParameters() != null) {
			for (Attribute starter : starters) {
				for (IParameter input : workflow.getParameters()) {
					// Inputs with no type never match.
					if (input.getType() != null && input.getType().equals(starter.getType())) {
						result.add(new Attribute(input.getName(), input.getType(), starter.getValue()));
					}
				}
			}
		}
		return result;
	}

	/** A text of the client's bundle. */
	protected static String text(String key, Object... arguments) {
		return bundle.getResourceString(key, arguments);
	}

	public void setPresentation(ParameterPresentation presentation) {
		this.presentation = presentation;
	}

	/** The value that a field shows first. */
	protected void setInitialValue(String parameterName, Object value) {
		values.put(parameterName, value);
	}

	/** The default value that the presentation gives a parameter, null when none. */
	protected static Object getDefaultValue(PresentationParameter parameter) {
		TypeQualifierValue value = parameter.getTypeQualifierValue(TQDefaultValue.NAME);
		return value == null ? null : value.getValue();
	}

	protected void setLabel(String parameterName, String label) {
		labels.put(parameterName, label);
	}

	protected void setInfo(String info) {
		this.info = info;
	}

	/** The value of a parameter: the one shown first, once finished the one given. */
	public Object getValue(String parameterName) {
		return values.get(parameterName);
	}

	public boolean isFinished() {
		return finished;
	}

	/** The choices of a type's list; null when the type is typed in. */
	protected List<?> getChoices(String type) {
		return null;
	}

	/** Opens the chooser of an object type and gives the object chosen (null: cancelled); null when the type is typed in. */
	protected Supplier<Object> getChooser(String type) {
		return null;
	}

	/** Checks the values given before the dialog closes; false keeps it open. */
	protected boolean canFinish() {
		return true;
	}

	/** Builds the fields of the presentation and shows the dialog until it is finished or cancelled. */
	public void showDialog() {
		JPanel steps = new JPanel();
		steps.setLayout(new BoxLayout(steps, BoxLayout.Y_AXIS));
		// The info text, when set, heads the form above the steps.
		if (info != null) {
			steps.add(new JLabel(info));
		}
		for (PresentationElement step : presentation.getElements()) {
			JPanel panel = new JPanel(new GridBagLayout());
			// A step with no title still gets a border, with an empty title.
			panel.setBorder(BorderFactory.createTitledBorder(step.getTitle() == null ? "" : step.getTitle()));
			int row = 0;
			for (PresentationParameter parameter : step.getParameters()) {
				String name = parameter.getParameterName();
				JComponent field = createField(parameter.getParameter().getType(), values.get(name));
				field.setName(name);
				fields.put(name, field);
				// Without a label set through setLabel, the parameter name itself is shown.
				String label = labels.containsKey(name) ? labels.get(name) : name;
				// Labels sit in column 0 and never stretch; fields in column 1 take all extra
				// width (weightx 1) and fill it.
				panel.add(new JLabel(label), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(2, 4, 2, 8), 0, 0));
				panel.add(field, new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST,
						GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 4), 0, 0));
			}
			steps.add(panel);
		}
		// The glue takes any extra height, so the steps stay at the top.
		steps.add(Box.createVerticalGlue());
		JButton finish = new JButton(text("FINISH"));
		finish.setName("finish");
		finish.addActionListener(e -> finish());
		JButton cancel = new JButton(text("CANCEL_ACTION"));
		cancel.setName("cancel");
		// Cancel disposes without reading the fields, so values keep their initial entries and
		// finished stays false.
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(finish);
		// Pressing Enter in a field triggers Finish.
		getRootPane().setDefaultButton(finish);
		getContentPane().add(new JScrollPane(steps), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		// The width is at least 460 and the height is the packed one plus 20, capped at 600:
		// packed 380 by 700 becomes 460 by 600, and the scroll pane handles the rest.
		setSize(Math.max(getWidth(), 460), Math.min(getHeight() + 20, 600));
		setLocationRelativeTo(getOwner());
		// Blocks here until finish or Cancel disposes the modal dialog.
		setVisible(true);
	}

	private JComponent createField(String type, Object value) {
		List<?> choices = getChoices(type);
		Supplier<Object> chooser = getChooser(type);
		// A chooser wins over every other kind, even for a boolean type; then comes boolean, then
		// a choice list, else a text field.
		if (chooser != null) {
			return new ObjectField(value, chooser);
		} else if ("boolean".equals(type)) {
			return new JCheckBox("", Boolean.TRUE.equals(value));
		} else if (choices != null) {
			JComboBox<Object> combo = new JComboBox<Object>(choices.toArray());
			// On this non-editable combo, a value not among the choices leaves the selection as it
			// was, and null clears it.
			combo.setSelectedItem(value);
			combo.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object v, int i, boolean s, boolean f) {
					// Categories are shown by their path; other values go through the default
					// renderer.
					return super.getListCellRendererComponent(list, v instanceof DunesCategory
							? ((DunesCategory<?, ?>) v).getPath() : v, i, s, f);
				}
			});
			return combo;
		}
		JTextField text = "SecureString".equals(type) ? new JPasswordField(24) : new JTextField(24);
		// The initial value is turned into text by the shared converter for the field's type.
		text.setText(value == null ? "" : TypeConverter.getSharedConverter().toString(type, value));
		return text;
	}

	/** Reads the fields; shows what is wrong and stays open, else closes as finished. */
	protected void finish() {
		Map<String, Object> given = new HashMap<String, Object>();
		// Walks the presentation's parameters rather than the fields map, and collects into a
		// local map, so a failing field leaves values untouched.
		for (Iterator<PresentationParameter> i = presentation.getAllPresentationParameter(); i.hasNext();) {
			PresentationParameter parameter = i.next();
			String name = parameter.getParameterName();
			String type = parameter.getParameter().getType();
			JComponent field = fields.get(name);
			Object value;
			if (field instanceof JCheckBox) {
				value = ((JCheckBox) field).isSelected();
			} else if (field instanceof ObjectField) {
				value = ((ObjectField) field).value;
			} else if (field instanceof JComboBox) {
				value = ((JComboBox<?>) field).getSelectedItem();
			} else {
				String text = ((JTextComponent) field).getText();
				try {
					// Blank or spaces-only text counts as no value rather than being converted.
					value = text.trim().isEmpty() ? null : TypeConverter.getSharedConverter().toObject(type, text, null);
				} catch (IllegalArgumentException e) {
					showError(text("INVALID_VALUE", name, text));
					return;
				}
			}
			TypeQualifierValue mandatory = parameter.getTypeQualifierValue("mandatory");
			// Only a qualifier whose content is exactly "true" makes a field mandatory; a check
			// box always gives a value, so it never fails here.
			if (value == null && mandatory != null && "true".equals(mandatory.getContentValue())) {
				showError(text("MANDATORY_VALUE", labels.containsKey(name) ? labels.get(name) : name));
				return;
			}
			given.put(name, value);
		}
		// Entered values are stored before canFinish runs, so an override can read them through
		// getValue.
		values.putAll(given);
		if (canFinish()) {
			finished = true;
			dispose();
		}
	}

	protected void showError(String text) {
		JOptionPane.showMessageDialog(this, text, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/** An object's name, read-only, and a button that opens the chooser; the object chosen is the value. */
	private static class ObjectField extends JPanel {
		private static final long serialVersionUID = 1L;
		private final JTextField name = new JTextField(24);
		private Object value;

		ObjectField(Object value, Supplier<Object> chooser) {
			super(new BorderLayout());
			name.setEditable(false);
			setValue(value);
			JButton choose = new JButton("...");
			choose.addActionListener(e -> {
				Object chosen = chooser.get();
				if (chosen != null) {
					setValue(chosen);
				}
			});
			add(name, BorderLayout.CENTER);
			add(choose, BorderLayout.EAST);
		}

		private void setValue(Object value) {
			this.value = value;
			// The object's toString is shown; null shows an empty field.
			name.setText(value == null ? "" : value.toString());
		}
	}
}
