/*
 * Has a single constant, so a conversion context can take no other value.
 */
package ch.dunes.model.type;

/**
 * Where converted objects go: to a remote client.
 */
public enum ConvertorContext {
	REMOTE_CONTEXT
}
