/*
 * Parses a type name once in the constructor and keeps both parts.
 */
package ch.dunes.model.type;

/**
 * Splits a type "&lt;module&gt;:&lt;plug-in type&gt;" ("AD:User", "Database:Class:Person") at its
 * first colon; a type without one has no module.
 */
public class TypeResolver {
	private final String moduleName;
	private final String sdkType;

	public TypeResolver(String type) {
		int colon = type.indexOf(':');
		moduleName = colon < 0 ? null : type.substring(0, colon);
		// With no colon, colon is -1 and the whole text becomes the plug-in type.
		// "Database:Class:Person" gives module "Database" and type "Class:Person".
		sdkType = type.substring(colon + 1);
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getSdkType() {
		return sdkType;
	}
}
