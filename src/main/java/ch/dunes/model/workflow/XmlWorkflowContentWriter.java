/*
 * Builds a DOM tree that mirrors the workflow, then serializes it with indentation through a
 * Transformer. Allowed operations, step titles, qualifier types and qualifier texts are written
 * only when they are not null. The reader turns an omitted text into an empty string and every
 * other omitted value into null. The input and presentation elements are always present, even when
 * empty.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeQualifierValue;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a workflow's stored definition:
 * {@code <workflow allowed-operations=".."><input><param name=".." type=".."/></input>
 * <presentation><p-step title=".."><p-param name=".."><p-qual name=".." type="..">text</p-qual>
 * </p-param></p-step></presentation></workflow>}.
 */
public class XmlWorkflowContentWriter {

	public String getXmlContentFromWorkflow(Workflow workflow) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("workflow");
			if (workflow.getAllowedOperations() != null) {
				root.setAttribute("allowed-operations", workflow.getAllowedOperations());
			}
			doc.appendChild(root);
			Element input = child(root, "input");
			for (Attribute parameter : workflow.getParameters()) {
				Element p = child(input, "param");
				p.setAttribute("name", parameter.getName());
				// Parameters are written in list order, and the reader keeps that order.
				p.setAttribute("type", parameter.getType());
			}
			Element presentation = child(root, "presentation");
			// A null presentation still yields an empty presentation element.
			if (workflow.getPresentation() != null) {
				for (PresentationElement step : workflow.getPresentation().getElements()) {
					Element s = child(presentation, "p-step");
					if (step.getTitle() != null) {
						s.setAttribute("title", step.getTitle());
					}
					for (PresentationParameter parameter : step.getParameters()) {
						Element p = child(s, "p-param");
						p.setAttribute("name", parameter.getParameterName());
						for (TypeQualifierValue value : parameter.getTypeQualifierValues()) {
							Element q = child(p, "p-qual");
							q.setAttribute("name", value.getTypeQualifier().getName());
							if (value.getType() != null) {
								q.setAttribute("type", value.getType());
							}
							if (value.getContentValue() != null) {
								// getContentValue turns an edited object into text through the
								// shared TypeConverter, so a Date value is written as an ISO date
								// and time.
								q.setTextContent(value.getContentValue());
							}
						}
					}
				}
			}
			StringWriter out = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			// Any exception inside, from building the tree or writing it out, becomes one
			// IllegalStateException with its cause kept.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Element child(Element parent, String name) {
		// The parent's document creates the element, which is then appended last, so siblings keep
		// the order of the calls.
		Element e = parent.getOwnerDocument().createElement(name);
		parent.appendChild(e);
		return e;
	}
}
