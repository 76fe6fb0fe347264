/*
 * Starts a directory server in this JVM, writes an old-format configuration into a temporary
 * plug-in folder, and starts the plug-in through PluginHost, which migrates that file into the one
 * configuration the tests share. All tests use the static factory and the scripting singletons
 * made once in start, and check the live directory to see what the plug-in wrote. Tests that
 * change options or add configurations undo those changes in finally blocks or delete what they
 * added, because the state outlives each test.
 */
package ch.dunes.common.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.ADSingleton;
import ch.dunes.ad.object.Computer;
import ch.dunes.ad.object.ConfigurationManager;
import ch.dunes.ad.object.Container;
import ch.dunes.ad.object.Domain;
import ch.dunes.ad.object.HostManager;
import ch.dunes.ad.object.OU;
import ch.dunes.ad.object.User;
import ch.dunes.ad.object.UserGroup;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.tools.AdConnectionFailedException;
import ch.dunes.vso.directory.ADDirectoryServer;
import ch.dunes.vso.host.FolderEndpointConfigurationService;
import ch.dunes.vso.host.PluginHost;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.query.IQuerySupport;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.vmware.o11n.plugin.ad.configuration.HostConfigurationPersister;
import com.vmware.o11n.plugin.ad.configuration.PluginOptions;
import com.vmware.o11n.plugin.ad.configuration.ServerConfiguration;
import com.vmware.o11n.plugin.ad.model.AdHost;
import com.vmware.o11n.plugin.ad.util.FqId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in as the host starts it, on the stand-in directory with an old-format configuration to migrate. */
class ADPluginTest {
	/**
	 * Prefix of the old file's keys, the same prefix V1ServerConfigurationAdapter reads.
	 */
	private static final String V1 = "ch.dunes.vso.sdk.microsoft.";
	private static ADDirectoryServer directory;
	private static File folder;
	private static IPluginFactory factory;
	private static ConfigurationManager configuration;
	private static ADSingleton ad;
	private static String cfgId;
	/**
	 * Notification texts such as "deleted AdHost <id>", held in a copy-on-write list so a test can
	 * iterate it while the handler adds to it.
	 */
	private static final List<String> notices = new CopyOnWriteArrayList<String>();

	@BeforeAll
	static void start(@TempDir File dir) throws Exception {
		// The port comes from the server, and every URL and connection in the tests reads it back
		// through getPort.
		directory = ADDirectoryServer.start(0);
		folder = dir;
		// Points the plug-in's configuration folder at the temporary directory before the host
		// starts, so the old file written below is the one that gets migrated.
		System.setProperty("vso.plugins.config.dir", dir.getPath());
		Properties v1 = new Properties();
		v1.setProperty(V1 + "ldap-url", "ldap://127.0.0.1:" + directory.getPort());
		v1.setProperty(V1 + "ldap-base", "DC=corp,DC=local");
		v1.setProperty(V1 + "default-domain", "CORP");
		v1.setProperty(V1 + "sharedsession", "true");
		v1.setProperty(V1 + "sharedsession.user", "Administrator");
		// The password is written Base64-encoded, and configure expects the migration to yield
		// "Secret1".
		v1.setProperty(V1 + "sharedsession.password", Base64.getEncoder().encodeToString("Secret1".getBytes("UTF-8")));
		try (OutputStream out = new FileOutputStream(new File(dir, "AD.properties"))) {
			v1.store(out, null);
		}
		// Saved configurations go to the "endpoints" folder, which configure reads back with a
		// fresh persister.
		PluginHost host = new PluginHost(MSPluginAdaptor.class.getName(), "Active Directory", new File(dir, "endpoints"));
		factory = host.createPluginFactory("nobody", "none", new IPluginNotificationHandler() {
			public void notifyElementInvalidate(String type, String id) {
				notices.add("invalidate " + type + " " + id);
			}

			public void notifyElementDeleted(String type, String id) {
				notices.add("deleted " + type + " " + id);
			}

			public void notifyElementUpdated(String type, String id) {
				notices.add("updated " + type + " " + id);
			}
		});
		configuration = PluginHost.createScriptingSingleton(ConfigurationManager.class, factory);
		ad = PluginHost.createScriptingSingleton(ADSingleton.class, factory);
		// Startup leaves exactly one host, the migrated configuration, and its id becomes the
		// default id for the whole class.
		Collection<AdHost> hosts = PluginHost.createScriptingSingleton(HostManager.class, factory).findAllHosts(null);
		assertEquals(1, hosts.size());
		cfgId = hosts.iterator().next().getHostConfiguration().getId();
		saveOptions(40);
	}

