/*
 * Holds a qualifier's value in only one form at a time: each setter stores its own form and clears
 * the other. The getters return the stored form, or convert the other form through the shared
 * TypeConverter on every call without caching the result.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * A qualifier set on a parameter, with its value of a type: kept as text (as stored) or as an
 * object (as edited); each form is made from the other by the {@link TypeConverter}.
 */
public class TypeQualifierValue implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TypeQualifier typeQualifier;
	private String type;
	private String contentValue;
	private Object value;

	public TypeQualifierValue(TypeQualifier typeQualifier) {
		this.typeQualifier = typeQualifier;
	}

	/** A qualifier with a fixed text value, e.g. ("mandatory", "boolean", "true"). */
	public static TypeQualifierValue createStaticTypeQualifierValue(String name, String type, String contentValue) {
		// A fresh TypeQualifier is made for the name, so two values with equal names get separate
		// qualifier objects.
		TypeQualifierValue value = new TypeQualifier(name).createDefaultValue();
		value.setType(type);
		value.setContentValue(contentValue);
		return value;
	}

	public TypeQualifier getTypeQualifier() {
		return typeQualifier;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setContentValue(String contentValue) {
		this.contentValue = contentValue;
		// Clearing the object makes getValue parse this text anew, so the two forms cannot
		// disagree.
		this.value = null;
	}

	public void setValue(Object value) {
		this.value = value;
		this.contentValue = null;
	}

	public String getContentValue() {
		return contentValue != null ? contentValue : TypeConverter.getSharedConverter().toString(type, value);
	}

	public Object getValue() {
		// The context is null, so an object type never becomes an object here. Type "AD:User" with
		// text "42" gives back "42", while type "number" with text "3" gives 3.0.
		return value != null ? value : TypeConverter.getSharedConverter().toObject(type, contentValue, null);
	}
}
