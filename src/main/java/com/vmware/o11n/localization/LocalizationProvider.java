/*
 * Hands localization work to the server factory it was built with; the provider keeps no other
 * state.
 */
package com.vmware.o11n.localization;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.util.DunesServerException;

/**
 * The localized texts of a server's workflows, kept by the server as resource elements.
 */
public class LocalizationProvider {

	private final IVSOFactory factory;

	public LocalizationProvider(IVSOFactory factory) {
		this.factory = factory;
	}

	/**
	 * Copies the localization resources of a workflow for another; the category made for them,
	 * null when the first has none.
	 */
	public ResourceElementCategory copyResources(Workflow from, Workflow to) throws DunesServerException {
		// Only the two workflow ids are passed on; the factory does the copy and chooses the
		// category.
		return factory.copyLocalizationResources(from.getId(), to.getId());
	}
}
