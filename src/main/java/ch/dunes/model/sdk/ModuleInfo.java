/*
 * Holds what the server reports about one plug-in. The name, display name and inventory flag are
 * set once in the constructor, while the image table stays open to additions afterwards.
 */
package ch.dunes.model.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A plug-in that the server hosts: its name, the name it shows, whether it has an inventory, and
 * its images ("module" for itself, "type:&lt;plug-in type&gt;" for its types).
 */
public class ModuleInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String moduleName;
	private final String moduleDisplayName;
	private final boolean inventory;
	/**
	 * Keys follow the scheme in the class comment. putImage replaces any image under the same key,
	 * getImage gives null for an unknown key, and the arrays are kept as passed in.
	 */
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	public ModuleInfo(String moduleName, String moduleDisplayName, boolean inventory) {
		this.moduleName = moduleName;
		this.moduleDisplayName = moduleDisplayName;
		this.inventory = inventory;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleDisplayName() {
		return moduleDisplayName;
	}

	public boolean hasInventory() {
		return inventory;
	}

	public byte[] getImage(String key) {
		return images.get(key);
	}

	public void putImage(String key, byte[] image) {
		images.put(key, image);
	}
}
