/*
 * Gives scripts Hibernate-backed find, query, save, reload and delete operations on the entities
 * of one database plugin, all routed through the plugin factory's configuration, session and
 * session lock. Each operation begins a transaction on the factory's session inside the lock,
 * commits, and rolls back on failure before rethrowing. Every failure ends in
 * hibernateExceptionHandler, which logs it and rethrows a plain Exception with a readable message.
 * A successful save, reload or delete then calls the factory's notification handler to invalidate
 * cached views of the object and, for save and reload, of its entity's table. A raw JDBC
 * connection is also cached and reopened when it stops answering.
 */
package ch.dunes.plugin.database;

import ch.dunes.log.IgnoredException;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Vector;

import org.hibernate.JDBCException;
import org.hibernate.Query;
import org.hibernate.Transaction;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.mapping.PersistentClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseConnection  {

	protected static Logger log = LoggerFactory.getLogger(DatabaseConnection.class);

	/**
	 * Held as the concrete DatabasePluginFactory because the Hibernate config, session, lock,
	 * plugin name and notification handler all come from its own getters.
	 */
	protected DatabasePluginFactory pluginFactory;
	
	/**
	 * Null until getJDBCConnection first runs; isJDBCConnectionValid closes it and lets it be
	 * replaced when a metadata call fails.
	 */
	protected Connection jdbcConnection;

	/**
	 * Returns a new instance on every call; no instance is kept in a static field.
	 */
	public static DatabaseConnection createScriptingSingleton(IPluginFactory pluginFactory) {
		return new DatabaseConnection(pluginFactory);
	}

	public DatabaseConnection(IPluginFactory pluginFactory) {
		// The cast throws ClassCastException if a factory of another type is passed.
		this.pluginFactory = (DatabasePluginFactory)pluginFactory;
	}

	public Connection getJDBCConnection() {
		// On the first call jdbcConnection is null, so the validity check fails through a
		// NullPointerException and a connection is fetched.
		if (!isJDBCConnectionValid()) {
			// create a valid connection
			jdbcConnection = pluginFactory.getHibernateSessionFactory().openSession().doReturningWork(new ReturningWork<Connection>() {
				@Override
				public Connection execute(Connection connection) throws SQLException {
					return connection;
				}
			});
		}
		return jdbcConnection;

	}

	@ScriptingFunction("Find object from the database")
	public PersistentObject findPersistentObject(@ScriptingParameter("entityName") String entityName, @ScriptingParameter("id") Object id) throws Exception {
		try {
			// Scripts may pass any Number type, so the id is converted to the exact wrapper class
			// of the mapped primary key before lookup; for example a Double 12.0 for a Long key
			// becomes 12L, and a Double 7.9 for an Integer key becomes 7 because intValue
			// truncates.
			if (id instanceof Number) {
				// important for hibernate, since for example Byte and Integer are different objects
				Number idNumber = (Number)id;
				PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(pluginFactory.getHibernateConfig(), entityName);
				Class<?> cNumberPrimaryKey = persistentClass.getIdentifierProperty().getType().getReturnedClass();
				if (cNumberPrimaryKey.equals(Byte.class)) {
					id = idNumber.byteValue();
				} else if (cNumberPrimaryKey.equals(Short.class)) {
					id = idNumber.shortValue();
				} else if (cNumberPrimaryKey.equals(Integer.class)) {
					id = idNumber.intValue();
				} else if (cNumberPrimaryKey.equals(Long.class)) {
					id = idNumber.longValue();
				} else {
					// Any other key type, such as BigDecimal, is only logged, and the id goes to
					// the lookup unchanged.
					log.error("findPersistentObject() --> The number primary key class type '" + cNumberPrimaryKey + "' of entity '" + entityName + "' in hibernate mapping can not be converted");
				}
			}
			Transaction tx = null;
			// Every use of the session in this class runs inside this lock, so one caller's begin,
			// work and commit are not interleaved with another's.
			synchronized (pluginFactory.getSessionLocker()) {
				try {
					tx = pluginFactory.getHibernateSession().beginTransaction();
					// get returns null when no row has this id, so a null result here means not
					// found rather than failure.
					PersistentObject persistentObject = (PersistentObject) pluginFactory.getHibernateSession().get(entityName, (Serializable)id);
					tx.commit();
					return persistentObject;
				} catch (Exception ex) {
					if (tx!=null) tx.rollback();
					throw ex;
				}
			}
		} catch (Exception ex) {
			// hibernateExceptionHandler always throws, so callers receive its Exception and never
			// reach the return of null.
			hibernateExceptionHandler("findPersistentObject()", ex);
			return null;
		}
	}

	@ScriptingFunction("Find objects from the database")
	public Object[] findPersistentObjects(@ScriptingParameter("entityName") String entityName, @ScriptingParameter("whereClause") String whereClause) throws Exception {
		try {
			Transaction tx = null;
			synchronized (pluginFactory.getSessionLocker()) {
				try {
					tx = pluginFactory.getHibernateSession().beginTransaction();
					List<?> result;
					// A null or empty clause queries the whole entity; otherwise the text is
					// appended as given, so entity Customer with clause 'id > 5' becomes 'from
					// Customer where id > 5'.
					if (whereClause!=null && !whereClause.equals("")) {
						result = this.pluginFactory.getHibernateSession().createQuery("from " + entityName + " where " + whereClause).list();
					} else {
						result = this.pluginFactory.getHibernateSession().createQuery("from " + entityName).list();
					}
					tx.commit();
					// The array is sized to the list, so it holds exactly one element per row and
					// is empty when nothing matched.
					return result.toArray(new Object[result.size()]);
				} catch (Exception ex) {
					if (tx!=null) tx.rollback();
					throw ex;
				}
			}
		} catch (Exception ex) {
			hibernateExceptionHandler("findPersistentObjects()", ex);
			return null;
		}
	}

	@ScriptingFunction("Create a generic persitent object")
	public PersistentObject createPersistentObject(@ScriptingParameter("type") String type) {
		// The object is built in memory only and reaches the database when passed to save; its
		// second argument joins plugin name and type with a colon, e.g. 'db:Customer'.
		PersistentClass persistentClass = PersistentObjectHelper.getPersistentClassForName(pluginFactory.getHibernateConfig(), type);
		return new PersistentObject(persistentClass, this.pluginFactory.getPluginName() + ":" + type );
	}

	/**
	 * Invalidates the whole-table entry, passing 'Class:' plus the entity name and the entity
	 * name, e.g. 'Class:Customer' and 'Customer'.
	 */
	protected void notifyTableInvalidate(PersistentObject po) {
		String className = po.getPersistentClass().getEntityName();
		IPluginNotificationHandler notificationHandler = this.pluginFactory.getNotificationHandler();
		notificationHandler.notifyElementInvalidate(
				"Class:" + className, className);
	}

	/**
	 * Invalidates one object, identified by its entity name and its id rendered as a string by
	 * PersistentObjectHelper.
	 */
	protected void notifyObjectInvalidate(PersistentObject po) {
		String className = po.getPersistentClass().getEntityName();
		IPluginNotificationHandler notificationHandler = this.pluginFactory.getNotificationHandler();
		notificationHandler.notifyElementInvalidate(className, PersistentObjectHelper.convertIdToString(po.getPersistentClass(), (Serializable)po.getId()));
	}

	protected void notifyObjectDeleted(PersistentObject po) {
		String className = po.getPersistentClass().getEntityName();
		IPluginNotificationHandler notificationHandler = this.pluginFactory.getNotificationHandler();
		notificationHandler.notifyElementDeleted(className, PersistentObjectHelper.convertIdToString(po.getPersistentClass(), (Serializable)po.getId()));
	}

	/**
	 * Never returns normally: every path logs the original exception with its stack trace and
	 * throws a new Exception whose message carries the function name, the message and, if present,
	 * the direct cause's message, e.g. "DatabaseConnection.save() : JDBCException 'x' caused by
	 * 'y'". The original exception is not attached as the cause.
	 */
	void hibernateExceptionHandler(String functionName, Exception ex) throws Exception {
		if (ex instanceof JDBCException) {
			JDBCException jex = (JDBCException)ex;
			log.warn(functionName + " --> JDBC Exception", ex);
			String msg = "DatabaseConnection." + functionName + " : JDBCException '" + jex.getMessage() + "'";
			if (jex.getCause()!=null) msg += " caused by '" + jex.getCause().getMessage() + "'";
			throw new Exception(msg);
		}
		log.warn(functionName + " --> Exception", ex);
		// Non-JDBC messages also name the exception class, since the message alone may not
		// identify the failure.
		String msg = "DatabaseConnection." + functionName + " : Exception '" + ex.getClass() + "', message '" + ex.getMessage() + "'";
		if (ex.getCause()!=null) msg += " caused by '" + ex.getCause().getMessage() + "'";
		throw new Exception(msg);
	}

	@ScriptingFunction("Save the object in the database")
	public void save(@ScriptingParameter("object") Object object) throws Exception {
		// A null object is logged and ignored rather than reported as an error; reload and destroy
		// do the same.
		if (object == null) {
			log.warn("save() --> Object is null");
			return;
		}
		Transaction tx = null;
		try {
			if (object instanceof PersistentObject) {
				PersistentObject po = (PersistentObject) object;
				String entityName = po.getPersistentClass().getEntityName();
				synchronized (pluginFactory.getSessionLocker()) {
					tx = pluginFactory.getHibernateSession().beginTransaction();
					pluginFactory.getHibernateSession().save(entityName, po);
					tx.commit();
					// refresh the state in memory
					pluginFactory.getHibernateSession().refresh(po);
				}
				// Notifications run after the lock is released, and only once both the commit and
				// the refresh succeeded.
				notifyObjectInvalidate(po);
				notifyTableInvalidate(po);
			} else {
				// Thrown inside the try, so it also passes through the rollback and the handler
				// below.
				throw new RuntimeException("save() --> Invalid object class '" + object.getClass() + "'");
			}
		} catch (Exception ex) {
			synchronized (pluginFactory.getSessionLocker()) {
				// The failure may come after the commit, from the refresh or a notification, so a
				// transaction that already committed is not rolled back.
				if (tx!=null && !tx.wasCommitted()) tx.rollback();
			}

			// An entity with a wrong state may stay in the session and be persisted again on future flushes.
			// Refreshing the entity resets its state..
			if (object instanceof PersistentObject) {
				PersistentObject persistentObject = (PersistentObject) object;
				// Only an object still attached to the session can carry its state into later
				// flushes, so a detached object skips this step.
				if (pluginFactory.getHibernateSession().contains(persistentObject)) {
					synchronized (pluginFactory.getSessionLocker()) {
						try {
							tx = pluginFactory.getHibernateSession().beginTransaction();
							pluginFactory.getHibernateSession().refresh(persistentObject);
							tx.commit();
						} catch (Exception subException) {
							if (tx!=null) tx.rollback();
							pluginFactory.getHibernateSession().evict(persistentObject); // ..if the refresh fails the entity will be removed from session
							log.warn("save() --> Error while trying to refresh a potentially corrupted persistent object, object evicted");
						}
					}
				}
			}

			// Runs after the cleanup, so the caller always gets the wrapped exception of the save,
			// never one from the refresh.
			hibernateExceptionHandler("save()", ex);
		}
	}

	@ScriptingFunction("Reload the object from the database")
	public void reload(@ScriptingParameter("object") Object object) throws Exception {
		if (object == null) {
			log.warn("reload() --> Object is null");
			return;
		}
		try {
			if (object instanceof PersistentObject) {
				PersistentObject po = (PersistentObject) object;
				Transaction tx = null;
				synchronized (pluginFactory.getSessionLocker()) {
					try {
						tx = pluginFactory.getHibernateSession().beginTransaction();
						// Overwrites the object's in-memory fields with the current database row,
						// discarding unsaved changes to it.
						pluginFactory.getHibernateSession().refresh(po);
						tx.commit();
					} catch (Exception ex) {
						if (tx!=null) tx.rollback();
						throw ex;
					}
				}
				notifyObjectInvalidate(po);
				notifyTableInvalidate(po);
			} else {
				throw new RuntimeException("reload() --> Invalid object class '" + object.getClass() + "'");
			}
		} catch (Exception ex) {
			hibernateExceptionHandler("reload()", ex);
		}
	}

	@ScriptingFunction("Delete the object in the database")
	public void destroy(@ScriptingParameter("object") Object object) throws Exception {
		if (object == null) {
			log.warn("destroy() --> Object is null");
			return;
		}
		try {
			if (object instanceof PersistentObject) {
				PersistentObject po = (PersistentObject) object;
				String entityName = po.getPersistentClass().getEntityName();
				Transaction tx = null;
				synchronized (pluginFactory.getSessionLocker()) {
					try {
						tx = pluginFactory.getHibernateSession().beginTransaction();
						// Deletes by entity name, so the mapping used is the one named by the
						// object's PersistentClass.
						pluginFactory.getHibernateSession().delete(entityName, po);
						tx.commit();
					} catch (Exception ex) {
						if (tx!=null) tx.rollback();
						throw ex;
					}
				}
				// Only the object is reported deleted; unlike save and reload, no table
				// invalidation is sent.
				notifyObjectDeleted(po);
			} else {
				// A checked Exception here, where save and reload throw RuntimeException; both
				// reach the handler the same way.
				throw new Exception("Invalid object class '" + object.getClass() + "'");
			}
		} catch (Exception ex) {
			hibernateExceptionHandler("destroy()", ex);
		}
	}

	public void clear() {
		// Detaches every entity held by the session, so later finds and queries load fresh copies
		// from the database.
		this.pluginFactory.getHibernateSession().clear();
	}

	private boolean isJDBCConnectionValid() {
		try {
			// Any exception, including the NullPointerException raised before a connection exists,
			// counts as invalid.
			jdbcConnection.getMetaData();
			return true;
		} catch (Exception ex) {
			try {
				// try to close
				if (jdbcConnection != null) {
					// Closing a broken connection may itself fail; that failure is ignored so the
					// caller still gets false and reconnects.
					jdbcConnection.close();
				}
			} catch (Exception exToIgnore) {
				IgnoredException.ignore(exToIgnore);
			}
			return false;
		}
	}

	@ScriptingFunction("Execute a HQL query")
	public	Object[] executeHQLSelectQuery(	@ScriptingParameter("selectQuery") String selectQuery) throws Exception {
		try {
			Transaction tx = null;
			List<?> lstQResult = null;
			synchronized (pluginFactory.getSessionLocker()) {
				try {
					tx = this.pluginFactory.getHibernateSession().beginTransaction();
					Query query = this.pluginFactory.getHibernateSession().createQuery(selectQuery);

					lstQResult = query.list();

					tx.commit();
				} catch (Exception ex) {
					if (tx!=null) tx.rollback();
					throw ex;
				}
			}
			// Guards against a null list so scripts always get an array, empty when nothing
			// matched.
			if(lstQResult==null)
				lstQResult = new Vector<Object>();
			return lstQResult.toArray();

		} catch (Exception iex) {
			hibernateExceptionHandler("executeHQLSelectQuery()", iex);
			return null;
		}
	}

	@ScriptingFunction("Create a HQL query")
	public	Object createHQLQuery(@ScriptingParameter("query") String query) throws Exception {
		try {
			Transaction tx = null;
			synchronized (pluginFactory.getSessionLocker()) {
				try {
					tx = this.pluginFactory.getHibernateSession().beginTransaction();
					// Only the query object is built here; the caller runs it after this
					// transaction has committed and the lock is released.
					Query hibQuery = this.pluginFactory.getHibernateSession().createQuery(query);
					
					tx.commit();
					
					return hibQuery;
				} catch (Exception ex) {
					if (tx!=null) tx.rollback();
					throw ex;
				}
			}
		} catch (Exception iex) {
			hibernateExceptionHandler("createHQLQuery()", iex);
			return null;
		}
	}

}
