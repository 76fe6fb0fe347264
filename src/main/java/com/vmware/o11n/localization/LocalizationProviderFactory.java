/*
 * Builds a new provider around the given factory on each call; nothing is cached or shared.
 */
package com.vmware.o11n.localization;

import ch.dunes.model.IVSOFactory;

/**
 * Gives the localization provider of a server.
 */
public class LocalizationProviderFactory {

	public static LocalizationProvider getLocalizationProvider(IVSOFactory factory) {
		return new LocalizationProvider(factory);
	}
}
