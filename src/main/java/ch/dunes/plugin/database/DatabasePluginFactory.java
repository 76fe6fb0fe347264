/*
 * Serves entity, mapping and paging lookups for a plug-in over one shared Hibernate session. Type
 * strings are dispatched on the "Class:", "Cursor:" and "Relation:" prefixes. Large tables are
 * split into DatabaseCursor pages, which are kept in an in-memory registry keyed by cursor id.
 * findRelation must create a page before find or findRelation can resolve its id. Each database
 * access runs in its own transaction inside a block synchronized on the session. A failure rolls
 * back and rethrows to an outer catch, which logs it and returns null, or No for
 * hasChildrenInRelation.
 */
package ch.dunes.plugin.database;

import ch.dunes.reflection.Reflector;
import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabasePluginFactory implements IPluginFactory {
	
	protected static Logger log = LoggerFactory.getLogger(DatabasePluginFactory.class);
	
    /**
     * Types are matched with startsWith, and the entity name is the text after the first colon, so
     * "Class:Person" and "Cursor:Person" both give the entity "Person".
     */
    protected static final String CLASS_PREFIX = "Class:";
    protected static final String CURSOR_PREFIX = "Cursor:";
    protected static final String RELATION_PREFIX = "Relation:";

    /**
     * Holds every page created by findRelation, keyed by DatabaseCursor.getId(). find and
     * findRelation resolve "Cursor:" ids only from this table, so an id that was never registered
     * resolves to null.
     */
    private Hashtable<String, DatabaseCursor> databaseCursors = new Hashtable<String, DatabaseCursor>();

    private DatabasePluginAdaptor adaptor;
    private String pluginName;
    private Configuration hibernateConfig;
    private Session hibernateSession;
    private SessionFactory hibernateSessionFactory;
    private IPluginNotificationHandler notificationHandler;
    /**
     * Serves both as page size and as the row threshold above which tables are paged. With a limit
     * of zero, any non-empty table makes the page count division throw, which the outer catch
     * turns into null.
     */
    private int fetchLimit;

    
    public DatabasePluginFactory(DatabasePluginAdaptor adaptor, 
    		String pluginName, 
    		Configuration hibernateConfig, 
    		SessionFactory sessionFactory, 
    		Session hibernateSession, 
    		IPluginNotificationHandler notificationHandler, 
    		int fetchLimit) {
        this.adaptor = adaptor;
        this.pluginName = pluginName;
        this.hibernateConfig = hibernateConfig;
        this.hibernateSessionFactory = sessionFactory;
        this.hibernateSession = hibernateSession;
        this.notificationHandler = notificationHandler;
        this.fetchLimit = fetchLimit;
    }
    
    public DatabasePluginAdaptor getAdaptor() {
    	return adaptor;
    }



    protected Configuration getHibernateConfig() {
        return hibernateConfig;
    }

    /**
     * The session object itself is the monitor, so every session use in this class is serialized,
     * including the flush, clear and refresh calls.
     */
    protected Object getSessionLocker() {
        return hibernateSession;
    }

    protected SessionFactory getHibernateSessionFactory() {
        return hibernateSessionFactory;
    }

    protected Session getHibernateSession() {
        return hibernateSession;
    }

    protected IPluginNotificationHandler getNotificationHandler() {
        return notificationHandler;
    }


    /**
     * Flushes and disconnects the Hibernate session.
     */
    public void uninstall() {
    	
        // The session is flushed before it is disconnected, so pending changes are written while
        // the JDBC connection is still held.
        synchronized (getSessionLocker()) {
            getHibernateSession().flush();
            getHibernateSession().disconnect();
        }
    }

    /**
     * Returns the name of the plug-in.
     *
     * @return The plug-in's name
     */
    public String getPluginName() {
        return pluginName;
    }

    /**
     * Finds the entity that matches given type and id.
     *
     * @param type The type name of the entity to find.
     * @param id   The id of the entity to find.
     * @return The found entity, or null if none found.
     */
    public Object find(String type, String id) {

        try {
            // For "Class:" the id is taken as an entity name, and the Hibernate mapping descriptor
            // is returned rather than a row.
            if (type.startsWith(CLASS_PREFIX)) {
                // Returns the PersistentClass object for a given SDK type
                return PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), id);
            }

            // A cursor lookup touches no database; it only reads the in-memory registry filled by
            // findRelation.
            if (type.startsWith(CURSOR_PREFIX)) {
                return databaseCursors.get(id);
            }

            // Returns the PersistentObject object for a given SDK type and id

            PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), type);

            // Here type is itself the entity name. Mappings without an identifier cannot be loaded
            // by id, so the exception ends in the outer catch and null is returned.
            if (!persistentClass.hasIdentifierProperty()) {
                throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
            }

            // When we can not retrieve the id's property type
            // the id(String type) will be always a String type.
            Serializable databaseId = PersistentObjectHelper.convertIdFromString(persistentClass, id);

            // The id string is converted to the identifier's Java type first, for example "42" to
            // Integer 42 for an integer id, so that get matches. Non-numeric text for a numeric id
            // throws NumberFormatException and yields null.
            Transaction transaction = null;
            synchronized (getSessionLocker()) {
                try {
					transaction = getHibernateSession().beginTransaction();
					// get returns null when no row has that id. The cast expects map entities of
					// this mapping to be PersistentObject instances, as
					// PersistentObjectInstantiator creates.
					PersistentObject persistentObject = (PersistentObject) getHibernateSession().get(type, databaseId);
                    transaction.commit();
                    return persistentObject;
				} catch (Exception e) {
                    // transaction is still null when beginTransaction itself failed. Rethrowing
                    // sends the error to the outer catch, so an error and a missing row both reach
                    // the caller as null.
                    if (transaction != null)
                        transaction.rollback();
                    throw e;
				}
			}
        } catch (Exception e) {
            log.error("find() --> ", e);
            return null;
        }

    }

    /**
     * Finds entities related to the entity that matches given type and id.
     *
     * @param type        The type name of the entity to find.
     * @param id          The id of the entity to find.
     * @param relatedType The type name of related entities to find.
     * @return The found related entities, or null if none found.
     */
    public List<?> findRelation(String type, String id, String relatedType) {

        try {
            // A null id stands for the root, whose only child is the mapping descriptor of
            // relatedType, returned as a one-element list.
            if (id == null) {
                return Arrays.asList(new PersistentClass[]{PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), relatedType)});
            }
            String entityName;

            // A plain type, without a prefix, is accepted only for "Relation:" lookups, where it
            // names the parent entity directly. Any other combination throws and yields null.
            if (type.startsWith(CLASS_PREFIX) || type.startsWith(CURSOR_PREFIX)) {
                entityName = type.substring(type.indexOf(":") + 1);
            } else if (relatedType.startsWith(RELATION_PREFIX)) {
                entityName = type;
            } else {
                throw new Exception("findRelation() --> Error in vso.xml, type doesn't match '" + CLASS_PREFIX + "' or '" + CURSOR_PREFIX + "' pre-defined name");
            }

            // Returns the PersistentClass object for a given SDK type
            PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), entityName);

            if (!persistentClass.hasIdentifierProperty()) {
                throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
            }

            // The parent is loaded through find, so a missing parent makes checkProperty throw and
            // the result is null. A single related entity becomes a one-element list, and a Set is
            // copied into a Vector. A null value, or a value of any other kind, gives null.
            if (relatedType.startsWith(RELATION_PREFIX)) {
                relatedType = relatedType.substring(relatedType.indexOf(":") + 1);
                PersistentObject parent = (PersistentObject) find(type, id);
                if (parent.checkProperty(relatedType)) {
                    Object returnedObject;
                    try {
                        returnedObject = parent.getProperty(relatedType);
                    } catch (NoSuchPropertyException e) {
                        returnedObject = null;
                    }

                    if (returnedObject instanceof PersistentObject) {
                        return Arrays.asList(returnedObject);
                    } else if (returnedObject instanceof Set) {
                        return new Vector<Object>((Set) returnedObject);
                    }
                }
                return null;
            } else {
                // Asking for cursors only counts rows. Pages are created only when the count
                // exceeds fetchLimit; otherwise null is returned, and the rows are listed directly
                // by the branch below.
                if (relatedType.startsWith(CURSOR_PREFIX)) {

                    Transaction transaction = null;
                    long nbRows;
                    synchronized (getSessionLocker()) {
                        try {
                            transaction = getHibernateSession().beginTransaction();
                            Query query = getHibernateSession().createQuery("select count(*) from " + entityName);
                            nbRows = (Long) query.uniqueResult();
                            transaction.commit();
                        } catch (Exception e) {
                            if (transaction != null)
                                transaction.rollback();
                            throw e;
                        }
                    }

                    boolean fetchLimitReached = nbRows > fetchLimit;
                    if (fetchLimitReached) {
                        // Ceiling division: 250 rows with a limit of 100 gives (250+99)/100 = 3
                        // pages, with indexes 0 to 2.
                        long pagesCount = (nbRows + fetchLimit - 1) / fetchLimit;

                        Vector<DatabaseCursor> finderObjects = new Vector<DatabaseCursor>();

                        for (int pageIndex = 0; pageIndex < pagesCount; pageIndex++) {
                            // Each page is registered before it is returned, so a later find or
                            // findRelation with its id can resolve it.
                            DatabaseCursor databaseCursor = new DatabaseCursor(entityName, fetchLimit, pageIndex);
                            databaseCursors.put(databaseCursor.getId(), databaseCursor);
                            finderObjects.add(databaseCursor);
                        }

                        return finderObjects;
                    } else {
                        return null;
                    }
                } else {
                    List<?> list = null;
                    // A cursor parent fetches only its page. An id missing from the registry makes
                    // getPageIndex throw, which rolls back and yields null.
                    if (type.startsWith(CURSOR_PREFIX)) {
                    	
                    	Transaction transaction = null;
                    	
                        synchronized (getSessionLocker()) {
                            try {
                                transaction = getHibernateSession().beginTransaction();
                                Query query = getHibernateSession().createQuery("from " + entityName);
                                DatabaseCursor cursor = databaseCursors.get(id);
                                query.setMaxResults(fetchLimit);
                                // The offset is pageIndex times the page size, so page 2 with a
                                // limit of 100 reads rows 200 to 299.
                                query.setFirstResult(cursor.getPageIndex() * fetchLimit);
                                list = query.list();
                                transaction.commit();
                            } catch (Exception e) {
                                if (transaction != null)
                                    transaction.rollback();
                                throw e;
                            }
                        }
                                              
                        
                    } else {

                    	Transaction transaction = null;
                        long nbRows;
                        synchronized (getSessionLocker()) {
	                        try {
	                            transaction = getHibernateSession().beginTransaction();
	                            Query query = getHibernateSession().createQuery("select count(*) from " + entityName);
	                            nbRows = (Long) query.uniqueResult();
	                            transaction.commit();
	                        } catch (Exception e) {
                                if (transaction != null)
                                    transaction.rollback();
                                throw e;
	                        }
                        }

                        // Rows are listed directly only when the count is at most fetchLimit.
                        // Larger tables leave list null and are reached only through cursor pages.
                        // The count and the fetch run in separate transactions.
                        boolean fetchLimitReached = nbRows > fetchLimit;
                        if (!fetchLimitReached) {
                            synchronized (getSessionLocker()) {
	                        	try {
	                                transaction = getHibernateSession().beginTransaction();
	                                Query query = getHibernateSession().createQuery("from " + entityName);
			                        list = query.list();
	                                transaction.commit();
	                            } catch (Exception e) {
                                    if (transaction != null)
                                        transaction.rollback();
                                    throw e;
	                            }
                            }      
                        }
                    }
                    return list;
                }
            }
        } catch (Exception e) {
            log.error("findRelation() --> ", e);
            return null;
        }
    }

    /**
     * Checks if an entity has related entities.
     *
     * @param type        The type name of the entity to find.
     * @param id          The id of the entity to find.
     * @param relatedType The type name of related entities to find.
     * @return HasChildrenResult
     */
    public HasChildrenResult hasChildrenInRelation(String type, String id, String relatedType) {

        try {
            // A null id is the root, so it always reports children, matching findRelation, which
            // returns the mapping descriptor there.
            if (id == null) {
                return HasChildrenResult.Yes;
            }

            String entityName;

            // Unlike findRelation, an unsupported type combination only logs a warning and answers
            // No, without throwing.
            if (type.startsWith(CLASS_PREFIX) || type.startsWith(CURSOR_PREFIX)) {
                entityName = type.substring(type.indexOf(":") + 1);
            } else if (relatedType.startsWith(RELATION_PREFIX)) {
                entityName = type;
            } else {
                log.warn("hasChildrenInRelation() --> Error in vso.xml, type doesn't match '" + CLASS_PREFIX + "' or '" + CURSOR_PREFIX + "' pre-defined name");
                return HasChildrenResult.No;
            }

            // The same parent load as findRelation, but only presence is tested: a single entity
            // or a non-empty Set answers Yes. A null value, an empty Set or an unknown property
            // answers No.
            if (relatedType.startsWith(RELATION_PREFIX)) {
                relatedType = relatedType.substring(relatedType.indexOf(":") + 1);
                // Just checks if relation Name have children
                // Fakes a lazy loading.
                PersistentObject parent = (PersistentObject) find(type, id);
                if (parent.checkProperty(relatedType)) {
                    Object returnedObject;
                    try {
                        returnedObject = parent.getProperty(relatedType);
                    } catch (NoSuchPropertyException e) {
                        returnedObject = null;
                    }

                    if (returnedObject instanceof PersistentObject) {
                        return HasChildrenResult.Yes;
                    } else if (returnedObject instanceof Set) {
                        if (((Set) returnedObject).size() > 0) {
                            return HasChildrenResult.Yes;
                        }
                    }
                }
                return HasChildrenResult.No;
            } else {
                // This mirrors findRelation: cursors exist only when the count exceeds fetchLimit.
                if (relatedType.startsWith(CURSOR_PREFIX)) {

                    Transaction transaction = null;
                    long nbRows;
                    synchronized (getSessionLocker()) {
                        try {
                            transaction = getHibernateSession().beginTransaction();
                            Query query = getHibernateSession().createQuery("select count(*) from " + entityName);
                            nbRows = (Long) query.uniqueResult();
                            transaction.commit();
                        } catch (Exception e) {
                            if (transaction != null)
                                transaction.rollback();
                            throw e;
                        }
                    }

                    boolean fetchLimitReached = nbRows > fetchLimit;
                    if (fetchLimitReached) {
                        return HasChildrenResult.Yes;
                    } else {

                        return HasChildrenResult.No;
                    }
                } else {
                    // A cursor node was created only for an existing page, so it is reported as
                    // non-empty without a query.
                    if (type.startsWith(CURSOR_PREFIX)) {
                        return HasChildrenResult.Yes;
                    } else {

                        Transaction transaction = null;
                        long nbRows;
                        synchronized (getSessionLocker()) {
                            try {
                                transaction = getHibernateSession().beginTransaction();
                                Query query = getHibernateSession().createQuery("select count(*) from " + entityName);
                                nbRows = (Long) query.uniqueResult();
                                transaction.commit();
                            } catch (Exception e) {
                                if (transaction != null)
                                    transaction.rollback();
                                throw e;
                            }
                        }

                        // Yes only when 0 < nbRows <= fetchLimit, the case in which findRelation
                        // lists rows directly. With a limit of 100, 0 rows answers No, 50 answers
                        // Yes, and 150 answers No, since those rows are reached through the cursor
                        // relation.
                        boolean fetchLimitReached = nbRows > fetchLimit;
                        if (nbRows > 0 && !fetchLimitReached) {
                            return HasChildrenResult.Yes;
                        } else {
                            return HasChildrenResult.No;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an unknown property or a missing parent, answers No rather
            // than propagating.
            log.error("hasChildrenInRelation() --> ", e);
            return HasChildrenResult.No;
        }
    }

    /**
     * Retrieves all entities matching the given query string.
     *
     * @param entityName  The type name of the entity to find.
     * @param queryString The query to use to search for entities.
     * @return A QueryResult instance containing details and found entities of the query.
     */
    public QueryResult findAll(String entityName, String queryString) {
        try {

            PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(getHibernateConfig(), entityName);

            if (!persistentClass.hasIdentifierProperty()) {
                throw new Exception("persistentClass : '" + persistentClass + "' has no identifier property");
            }

            String clauseWhere = null;
            String likePattern = null;
            // Only a non-empty string other than "undefined" (matched ignoring case) adds a
            // filter; otherwise every row of the entity matches.
            if (queryString != null && !queryString.equals("") && !queryString.equalsIgnoreCase("undefined")) {
                //clause where
                Property nameProperty = null;

                // Loops all parameter of the entity and returns name's parameter
                Iterator iterator = persistentClass.getPropertyIterator();
                // The first property whose name equals "name", ignoring case, is the search
                // column.
                while (iterator.hasNext()) {
                    Property property = (Property) iterator.next();
                    if (property.getName().equalsIgnoreCase("name")) {
                        nameProperty = property;
                        break;
                    }
                }
                // The search is case-insensitive substring matching. "Bob" becomes "%bob%",
                // compared against the lowercased column and bound as a parameter rather than
                // concatenated into the query.
                likePattern = "%" + queryString.toLowerCase() + "%";
                if (nameProperty != null) {
                    clauseWhere = " where lower(" + nameProperty.getName() + ") like :queryString";
                } else {

                    // Falls back to searching over the id property
                    clauseWhere = " where lower(cast(" + persistentClass.getIdentifierProperty().getName() + " as string)) like :queryString";
                }
            }

            // Count the number of the rows
            Transaction transaction = null;
            long nbRows;
            // The count uses the same where clause, so nbRows is the total number of matches, not
            // the number of rows returned.
            synchronized (getSessionLocker()) {
	            try {
	                transaction = getHibernateSession().beginTransaction();
	            	
	                Query query = null;
	                if (clauseWhere != null) {
	                    query = getHibernateSession().createQuery("select count(*) from " + entityName + clauseWhere);
	                    query.setString("queryString", likePattern);
	                } else {
	                    query = getHibernateSession().createQuery("select count(*) from " + entityName);
	                }
	                nbRows = (Long) query.uniqueResult();
	                transaction.commit();
	            } catch (Exception e) {
                    if (transaction != null)
                        transaction.rollback();
                    throw e;
	            }
            }

            List queryList;
            synchronized (getSessionLocker()) {
	            try {
	                transaction = getHibernateSession().beginTransaction();
	            	
	                Query query = null;
	                if (clauseWhere != null) {
	                    query = getHibernateSession().createQuery("from " + entityName + clauseWhere);
	                    query.setString("queryString", likePattern);
	                } else {
	                    query = getHibernateSession().createQuery("from " + entityName);
	                }
                	// The list is capped at fetchLimit while the count is not. With 250 matches
                	// and a limit of 100, the result holds 100 entities and a total of 250.
                	query.setMaxResults(fetchLimit);
	                queryList = query.list();
	                transaction.commit();
	            } catch (Exception e) {
                    if (transaction != null)
                        transaction.rollback();
                    throw e;
	            }
            }

            if (queryList == null) {
                return null;
            }

            return new QueryResult(queryList, nbRows);
        } catch (Exception e) {
            log.error("findAll() --> ", e);
            return null;
        }
    }

    /**
     * Invalidates all entities by flushing and clearing the Hibernate session.
     */
    public void invalidateAll() {
    	
    	log.debug("invalidateAll()");

        // A failed flush is logged only at debug level. clear still runs, discarding pending
        // changes and detaching every loaded entity so that later reads come from the database.
        synchronized (getSessionLocker()) {
            try {
                getHibernateSession().flush();
            } catch (Exception e) {
                log.debug("invalidateAll() --> Unable to flush the hibernate's session");
            }
            getHibernateSession().clear();
        }
    }

    /**
     * Invalidates a particular entity.
     *
     * @param type The type name of the entity to invalidate.
     * @param id   The id of the entity to invalidate.
     */
    @Override
    public void invalidate(String type, String id) {
         log.debug("invalidate() --> type '" + type + "', id '" + id + "'");
        // find runs before the lock is taken. Any exception from refresh, including one caused by
        // a null result, is rolled back and dropped without logging.
        PersistentObject po = (PersistentObject) find(type, id);
        Transaction transaction = null;
        synchronized (getSessionLocker()) {
            try {
                transaction = getHibernateSession().beginTransaction();
                getHibernateSession().refresh(po);
                transaction.commit();
            } catch (Exception e) {
                if (transaction != null)
                    transaction.rollback();
            }
        }

    }

    /**
     * Executes a command on the plug-in to perform any plug-in specific actions.
     * Errors during execution are logged.
     *
     * @param cmd The command to execute.
     */
    public void executePluginCommand(String cmd) throws PluginExecutionException {
        try {
            // The command text is evaluated as an expression with this factory as its target.
            // Failures are logged and not rethrown, despite the declared exception.
            Object result = Reflector.invokeExpressionOnTarget(cmd, this);
            log.debug("executePluginCommand() : " + cmd + ", result=" + result);
        } catch (Exception e) {
            log.error("executePluginCommand() --> '" + cmd + "', exception=" + e, e);
        }
    }
}
