/*
 * Runs the database plug-in end to end through the plug-in host, on an in-memory H2 database and
 * on a local PostgreSQL database. It covers browsing classes, pages (cursors), rows and relations,
 * searching, script calls, invalidation and soft failures. Each test calls open, which writes an
 * overwrite properties file with a fetch limit of 4, builds a factory and a scripting singleton,
 * and inserts persons through add. The handler records each notification as text in notes, which
 * add clears.
 */
package ch.dunes.plugin.database;

import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.util.NoSuchPropertyException;
import ch.dunes.vso.host.PluginHost;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.QueryResult;
import ch.dunes.vso.sdk.api.SDKFinderProperty;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.mapping.PersistentClass;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The database plug-in as the host creates it, on H2 and on PostgreSQL (database vso_dbplugin on loopback). */
class DatabasePluginTest {
	/**
	 * JDBC URL prefix; the database name is appended to it.
	 */
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	/** A second view of the table without a "name" property, so that a search falls back to the id. */
	static final String ID_ONLY = "<!DOCTYPE hibernate-mapping PUBLIC '-//Hibernate/Hibernate Mapping DTD 3.0//EN' "
			+ "'http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd'><hibernate-mapping><class entity-name='PersonId' table='PERSON' mutable='false'>"
			+ "<tuplizer entity-mode='dynamic-map' class='org.hibernate.tuple.entity.PersistentObjectTuplizer'/><id name='id' type='integer' column='ID'/></class></hibernate-mapping>";
	/**
	 * Shared by all tests; each open writes a file under its own name.
	 */
	@TempDir
	static Path configDir;
	/**
	 * Incremented on each open, so every test gets its own plug-in name and, on H2, its own memory
	 * database.
	 */
	static int count;
	final List<String> notes = new ArrayList<>();
	final IPluginNotificationHandler handler = new IPluginNotificationHandler() {
		public void notifyElementInvalidate(String type, String id) { notes.add("invalidate " + type + " " + id); }
		public void notifyElementDeleted(String type, String id) { notes.add("deleted " + type + " " + id); }
		public void notifyElementUpdated(String type, String id) { notes.add("updated " + type + " " + id); }
	};
	DatabasePluginFactory factory;
	DatabaseConnection db;

	/** Creates the plug-in through the host, its overwrite file pointing at an empty database (fetch limit 4), and adds the given rows. */
	void open(String database, int rows) throws Exception {
		String name = "Database" + (++count), settings;
		if (database.equals("pg")) {
			try (Connection c = DriverManager.getConnection(PG + "vso", "vso", "vso"); Statement s = c.createStatement()) {
				s.execute("drop database if exists vso_dbplugin with (force)"); // the earlier tests' sessions still hold it
				s.execute("create database vso_dbplugin");
			}
			// Reads the bundled settings as ISO-8859-1, the encoding of properties files, and
			// points the URL at the freshly created database.
			settings = new String(getClass().getResourceAsStream("Database.properties").readAllBytes(), StandardCharsets.ISO_8859_1)
					.replace("5432/vso", "5432/vso_dbplugin");
		} else {
			// DB_CLOSE_DELAY=-1 keeps the H2 memory database alive after its last connection
			// closes, so rows persist between sessions.
			settings = "hibernate.connection.url=jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1\n"; // the other keys stay as in hibernate.cfg.xml
		}
		// A fetch limit of 4 sets the page size: for example, 10 rows give pages starting at 0, 4
		// and 8.
		Files.writeString(configDir.resolve(name + ".properties"), settings + "\nfetchLimit=4\n");
		// Set before the host is built, so the plug-in finds the overwrite file.
		System.setProperty("vso.plugins.config.dir", configDir.toString());
		PluginHost host = new PluginHost(DatabasePluginAdaptor.class.getName(), name, configDir.resolve("endpoints").toFile());
		((DatabasePluginAdaptor) host.getAdaptor()).hibernateConfig.addInputStream(new ByteArrayInputStream(ID_ONLY.getBytes()));
		factory = (DatabasePluginFactory) host.createPluginFactory("user", "password", handler);
		db = PluginHost.createScriptingSingleton(DatabaseConnection.class, factory);
		// With rows 0 the loop in add does nothing.
		add(1, rows);
	}

	/** Persons from..to, named "Person i", aged 20 + i (given as script numbers); persons 2 and 3 are children of person 1. */
	void add(int from, int to) throws Exception {
		for (int i = from; i <= to; i++) {
			PersistentObject p = db.createPersistentObject("Person");
			p.setProperty("name", "Person " + i);
			// Ages are given as doubles, the way scripts pass numbers; save stores them as
			// integers, as a later check on 41 shows.
			p.setProperty("age", 20.0 + i);
			// Person 1 is looked up by the double 1.0, so it must already be saved, which holds
			// whenever add starts from 1.
			if (i == 2 || i == 3) p.setProperty("parent", db.findPersistentObject("Person", 1.0));
			db.save(p);
		}
		// Drops cached objects so finders re-read, and clears the insert notifications so tests
		// see only their own.
		factory.invalidateAll();
		notes.clear();
	}