	@AfterAll
	static void stop() {
		directory.stop();
	}

	/**
	 * The total search limit is always 50; only the per-server limit changes, and 40 is the value
	 * every test restores.
	 */
	private static void saveOptions(int perServer) {
		Properties options = new Properties();
		options.setProperty("DEFAULT_CFG_ID", cfgId);
		options.setProperty("SEARCH_SIZE_LIMIT", "50");
		options.setProperty("SEARCH_SIZE_LIMIT_PER_SERVER", Integer.toString(perServer));
		configuration.savePluginOptions(options);
	}

	private static String id(String type, String dn) {
		// createEntryId keeps the configuration id and drops the root type: id("OU",
		// "OU=Staff,DC=corp,DC=local") gives cfgId + "|OU|OU=Staff,DC=corp,DC=local".
		return new FqId("RootItem", cfgId).createEntryId(type, dn).toString();
	}

	private static List<String> names(Collection<?> objects) {
		List<String> names = new ArrayList<String>();
		for (Object o : objects) {
			names.add(((IBase) o).getName());
		}
		// Sorted so assertions do not depend on the order the plug-in returns; every element must
		// be an IBase.
		names.sort(null);
		return names;
	}

	/** Connections to the directory that this machine holds open. */
	private static long connections() throws Exception {
		// /proc/net/tcp lists ports in hex, so port 389 becomes ":0185". Field 2 is the remote
		// address and state "01" means established, so this counts client connections to the
		// directory. Header lines never match.
		String port = String.format(":%04X", directory.getPort());
		List<String> lines = Files.readAllLines(Paths.get("/proc/net/tcp"));
		lines.addAll(Files.readAllLines(Paths.get("/proc/net/tcp6")));
		return lines.stream().map(l -> l.trim().split("\\s+")).filter(f -> f[2].endsWith(port) && f[3].equals("01")).count();
	}

	/**
	 * True when a simple bind succeeds; any LDAP error, such as a wrong password or a disabled
	 * account, gives false.
	 */
	private static boolean binds(String user, String password) {
		try (LDAPConnection connection = new LDAPConnection("127.0.0.1", directory.getPort())) {
			connection.bind(user, password);
			return true;
		} catch (LDAPException e) {
			return false;
		}
	}

