/*
 * Parses one XML string with the JDK DOM parser into a ScriptModule that has no category. The
 * module name is kept on the reader, so it must be read after readFromXml, and the next call
 * overwrites it.
 */
package ch.dunes.model.dunes.xml;

import ch.dunes.model.dunes.ScriptModule;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads an action from its stored XML:
 * {@code <script-module id="..." name="..." version="..." module="<module name>"/>}. The module is
 * given by name only; after reading, {@link #getScriptModuleCategoryName()} gives it.
 */
public class XmlScriptModuleReader {

	private String scriptModuleCategoryName;

	public Object readFromXml(String xml) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!"script-module".equals(root.getTagName())) {
			// Any other root element is rejected before anything is stored, so the previous module
			// name is kept.
			throw new IllegalArgumentException("Not an action: <" + root.getTagName() + ">");
		}
		// DOM getAttribute gives an empty string, not null, when an attribute is missing.
		scriptModuleCategoryName = root.getAttribute("module");
		// A null category keeps the new action out of every module list.
		ScriptModule module = new ScriptModule(root.getAttribute("id"), root.getAttribute("name"), null);
		module.setVersion(root.getAttribute("version"));
		return module;
	}

	public String getScriptModuleCategoryName() {
		return scriptModuleCategoryName;
	}
}
