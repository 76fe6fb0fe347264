package ch.dunes.plugin.database;

import ch.dunes.util.IPropertyBean;
import ch.dunes.util.NoSuchPropertyException;

import java.util.HashMap;
import java.util.Hashtable;

import org.hibernate.MappingException;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * This class compose the persistent-object we give to VSO engine
 * because the nature of its datas.
 * It provides property handling, serialization, object-casting...
 *
 */
public class PersistentObject extends HashMap implements IPropertyBean {

    /**
     * Entity state lives in the map itself, keyed by property name. Hibernate fills it through
     * PersistentObjectInstantiator.
     */
    private static final long serialVersionUID = 1L;
    protected String sdkType = null;
    protected PersistentClass persistentClass = null;

    public PersistentObject(PersistentClass persistentClass, String sdkType) {
        super();
        this.persistentClass = persistentClass;
        this.sdkType = sdkType;
    }

    public PersistentClass getPersistentClass() {
        return persistentClass;
    }

    public String getType() {
        return sdkType;
    }

    /**
     * Narrows a Number to the mapped type, e.g. a Double 3.0 set on an integer property is stored
     * as Integer 3. The value must be a Number or null for integer and long properties; null is
     * kept. getProperty() does not cover the identifier, so a MappingException falls back to the
     * id property.
     */
    protected Object castNumberIfNecessary(String propertyName, Object value) {
        Property property = null;

        try {
            property = persistentClass.getProperty(propertyName);
        } catch (MappingException e) {
            if (persistentClass.hasIdentifierProperty()) {
                Property idProperty = persistentClass.getIdentifierProperty();
                if (idProperty.getName().equals(propertyName)) {
                    property = idProperty;
                }
            }
        }

        if (property == null || value == null)
            return value;

        if (property.getType().getName().equals("integer"))
            return ((Number) value).intValue();
        else if (property.getType().getName().equals("long"))
            return ((Number) value).longValue();
        else
            return value;
    }

    protected String getIdPropertyName() {
        if (persistentClass.hasIdentifierProperty()) {
            Property property = persistentClass.getIdentifierProperty();
            return property.getName();
        }

        return null;
    }

    /**
     * A name is valid if it is a mapped property or the identifier name. Null is never valid.
     */
    protected boolean checkProperty(String property) {
        if (property != null) {
            try {
                persistentClass.getProperty(property);
                return true;
            } catch (MappingException e) {
                String idProperty = getIdPropertyName();
                if (idProperty != null && idProperty.equals(property))
                    return true;

                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the id of the entity
     *
     * @return The id of the entity.
     */
    public Object getId() {
        // Entities without an identifier property always throw here, because a null name fails
        // checkProperty().
        try {
            // Retrieves the id property of the Object
            // Sample, the "id" of the particular "Person"
            return getProperty(getIdPropertyName());
        } catch (NoSuchPropertyException e) {
            throw new RuntimeException("getId() --> Unable to retrieve id, property name '" + getIdPropertyName() + "'", e);
        }
    }

    /**
     * Returns the properties of an entity.
     *
     * @return A `HashMap` instance that contains all the properties of the entity.
     */
    public HashMap<String, Object> getProperties() {
        // Returns a copy, so changing the result leaves the entity unchanged; null values are
        // kept.
        HashMap<String, Object> result = new HashMap<String, Object>();
        // Iterates through all the parameters of THIS object
        for (Object attributeObject : this.keySet()) {
            String name = attributeObject.toString();

            result.put(name, this.get(name));
        }
        return result;
    }

    /**
     * Gets the value of a single property of an entity.
     *
     * @param propertyName The name of the property to get value of.
     * @return The property value.
     * @throws ch.dunes.util.NoSuchPropertyException Thrown if the property name does not exist.
     */
    public Object getProperty(String propertyName) throws NoSuchPropertyException {
        if (checkProperty(propertyName)) {
            return this.get(propertyName);
        } else {
            throw new NoSuchPropertyException();
        }
    }

    /**
     * Sets the value of a single property of an entity.
     *
     * @param propertyName The name of the property to set value of.
     * @param value        The value to assign to the property.
     * @throws ch.dunes.util.NoSuchPropertyException Thrown if the property name does not exist.
     */
    public void setProperty(String propertyName, Object value) throws NoSuchPropertyException {
        if (checkProperty(propertyName)) {
            this.put(propertyName, castNumberIfNecessary(propertyName, value));
        } else {
            throw new NoSuchPropertyException();
        }
    }

    /**
     * Converts an entity to a `Hashtable` instance.
     * Could be very long depending of the entity's attributes size.
     *
     * @return A `Hashtable` instance containing properties and values of entity.
     */
    public Hashtable toProperties() {
        // Null values are skipped because Hashtable rejects them.
        Hashtable result = new Hashtable();
        for (Object attributeObject : this.keySet()) {
            String name = attributeObject.toString();

            if (this.get(name) != null) {
                result.put(name, this.get(name));
            }
        }
        return result;
    }

    /**
     * Returns a representation of an entity as a string.
     *
     * @return The string representation of the entity.
     */
    @Override
    public String toString() {
        return getPersistentClass().getEntityName() + "[" + getId() + "]";
    }

    /**
     * Returns an `int` value that is the hash code of this entity.
     *
     * @return An `int` value that is the hash code of this entity.
     */
    @Override
    public int hashCode() {
        // Built only from the entity name and the id, so the id must be set before the object goes
        // into a hash-based collection. An int overflow in the sum just wraps.
        int hash = 0;
        try {
            hash = getPersistentClass().getEntityName().hashCode();
            hash += getId().hashCode();

            return hash;
        } catch (Exception e) {
            throw new RuntimeException("hashCode() --> Unable to generate hashCode, entityName : '" + ((getPersistentClass() != null) ? getPersistentClass().getEntityName() : "persistentClass is null") + "', id : '" + getId() + "'", e);
        }
    }

}
