/* Stand-in for an Active Directory domain controller: UnboundID's in-memory LDAP server set up to answer as the AD plug-in expects; not a real directory. */
package ch.dunes.vso.directory;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;
import com.unboundid.ldif.LDIFReader;
import com.unboundid.util.StaticUtils;

/**
 * Serves the entries of an LDIF file on loopback as a domain controller would: the root DSE names
 * the default naming context (the first base DN); each base DN is a domain partition of its own that
 * searches do not cross; the directory sets name, distinguishedName, objectCategory, objectGUID,
 * whenCreated and whenChanged, gives computers their whole object class chain and computes memberOf
 * from the groups' members; unicodePwd (quoted UTF-16LE) is the write-only password; users bind as
 * DOMAIN\sAMAccountName or as their userPrincipalName, unless their account is disabled, or by DN; the
 * tree-delete control deletes a subtree, unless it holds a critical system object.
 */
public class ADDirectoryServer extends InMemoryOperationInterceptor {
	public static final String LDIF = "ch/dunes/vso/directory/corp.ldif";
	private static final String TREE_DELETE_OID = "1.2.840.113556.1.4.805";
	private static final List<String> COMPUTER_CLASSES = Arrays.asList("top", "person", "organizationalPerson",
			"user", "computer");

	private final InMemoryDirectoryServer server;
	private final DN[] partitions;

