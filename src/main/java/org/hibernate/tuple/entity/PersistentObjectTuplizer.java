/*
 * Only the instantiator differs from the dynamic-map tuplizer; everything else is inherited.
 */
package org.hibernate.tuple.entity;

import ch.dunes.plugin.database.DatabasePluginAdaptor;
import ch.dunes.plugin.database.PersistentObjectInstantiator;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.Instantiator;

/**
 * Dynamic-map tuplizer named by the database plug-in's mappings: Hibernate builds every row as a
 * PersistentObject whose SDK type is "&lt;plug-in name&gt;:&lt;entity name&gt;". It sits in Hibernate's
 * package because the constructor of DynamicMapEntityTuplizer is package-private. The plug-in
 * name comes from the adaptor registered for the context class loader, which the adaptor sets
 * while it builds the session factory.
 */
public class PersistentObjectTuplizer extends DynamicMapEntityTuplizer {

	public PersistentObjectTuplizer(EntityMetamodel entityMetamodel, PersistentClass persistentClass) {
		super(entityMetamodel, persistentClass);
	}

	@Override
	protected Instantiator buildInstantiator(PersistentClass persistentClass) {
		// The lookup uses the context class loader of the thread building the tuplizer, so that
		// loader must be the one the adaptor registered.
		DatabasePluginAdaptor adaptor = DatabasePluginAdaptor.getAdaptorForClassLoader(Thread.currentThread().getContextClassLoader());
		// For plug-in "db" and entity "Customer", the type name is "db:Customer".
		return new PersistentObjectInstantiator(persistentClass, adaptor.getPluginName() + ":" + persistentClass.getEntityName());
	}
}