	void sql(String update) throws Exception {
		Connection c = db.getJDBCConnection();
		try (Statement s = c.createStatement()) { s.executeUpdate(update); }
		// Commits only when auto-commit is off, so later reads through the plug-in see the change.
		if (!c.getAutoCommit()) c.commit();
	}

	@ParameterizedTest
	@ValueSource(strings = { "h2", "pg" })
	void browsesClassesPagesRowsAndRelations(String database) throws Exception {
		open(database, 10);
		PersistentClass root = (PersistentClass) factory.findRelation("Class:Person", null, "Person").get(0);
		// find returns the same PersistentClass instance that the relation listed.
		assertSame(root, factory.find("Class:Person", "Person"));
		assertEquals(HasChildrenResult.Yes, factory.hasChildrenInRelation("Class:Person", "Person", "Cursor:Person"));
		List<?> cursors = factory.findRelation("Class:Person", "Person", "Cursor:Person");
		// 10 rows with limit 4 give three cursors. The last one spans offsets 8 to 11 but holds
		// only the remaining 2 rows.
		assertEquals(3, cursors.size());
		DatabaseCursor last = (DatabaseCursor) cursors.get(2);
		assertEquals("[8...11]", last.getDisplayName());
		assertSame(last, factory.find("Cursor:Person", last.getId()));
		assertEquals(HasChildrenResult.Yes, factory.hasChildrenInRelation("Cursor:Person", last.getId(), "Person"));
		assertEquals(2, factory.findRelation("Cursor:Person", last.getId(), "Person").size());
		PersistentObject person1 = (PersistentObject) factory.find("Person", "1");
		assertEquals("Person 1", person1.getProperty("name"));
		// The type carries the plug-in name as a prefix.
		assertEquals(factory.getPluginName() + ":Person", person1.getType());
		assertEquals(List.of(person1), factory.findRelation("Person", "2", "Relation:parent"));
		assertEquals(2, factory.findRelation("Person", "1", "Relation:children").size());
		assertEquals(HasChildrenResult.Yes, factory.hasChildrenInRelation("Person", "1", "Relation:children"));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Person", "4", "Relation:children"));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Person", "1", "Relation:parent"));
		// With no parent, findRelation returns null rather than an empty list.
		assertNull(factory.findRelation("Person", "1", "Relation:parent"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "h2", "pg" })
	void searchesByNameOrElseById(String database) throws Exception {
		open(database, 10);
		// Matches names by substring, ignoring case: "ON 1" finds "Person 1" and "Person 10".
		QueryResult byName = factory.findAll("Person", "ON 1");
		assertEquals(2, byName.getTotalCount());
		assertEquals(2, byName.getElements().size());
		QueryResult all = factory.findAll("Person", "undefined");
		assertEquals(10, all.getTotalCount());
		// The total counts all 10 rows, but only the first 4 elements are returned, capped by the
		// fetch limit.
		assertEquals(4, all.getElements().size());
		QueryResult byId = factory.findAll("PersonId", "1");
		// PersonId has no name property, so "1" matches ids 1 and 10.
		assertEquals(2, byId.getTotalCount());
	}

	@ParameterizedTest
	@ValueSource(strings = { "h2", "pg" })
	void scriptsFindCreateSaveReloadDeleteAndQueries(String database) throws Exception {
		open(database, 5);
		PersistentObject person2 = db.findPersistentObject("Person", 2.0);
		assertEquals(1, ((PersistentObject) person2.getProperty("parent")).getId());
		// Five persons are aged 21 to 25, so age > 23 matches 24 and 25.
		assertEquals(2, db.findPersistentObjects("Person", "age > 23").length);
		PersistentObject added = db.createPersistentObject("Person");
		added.setProperty("name", "New");
		added.setProperty("age", 41.0);
		db.save(added);
		assertEquals(Integer.valueOf(41), added.getProperty("age"));
		// Saving a new row invalidates both the row and its class node.
		assertEquals(List.of("invalidate Person 6", "invalidate Class:Person Person"), notes);
		sql("update PERSON set AGE = 50 where ID = 6");
		// reload re-reads the row after the direct SQL change.
		db.reload(added);
		assertEquals(50, added.getProperty("age"));
		added.setProperty("age", null); // clears the nullable column
		db.save(added);
		assertNull(added.getProperty("age"));
		notes.clear();
		db.destroy(added);
		// Destroying notifies only a deletion of the row.
		assertEquals(List.of("deleted Person 6"), notes);
		assertNull(db.findPersistentObject("Person", 6));
		// The maximum is 25 because row 6 was deleted.
		assertArrayEquals(new Object[] { 25 }, db.executeHQLSelectQuery("select max(age) from Person"));
		// Ages below 23 are 21 and 22.
		assertEquals(2, ((Query) db.createHQLQuery("from Person where age < :age")).setInteger("age", 23).list().size());
		if (database.equals("pg")) { // a trigger takes each new row away: the commit succeeds, the refresh after it fails
			sql("create function gone() returns trigger as 'begin delete from PERSON where ID = new.ID; return null; end' language plpgsql");
			sql("create trigger gone after insert on PERSON for each row execute function gone()");
			Exception e = assertThrows(Exception.class, () -> db.save(db.createPersistentObject("Person")));
			// The failure reaches the script wrapped with the method name as prefix.
			assertTrue(e.getMessage().startsWith("DatabaseConnection.save() : "), e.getMessage());
		}
	}

	@Test
	void describesTypesInvalidatesAndRunsCommands() throws Exception {
		open("h2", 1);
		assertEquals("id", factory.getAdaptor().getIdAccessor("Person"));
		assertEquals(List.of("id", "name", "age", "parent", "children"),
				factory.getAdaptor().getProperties("Person").stream().map(SDKFinderProperty::getName).toList());
		PersistentObject person = (PersistentObject) factory.find("Person", "1");
		sql("update PERSON set NAME = 'Renamed' where ID = 1");
		factory.invalidate("Person", "1");
		// invalidate refreshes the same object in place, so the held reference shows the new name.
		assertEquals("Renamed", person.getProperty("name"));
		sql("update PERSON set NAME = 'Again' where ID = 1");
		factory.executePluginCommand("invalidate('Person', '1')");
		assertEquals("Again", person.getProperty("name"));
		factory.executePluginCommand("invalidateAll()");
		// invalidateAll drops the cache, so find builds a new instance.
		assertNotSame(person, factory.find("Person", "1"));
	}

	@Test
	void pagesOnlyWhenRowsExceedTheFetchLimit() throws Exception {
		open("h2", 0);
		// With no rows the class has no children.
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Class:Person", "Person", "Person"));
		add(1, 4);
		// 4 rows equal the limit, so there are no cursors and the rows sit directly under the
		// class.
		assertNull(factory.findRelation("Class:Person", "Person", "Cursor:Person"));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Class:Person", "Person", "Cursor:Person"));
		assertEquals(4, factory.findRelation("Class:Person", "Person", "Person").size());
		assertEquals(HasChildrenResult.Yes, factory.hasChildrenInRelation("Class:Person", "Person", "Person"));
		add(5, 8);
		List<?> cursors = factory.findRelation("Class:Person", "Person", "Cursor:Person");
		// 8 rows exceed the limit and split into two cursors of 4.
		assertEquals(2, cursors.size());
		assertEquals(4, factory.findRelation("Cursor:Person", ((DatabaseCursor) cursors.get(1)).getId(), "Person").size());
		// Once paged, rows no longer hang directly under the class.
		assertNull(factory.findRelation("Class:Person", "Person", "Person"));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Class:Person", "Person", "Person"));
	}

	@Test
	void failsSoftlyOnUnknownEntityBadIdAndBadQuery() throws Exception {
		open("h2", 3);
		// Finder calls on an unknown entity return null or No instead of throwing.
		assertNull(factory.find("Nope", "1"));
		assertNull(factory.findRelation("Class:Nope", "Nope", "Cursor:Nope"));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Class:Nope", "Nope", "Nope"));
		assertNull(factory.findAll("Nope", "x"));
		assertNull(factory.getAdaptor().getIdAccessor("Nope"));
		// The script call, by contrast, throws for an unknown entity.
		assertThrows(Exception.class, () -> db.findPersistentObject("Nope", 1.0));
		// A non-numeric id, a cursor id naming no page, and a relation name without the
		// "Relation:" prefix all yield null.
		assertNull(factory.find("Person", "abc"));
		assertNull(factory.find("Cursor:Person", "Person[9]"));
		assertNull(factory.findRelation("Person", "1", "Person"));
		Exception e = assertThrows(Exception.class, () -> db.executeHQLSelectQuery("from Person where"));
		assertTrue(e.getMessage().startsWith("DatabaseConnection.executeHQLSelectQuery() : "), e.getMessage());
		assertThrows(Exception.class, () -> db.findPersistentObjects("Person", "nope = 1"));
		// Setting an unmapped property throws NoSuchPropertyException.
		assertThrows(NoSuchPropertyException.class, () -> db.createPersistentObject("Person").setProperty("nope", 1));
		// After these failures the plug-in still serves lookups.
		assertNotNull(factory.find("Person", "1"));
	}
}