	/** Starts a directory with the given base DNs (the first is the default naming context) on a loopback port (0: any free one). */
	private ADDirectoryServer(int port, String... baseDns) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns);
		// With the schema switched off, any attribute or object class is accepted, whereas Active
		// Directory rejects attributes its schema does not define.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		config.setCustomRootDSEAttributes(Arrays.asList(new Attribute("defaultNamingContext", baseDns[0])));
		config.addInMemoryOperationInterceptor(this);
		partitions = new DN[baseDns.length];
		for (int i = 0; i < baseDns.length; i++) {
			partitions[i] = new DN(baseDns[i]);
		}
		server = new InMemoryDirectoryServer(config);
		server.startListening();
	}

	/** The shipped directory: domain corp.local with the sub-domain child.corp.local. */
	public static ADDirectoryServer start(int port) throws Exception {
		ADDirectoryServer directory = new ADDirectoryServer(port, "DC=corp,DC=local", "DC=child,DC=corp,DC=local");
		directory.load(ADDirectoryServer.class.getClassLoader().getResourceAsStream(LDIF));
		return directory;
	}

	private void load(java.io.InputStream ldif) throws Exception {
		List<Entry> entries = new ArrayList<Entry>();
		try (LDIFReader reader = new LDIFReader(ldif)) {
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				entries.add(construct(entry));
			}
		}
		server.addEntries(entries);
	}

	public int getPort() {
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	/** The attributes the directory itself sets on a new entry. */
	private Entry construct(Entry entry) throws LDAPException {
		DN dn = entry.getParsedDN();
		String now = StaticUtils.encodeGeneralizedTime(new Date());
		entry.setAttribute("name", dn.getRDN().getAttributeValues()[0]);
		entry.setAttribute("distinguishedName", dn.toString());
		entry.setAttribute("whenCreated", now);
		entry.setAttribute("whenChanged", now);
		// A fresh random GUID and fresh timestamps are given each time the LDIF is loaded, so
		// objectGUID changes with every start, unlike Active Directory, where an object keeps its
		// objectGUID.
		UUID guid = UUID.randomUUID();
		entry.setAttribute("objectGUID", ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
				.putLong(guid.getLeastSignificantBits()).array());
		if (entry.hasObjectClass("computer")) {
			entry.setAttribute("objectClass", COMPUTER_CLASSES);
		}
		String[] classes = entry.getObjectClassValues();
		if (classes != null) {
			String last = classes[classes.length - 1];
			String category = last.equals("user") ? "Person" : Character.toUpperCase(last.charAt(0))
					+ last.substring(1).replaceAll("([A-Z])", "-$1");
			entry.setAttribute("objectCategory", "CN=" + category + ",CN=Schema,CN=Configuration," + partitions[0]);
		}
		Attribute password = entry.getAttribute("unicodePwd");
		if (password != null) {
			entry.removeAttribute("unicodePwd");
			entry.setAttribute("userPassword", decodePassword(password.getValueByteArray()));
		}
		return entry;
	}

	private static String decodePassword(byte[] unicodePwd) throws LDAPException {
		String quoted = new String(unicodePwd, StandardCharsets.UTF_16LE);
		if (quoted.length() < 2 || !quoted.startsWith("\"") || !quoted.endsWith("\"")) {
			throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "unicodePwd must be a quoted UTF-16LE string");
		}
		return quoted.substring(1, quoted.length() - 1);
	}

	private DN partitionOf(DN dn) {
		DN found = null;
		for (DN partition : partitions) {
			if (dn.isDescendantOf(partition, true) && (found == null || partition.isDescendantOf(found, false))) {
				found = partition;
			}
		}
		return found;
	}

	private List<SearchResultEntry> find(Filter filter) throws LDAPException {
		List<SearchResultEntry> found = new ArrayList<SearchResultEntry>();
		for (DN partition : partitions) {
			found.addAll(server.search(partition.toString(), SearchScope.SUB, filter, "1.1").getSearchEntries());
		}
		return found;
	}

	@Override
	public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
		AddRequest add = request.getRequest().duplicate();
		Entry entry = construct(new Entry(add.getDN(), add.getAttributes()));
		request.setRequest(new AddRequest(entry, add.getControls()));
	}

	@Override
	public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
		List<Modification> mods = new ArrayList<Modification>();
		// Other modifications pass through unchecked, so objectGUID, whenCreated or
		// distinguishedName can be written here, which Active Directory refuses for these
		// attributes it owns.
		for (Modification mod : request.getRequest().getModifications()) {
			if (mod.getAttributeName().equalsIgnoreCase("unicodePwd")) {
				// Every unicodePwd change becomes a plain replace, including the delete of the old
				// value that Active Directory checks when users change their own password, so the
				// old password is never verified here; a delete-then-add pair ends with the added
				// password.
				mod = new Modification(ModificationType.REPLACE, "userPassword", decodePassword(mod.getValueByteArrays()[0]));
			}
			mods.add(mod);
		}
		mods.add(new Modification(ModificationType.REPLACE, "whenChanged", StaticUtils.encodeGeneralizedTime(new Date())));
		request.setRequest(new ModifyRequest(request.getRequest().getDN(), mods, request.getRequest().getControls()));
	}

	@Override
	public void processModifyDNResult(InMemoryInterceptedModifyDNResult result) {
		// A rename rewrites name and distinguishedName but leaves whenChanged as it was, whereas
		// Active Directory updates whenChanged on a rename too.
		if (result.getResult().getResultCode() == ResultCode.SUCCESS) {
			try {
				DN oldDn = new DN(result.getRequest().getDN());
				String superior = result.getRequest().getNewSuperiorDN();
				DN newDn = new DN(new com.unboundid.ldap.sdk.RDN(result.getRequest().getNewRDN()),
						superior == null ? oldDn.getParent() : new DN(superior));
				server.modify(newDn.toString(), new Modification(ModificationType.REPLACE, "name",
						newDn.getRDN().getAttributeValues()[0]), new Modification(ModificationType.REPLACE,
						"distinguishedName", newDn.toString()));
			} catch (LDAPException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
		// Active Directory takes the tree-delete control with an empty value; the in-memory server
		// wants it without one.
		if (request.getRequest().hasControl(TREE_DELETE_OID)) {
			// Active Directory refuses to delete a tree that holds a critical system object.
			if (server.search(request.getRequest().getDN(), SearchScope.SUB, Filter.createEqualityFilter(
					"isCriticalSystemObject", "TRUE"), "1.1").getEntryCount() > 0) {
				throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "the tree holds a critical system object");
			}
			List<Control> controls = new ArrayList<Control>();
			for (Control control : request.getRequest().getControls()) {
				controls.add(TREE_DELETE_OID.equals(control.getOID()) ? new SubtreeDeleteRequestControl(true) : control);
			}
			request.setRequest(new DeleteRequest(request.getRequest().getDN(), controls.toArray(new Control[0])));
		}
	}

	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		String name = bind.getBindDN();
		// The domain before the backslash is ignored and every partition is searched, whereas
		// Active Directory looks the account up in the named domain.
		Filter filter = name.contains("\\") ? Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1))
				: name.contains("@") ? Filter.createEqualityFilter("userPrincipalName", name) : null;
		// A bind by DN skips the disabled check below, unlike Active Directory, which refuses a
		// disabled account whatever form the name takes.
		if (filter != null) {
			List<SearchResultEntry> users = find(Filter.createANDFilter(filter, Filter.createEqualityFilter("objectClass", "user")));
			if (users.size() != 1) {
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "unknown user " + name);
			}
			Entry user = server.getEntry(users.get(0).getDN());
			Integer accountControl = user.getAttributeValueAsInteger("userAccountControl");
			if (accountControl != null && (accountControl & 2) != 0) {
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "account disabled");
			}
			request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue(), bind.getControls()));
		}
	}

	/** The size limit counts only the entries of the base's own domain: processSearchEntry applies it. */
	@Override
	public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
		if (request.getRequest().getSizeLimit() > 0) {
			request.setProperty("left", new AtomicInteger(request.getRequest().getSizeLimit()));
			SearchRequest search = request.getRequest().duplicate();
			search.setSizeLimit(0);
			request.setRequest(search);
		}
	}

	@Override
	public void processSearchResult(InMemoryInterceptedSearchResult result) {
		AtomicInteger left = (AtomicInteger) result.getProperty("left");
		if (left != null && left.get() < 0 && result.getResult().getResultCode() == ResultCode.SUCCESS) {
			result.setResult(new LDAPResult(result.getMessageID(), ResultCode.SIZE_LIMIT_EXCEEDED));
		}
	}

	@Override
	public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
		SearchResultEntry entry = result.getSearchEntry();
		try {
			DN dn = entry.getParsedDN();
			AtomicInteger left = (AtomicInteger) result.getProperty("left");
			if (!dn.isNullDN() && partitionOf(dn) != partitionOf(new DN(result.getRequest().getBaseDN()))
					|| left != null && left.getAndDecrement() <= 0) {
				result.setSearchEntry(null);
				return;
			}
			Entry answer = entry.duplicate();
			answer.removeAttribute("userPassword");
			if (answer.hasAttribute("distinguishedName")) {
				answer.setAttribute("distinguishedName", dn.toString());
				List<String> groups = new ArrayList<String>();
				for (SearchResultEntry group : find(Filter.createEqualityFilter("member", dn.toString()))) {
					groups.add(group.getDN());
				}
				answer.removeAttribute("memberOf");
				if (!groups.isEmpty()) {
					answer.setAttribute("memberOf", groups);
				}
			}
			result.setSearchEntry(answer);
		} catch (LDAPException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the shipped directory until stopped: [port], default 10389. */
	public static void main(String[] args) throws Exception {
		ADDirectoryServer directory = start(args.length > 0 ? Integer.parseInt(args[0]) : 10389);
		System.out.println("Directory stand-in on ldap://127.0.0.1:" + directory.getPort()
				+ " base DC=corp,DC=local, user CORP\\Administrator password Secret1");
		Thread.currentThread().join();
	}
}