	@Test
	void configure() throws Exception {
		// A null id gives the default configuration, which is the migrated one.
		ServerConfiguration migrated = configuration.getConfigurationById(null);
		assertEquals(cfgId, migrated.getId());
		assertEquals(directory.getPort(), migrated.getPort());
		assertEquals("Secret1", migrated.getSharedUserPassword());
		// Startup has already run the migration and kept the old file as a backup.
		assertTrue(new File(folder, "AD.properties.migrated").isFile());
		assertFalse(new File(folder, "AD.properties").exists());
		configuration.validateConfiguration(migrated);
		ServerConfiguration custom = new ServerConfiguration();
		custom.setCustomProperty("timeout", "5");
		// A clone equals its source, and setting a custom property to null removes it.
		ServerConfiguration copy = custom.clone();
		assertEquals(custom, copy);
		copy.setCustomProperty("timeout", null);
		assertNull(copy.getCustomProperty("timeout"));

		ServerConfiguration second = migrated.clone();
		// A null id makes saveConfiguration create a new configuration and return its id. Saving
		// the same object again updates that configuration, as the next assertion shows.
		second.setId(null);
		String secondId = configuration.saveConfiguration(second);
		second.setDcNames("Controllers");
		configuration.saveConfiguration(second);
		assertEquals("Controllers", configuration.getConfigurationById(secondId).getDCNames());
		HostManager hosts = PluginHost.createScriptingSingleton(HostManager.class, factory);
		assertNotNull(hosts.findHost(secondId));

		// what a restarted host reads back from the configuration folder
		HostConfigurationPersister restarted = new HostConfigurationPersister();
		FolderEndpointConfigurationService store = new FolderEndpointConfigurationService(new File(folder, "endpoints"));
		// The registry returns the same folder store for any name, so this persister reads exactly
		// what the running plug-in wrote.
		restarted.setRegistry(name -> store);
		assertEquals("Controllers", restarted.find(secondId).getDCNames());
		PluginOptions options = restarted.loadPluginOptions();
		assertEquals(cfgId, options.getDefaultAdServerId());
		assertEquals(50L, options.getSearchSizeLimit());
		assertEquals(40L, options.getSearchSizeLimitPerServer());

		configuration.deleteConfiguration(secondId);
		assertNull(configuration.getConfigurationById(secondId));
		assertNull(hosts.findHost(secondId));
		// Deleting a configuration sends a deletion notice for its host, whose id is new
		// FqId("RootItem", id), which reads "<id>|RootItem|".
		assertTrue(notices.contains("deleted AdHost " + new FqId("RootItem", secondId)));

		// the deprecated calls work on the default server
		ServerConfiguration third = migrated.clone();
		third.setId(null);
		String thirdId = configuration.saveConfiguration(third);
		// updateConfiguration and reset take no id and act on the configuration named by
		// DEFAULT_CFG_ID, so third is made the default first.
		Properties options3 = new Properties();
		options3.setProperty("DEFAULT_CFG_ID", thirdId);
		configuration.savePluginOptions(options3);
		try {
			// The values of second are written onto third, the default, so third gets the
			// "Controllers" DC names.
			configuration.updateConfiguration(second);
			assertEquals("Controllers", configuration.getConfigurationById(thirdId).getDCNames());
			// reset deletes the default configuration together with its host.
			configuration.reset();
			assertNull(configuration.getConfigurationById(thirdId));
			assertNull(hosts.findHost(thirdId));
		} finally {
			// Restores cfgId as the default, and both limits, even when an assertion fails.
			saveOptions(40);
		}
	}

