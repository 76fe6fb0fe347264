/* Stand-in for the orchestration server's plug-in SDK (the host hands these types in); not the real SDK. */
package ch.dunes.vso.sdk.api;

public enum HasChildrenResult {
	Yes, No, Unknown
}
