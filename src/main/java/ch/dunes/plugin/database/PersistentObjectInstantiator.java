/*
 * generateMap is the hook DynamicMapInstantiator uses to create an entity's map. Overriding it
 * makes each map this instantiator builds a PersistentObject that carries the mapping and SDK type
 * given at construction.
 */
package ch.dunes.plugin.database;

import java.util.Map;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.DynamicMapInstantiator;

public class PersistentObjectInstantiator extends DynamicMapInstantiator {

    private static final long serialVersionUID = 1L;
    
    protected PersistentClass persistentClass;
    protected String sdkType;

    public PersistentObjectInstantiator(
            PersistentClass mappingInfo,
            String sdkType
    ) {
        super(mappingInfo);
        this.persistentClass = mappingInfo;
        this.sdkType = sdkType;
    }

    protected Map generateMap() {
        return new PersistentObject(persistentClass, sdkType);
    }
}