	@Test
	void browse() throws Exception {
		String hostId = new FqId("RootItem", cfgId).toString();
		// findRelation with no parent lists the root hosts, and find returns the very same
		// instance, so repeated lookups give one object per id.
		assertSame(factory.find("AdHost", hostId), factory.findRelation(null, null, null).get(0));
		Domain domain = (Domain) factory.findRelation("AdHost", hostId, "Domain").get(0);
		String domainId = domain.getFqId().toString();
		// The domain's SubDomain relation reaches the child domain, whose id is its DN.
		Domain child = (Domain) factory.findRelation("ActiveDirectory", domainId, "SubDomain").get(0);
		assertEquals("DC=child,DC=corp,DC=local", child.getId());
		assertSame(child, factory.find("ActiveDirectory", child.getFqId().toString()));
		assertEquals(Arrays.asList("Branch"), names(factory.findRelation("ActiveDirectory", child.getFqId().toString(), "OrganizationalUnit")));
		assertEquals(Arrays.asList("Users"), names(factory.findRelation("ActiveDirectory", domainId, "Group")));
		List<?> ous = factory.findRelation("ActiveDirectory", domainId, "OrganizationalUnit");
		assertEquals(Arrays.asList("Domain Controllers", "Staff"), names(ous));
		try (LDAPConnection connection = new LDAPConnection("127.0.0.1", directory.getPort(), "CORP\\Administrator", "Secret1")) {
			// The OU is added over LDAP without the plug-in knowing. invalidate makes the next
			// findRelation read the directory again. The OU is deleted afterwards so other tests
			// see the original tree.
			connection.add("dn: OU=Later,DC=corp,DC=local", "objectClass: organizationalUnit");
			factory.invalidate("ActiveDirectory", domainId);
			assertEquals(Arrays.asList("Domain Controllers", "Later", "Staff"), names(factory.findRelation("ActiveDirectory", domainId, "OrganizationalUnit")));
			connection.delete("OU=Later,DC=corp,DC=local");
		}
		// The Attribute relation lists the entry's attribute names.
		assertTrue(names(factory.findRelation("ActiveDirectory", domainId, "Attribute")).contains("subRefs"));
		ServerConfiguration noBase = configuration.getConfigurationById(cfgId).clone();
		noBase.setId(null);
		// With an empty LDAP base the domain lists no OUs; the extra configuration is then deleted
		// again.
		noBase.setLdapBase("");
		String noBaseId = configuration.saveConfiguration(noBase);
		Domain whole = (Domain) factory.findRelation("AdHost", new FqId("RootItem", noBaseId).toString(), "Domain").get(0);
		assertEquals(0, whole.findRelation("OrganizationalUnit").size());
		configuration.deleteConfiguration(noBaseId);

		String staffId = id("OU", "OU=Staff,DC=corp,DC=local");
		assertEquals(Arrays.asList("Smith, John"), names(factory.findRelation("OrganizationalUnit", staffId, "User")));
		assertEquals(Arrays.asList("Staff Group"), names(factory.findRelation("OrganizationalUnit", staffId, "UserGroup")));
		assertEquals(Arrays.asList("WS01"), names(factory.findRelation("OrganizationalUnit", staffId, "Computer")));
		// Entries that fit no other type, such as the printer, appear under the Unknown relation.
		assertEquals(Arrays.asList("Printer 1"), names(factory.findRelation("OrganizationalUnit", staffId, "Unknown")));
		assertEquals(Arrays.asList("Administrator"), names(factory.findRelation("Group", id("Group", "CN=Users,DC=corp,DC=local"), "User")));
		Container controllers = (Container) factory.find("OrganizationalUnit", id("OU", "OU=Domain Controllers,DC=corp,DC=local"));
		// Before any computers are read, the answer is Unknown; after getComputers it is Yes, and
		// the User relation answers No.
		assertEquals(HasChildrenResult.Unknown, controllers.hasChildrenInRelation("Computer"));
		controllers.getComputers();
		assertEquals(HasChildrenResult.Yes, controllers.hasChildrenInRelation("Computer"));
		assertEquals(HasChildrenResult.No, controllers.hasChildrenInRelation("User"));

		// The Java text holds one backslash before the comma, the DN escape. FqId escapes that
		// backslash again inside the id, and the DN still comes back unchanged.
		String smithDn = "CN=Smith\\, John,OU=Staff,DC=corp,DC=local";
		User smith = (User) factory.find("User", id("User", smithDn));
		assertEquals(smithDn, smith.getDistinguishedName());
		assertSame(smith, smith.getById("User", smith.getFqId()));
		assertEquals("Staff", smith.getParentItem().getName());
		assertTrue(names(factory.findRelation("User", id("User", smithDn), "Attribute")).contains("sAMAccountName"));
		assertEquals(Arrays.asList("Staff Group"), names(Arrays.asList(smith.getMemberOf())));
		assertEquals(36, smith.getObjectUID().length());
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), smith.getWhenCreated().get(Calendar.YEAR));
		assertNotNull(smith.getWhenChanged());
	}

	@Test
	void search() {
		// A text filters users by name, while null lists every user.
		assertEquals(Arrays.asList("Smith, John"), names(factory.findAll("User", "Smith").getElements()));
		assertEquals(Arrays.asList("Administrator", "Branch User", "Smith, John"), names(factory.findAll("User", null).getElements()));
		List<Object> page = new ArrayList<Object>(((IQuerySupport) factory).findAll("User", null, new QuerySpec("i", 0, 1)).getElements());
		page.addAll(((IQuerySupport) factory).findAll("User", null, new QuerySpec("i", 1, 1)).getElements());
		assertEquals(Arrays.asList("Administrator", "Smith, John"), names(page));
		assertEquals(Arrays.asList("Smith, John"), names(((IQuerySupport) factory).findAll("User", null, new QuerySpec("n", 1, 1)).getElements()));

		// searchExactMatch takes the whole name, while search and the OU's own search match the
		// partial text "Sta".
		assertEquals(Arrays.asList("Smith, John"), names(ad.searchExactMatch("User", "Smith, John", null, null)));
		assertEquals(Arrays.asList("Staff"), names(ad.search("OrganizationalUnit", "Sta", null)));
		assertEquals(Arrays.asList("Staff"), names(((OU) factory.find("OrganizationalUnit", id("OU", "OU=Staff,DC=corp,DC=local"))).search("OrganizationalUnit", "Sta", false, null)));
		// An empty text given to searchRecursively returns every group.
		assertEquals(Arrays.asList("Domain Admins", "Staff Group"), names(ad.searchRecursively("UserGroup", "", null)));
		assertEquals("WS01", ad.getComputerAD("ws01.corp.local", null).getName());
		assertEquals(Arrays.asList("WS01"), names(ad.getComputerADRecursively("WS", null)));
		assertEquals("DC1", ad.getDC(null).getName());
		assertEquals(Arrays.asList("DC1"), names(ad.getAllDomainControllerComputers(null)));
		// A per-server limit of 2 still lets findAll return all three users, while a limit of 1
		// cuts ad.search down to one user.
		saveOptions(2);
		try {
			assertEquals(Arrays.asList("Administrator", "Branch User", "Smith, John"), names(factory.findAll("User", null).getElements()));
			saveOptions(1);
			assertEquals(1, ad.search("User", "", null).size());
		} finally {
			saveOptions(40);
		}
	}

	@Test
	void objectOperations() throws Exception {
		String opsDn = "OU=Ops,DC=corp,DC=local";
		((Domain) factory.find("ActiveDirectory", id("ActiveDirectory", "DC=corp,DC=local"))).createOrganizationalUnit("Ops");
		OU ops = (OU) factory.find("OrganizationalUnit", id("OU", opsDn));
		ops.createUserWithDetails("jdoe", "Pass1", "corp.local", "Doe, Jane", "Jane", "Doe");
		// Creating a user sends an invalidation notice for its parent OU.
		assertTrue(notices.contains("invalidate OrganizationalUnit " + id("OU", opsDn)));
		User jdoe = (User) factory.find("User", id("User", "CN=jdoe," + opsDn));
		assertEquals("jdoe@corp.local", jdoe.getUserPrincipalName());
		assertEquals("Jane", jdoe.getGivenName());
		assertEquals("Doe, Jane", jdoe.getDisplayName());
		// Binds in both the CORP\name and the UPN form show the password reached the directory,
		// and the old password stops working after the change.
		assertTrue(binds("CORP\\jdoe", "Pass1"));
		jdoe.setPassword("Pass2");
		assertTrue(binds("jdoe@corp.local", "Pass2"));
		assertFalse(binds("CORP\\jdoe", "Pass1"));
		jdoe.setChangePasswordAtNextLogon(true);
		// Requiring a change at next logon stores pwdLastSet as "0".
		assertEquals("0", jdoe.getAttribute("pwdLastSet"));
		jdoe.setEnabled(false);
		// A disabled account cannot bind; enabling it again restores the bind.
		assertFalse(jdoe.getEnabled());
		assertFalse(binds("CORP\\jdoe", "Pass2"));
		jdoe.setEnabled(true);
		assertTrue(binds("CORP\\jdoe", "Pass2"));

		jdoe.setAttribute("description", "first");
		assertEquals("first", jdoe.getAttribute("description"));
		jdoe.addAttribute("otherTelephone", "1");
		jdoe.addAttribute("otherTelephone", "2");
		assertEquals(2, jdoe.getArrayAttribute("otherTelephone").length);
		jdoe.removeAttribute("description");
		// A removed attribute reads back as empty text, not null.
		assertEquals("", jdoe.getAttribute("description"));
		try (LDAPConnection connection = new LDAPConnection("127.0.0.1", directory.getPort(), "CORP\\Administrator", "Secret1")) {
			// Added directly with none of the name attributes: its name getters return empty text
			// and setEnabled throws.
			connection.add("dn: CN=Plain," + opsDn, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: user");
		}
		User plain = (User) factory.find("User", id("User", "CN=Plain," + opsDn));
		assertEquals("", plain.getDisplayName() + plain.getGivenName() + plain.getUserPrincipalName());
		assertThrows(RuntimeException.class, () -> plain.setEnabled(true));

		ops.createUserGroup("Team");
		UserGroup team = (UserGroup) factory.find("UserGroup", id("UserGroup", "CN=Team," + opsDn));
		assertEquals(0, team.getMemberOf().length);
		assertEquals(0, jdoe.getMemberOf().length);
		team.addElements(new IADBase[] { jdoe });
		assertEquals(Arrays.asList("jdoe"), names(Arrays.asList(team.getUserMembers())));
		// A fresh find shows the group in the user's memberOf.
		assertEquals(Arrays.asList("Team"), names(Arrays.asList(((User) factory.find("User", jdoe.getFqId().toString())).getMemberOf())));
		team.removeElements(new IADBase[] { jdoe });
		assertEquals(0, team.getUserMembers().length);

		jdoe.rename("jane");
		// Renaming changes the DN, so the old id finds nothing.
		assertNull(factory.find("User", id("User", "CN=jdoe," + opsDn)));
		User jane = (User) factory.find("User", id("User", "CN=jane," + opsDn));
		assertEquals("jane", jane.getName());
		ops.createOrganizationalUnit("Sub");
		// A name with an OU part moves the user, here into Sub below Ops.
		jane.rename("CN=pann,OU=Sub");
		assertNotNull(factory.find("User", id("User", "CN=pann,OU=Sub," + opsDn)));

		ops.createComputer("PC7", "corp.local");
		// Without a domain, the host name still ends in corp.local.
		ops.createComputer("PC8", null);
		Computer pc8 = (Computer) factory.find("ComputerAD", id("Computer", "CN=PC8," + opsDn));
		assertEquals("pc8.corp.local", pc8.getHostname());
		assertTrue(pc8.getEnabled());
		pc8.setEnabled(false);
		assertFalse(((Computer) factory.find("ComputerAD", pc8.getFqId().toString())).getEnabled());
		// Computers are removed by host name.
		ops.removeComputer("pc7.corp.local");
		assertNull(factory.find("ComputerAD", id("Computer", "CN=PC7," + opsDn)));

		pc8.setAttribute("isCriticalSystemObject", "TRUE");
		// A critical system object below Ops blocks even a recursive destroy. Once the flag is
		// removed, destroy(false) still fails on Ops, which holds entries, and destroy(true)
		// removes the whole subtree.
		assertThrows(ADException.class, () -> ops.destroy(true));
		pc8.removeAttribute("isCriticalSystemObject");
		assertThrows(ADException.class, () -> ops.destroy(false));
		ops.destroy(true);
		assertNull(factory.find("OrganizationalUnit", id("OU", opsDn)));
		assertNull(factory.find("User", jane.getFqId().toString()));
		// Objects fetched before the destroy throw when written to.
		assertThrows(RuntimeException.class, () -> jane.setEnabled(false));
		assertThrows(RuntimeException.class, () -> pc8.setEnabled(true));
	}

	@Test
	void badCredentialsAndServerDownFailTheValidation() throws Exception {
		ServerConfiguration bad = configuration.getConfigurationById(cfgId).clone();
		bad.setSharedUserPassword("wrong");
		// A wrong password fails validation, with the naming AuthenticationException as the cause.
		AdConnectionFailedException e = assertThrows(AdConnectionFailedException.class, () -> configuration.validateConfiguration(bad));
		assertInstanceOf(javax.naming.AuthenticationException.class, e.getCause());

		ServerConfiguration down = configuration.getConfigurationById(cfgId).clone();
		// Binding to port 0 takes a free port, and closing the socket leaves nothing listening
		// there, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			down.setPort(socket.getLocalPort());
		}
		assertThrows(AdConnectionFailedException.class, () -> configuration.validateConfiguration(down));
	}

	@Test
	void unknownIdsAndDuplicateNames() throws Exception {
		assertNull(factory.find("User", id("User", "CN=Nobody,OU=Staff,DC=corp,DC=local")));
		// The DN of a computer asked for as a User gives null, as does an unknown DN.
		assertNull(factory.find("User", id("User", "CN=WS01,OU=Staff,DC=corp,DC=local")));
		OU staff = (OU) factory.find("OrganizationalUnit", id("OU", "OU=Staff,DC=corp,DC=local"));
		// Creating a user or OU whose name already exists throws ADException.
		assertThrows(ADException.class, () -> staff.createUser("Smith, John", "corp.local", "Duplicate"));
		Domain domain = (Domain) factory.find("ActiveDirectory", id("ActiveDirectory", "DC=corp,DC=local"));
		assertThrows(ADException.class, () -> domain.createOrganizationalUnit("Staff"));
		// Invalidating an id that resolves to nothing does not throw.
		factory.invalidate("User", id("User", "CN=Nobody,OU=Staff,DC=corp,DC=local"));
		// A configuration id with no configuration behind it: find gives null, and findRelation
		// gives null rather than an empty list.
		FqId gone = new FqId("RootItem", "gone");
		String goneDomain = gone.createEntryId("ActiveDirectory", "DC=corp,DC=local").toString();
		assertNull(factory.find("ActiveDirectory", goneDomain));
		assertNull(factory.findRelation("ActiveDirectory", goneDomain, "OrganizationalUnit"));
		assertNull(factory.find("User", gone.createEntryId("User", "CN=Nobody,DC=corp,DC=local").toString()));
	}

	@Test
	void unresolvableBaseLeavesNoConnectionOpen() throws Exception {
		ServerConfiguration bad = configuration.getConfigurationById(cfgId).clone();
		bad.setId(null);
		bad.setLdapBase("DC=missing,DC=local");
		// A base DN that does not exist in the directory, so lookups under this configuration
		// fail.
		String badId = configuration.saveConfiguration(bad);
		try {
			String domainId = new FqId("RootItem", badId).createEntryId("ActiveDirectory", "DC=corp,DC=local").toString();
			long open = connections();
			// At least one connection must already be open, so an unchanged count shows the failed
			// lookups closed what they opened.
			assertTrue(open > 0);
			assertNull(factory.find("ActiveDirectory", domainId));
			assertNull(factory.findRelation("ActiveDirectory", domainId, "OrganizationalUnit"));
			assertEquals(open, connections());
		} finally {
			// Removed even on failure, so later tests see only the shared configurations.
			configuration.deleteConfiguration(badId);
		}
	}
}
