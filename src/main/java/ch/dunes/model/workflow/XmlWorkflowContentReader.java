/*
 * Parses the XML with the standard DOM parser, then replaces, in order, the workflow's allowed
 * operations, its inputs and its presentation. Inputs are read first because presentation
 * parameters are matched to them by name. Qualifier values keep their text; converting that text
 * into an object is left to TypeQualifierValue.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a workflow's stored definition (written by {@link XmlWorkflowContentWriter}) into the
 * workflow: its inputs, presentation and allowed operations.
 */
public class XmlWorkflowContentReader {

	public void loadWorkflowFromDBContent(Workflow workflow, String xml) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			// Any parser failure, including a null or malformed text, becomes one
			// IllegalArgumentException before the workflow is touched.
			throw new IllegalArgumentException("Unreadable workflow content: " + e.getMessage(), e);
		}
		// A missing attribute gives null here, not the empty string that getAttribute would
		// return.
		workflow.setAllowedOperations(root.hasAttribute("allowed-operations") ? root.getAttribute("allowed-operations") : null);
		workflow.getParameters().clear();
		for (Element p : elements(root, "param")) {
			// Inputs start with no value, in the document order of the param elements.
			workflow.getParameters().add(new Attribute(p.getAttribute("name"), p.getAttribute("type"), null));
		}
		ParameterPresentation presentation = new ParameterPresentation();
		for (Element s : elements(root, "p-step")) {
			PresentationElement step = new PresentationElement(s.hasAttribute("title") ? s.getAttribute("title") : null);
			for (Element p : elements(s, "p-param")) {
				String name = p.getAttribute("name");
				IParameter parameter = null;
				// The loop has no break, so with two inputs of the same name the last one wins.
				for (Attribute a : workflow.getParameters()) {
					if (a.getName().equals(name)) {
						parameter = a;
					}
				}
				// A name with no matching input still gets a parameter, with a null type.
				PresentationParameter pp = new PresentationParameter(parameter != null ? parameter : new Attribute(name, null, null));
				for (Element q : elements(p, "p-qual")) {
					String qualifier = q.getAttribute("name");
					// Only the default-value qualifier gets its own subclass; any other name gets
					// a plain TypeQualifier.
					TypeQualifierValue value = (TQDefaultValue.NAME.equals(qualifier) ? new TQDefaultValue()
							: new TypeQualifier(qualifier)).createDefaultValue();
					value.setType(q.hasAttribute("type") ? q.getAttribute("type") : null);
					// An element with no text gives an empty string here, not null.
					value.setContentValue(q.getTextContent());
					pp.addTypeQualifierValue(value);
				}
				step.getParameters().add(pp);
			}
			presentation.addElement(step);
		}
		workflow.setPresentation(presentation);
	}

	private static List<Element> elements(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		// getElementsByTagName searches all descendants in document order, not only the direct
		// children.
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
