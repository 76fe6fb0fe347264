package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADAttribute;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.common.object.Base;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.ScriptingAttribute;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;

import com.vmware.o11n.plugin.ad.util.FqId;
import com.vmware.o11n.plugin.ad.util.LdapUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;

/**
 * Base for directory elements; attribute getters reload the cached attributes from the context
 * whenever isRefreshed() reports them stale.
 */
public abstract class ADBase extends Base implements IADBase {
	protected final static Logger log = Logger.getLogger(ADBase.class);

	protected DirContext dirContext;
	protected Attributes attributes;
	protected final MSPluginFactory factory;
	protected IADBase parent;

	public ADBase(ICredentials credentials, FqId fqId, DirContext ctx, Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler, MSPluginFactory factory) throws NamingException {
		// The attributes must contain "name"; its first value becomes this element's name.
		super(credentials, fqId, (String) attrib.get("name").get(), notificationHandler);
		dirContext = ctx;
		attributes = attrib;
		this.parent = parent;
		this.factory = factory;
	}

	/**
	 * Getter of the LDAP attribute distinguishedName
	 */
	@Override
	@ScriptingAttribute("Return the DN of the item")
	public String getDistinguishedName() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return (String) attributes.get("distinguishedName").get();
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("DISTINGUISHED_NAME_ATTRIBUTE"),
					e);
		}
	}

	/**
	 * Getter of the LDAP attribute objectCategory
	 */
	@Override
	public String getObjectCategory() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return (String) attributes.get("objectCategory").get();
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("OBJECT_CATEGORY_ATTRIBUTE"), e);
		}
	}

	/**
	 * Getter of the LDAP category name only. For example, if the attribute
	 * objectCategory is 'CN=Carrot,CN=Vegetable,CN=Plant,DC=acme,DC=com' this
	 * method returns "Carrot".
	 * 
	 * @return the category name
	 * @throws ADException
	 */
	@Override
	public String getObjectCategoryName() throws ADException {
		String name = getObjectCategory();
		// Splits on unescaped commas and on "=", so index 1 is the value of the first component:
		// "CN=Carrot,CN=Vegetable" gives [CN, Carrot, CN, Vegetable] and "Carrot".
		return name.split("((?<!\\\\),)|=")[1];
	}

	/**
	 * Getter of the LDAP attribute subSchemaSubEntry
	 */
	@Override
	public String getSubSchemaSubEntry() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return (String) attributes.get("subSchemaSubEntry").get();
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("SUB_SCHEMA_SUB_ENTRY_ATTRIBUTE"), e);
		}
	}

	/**
	 * Getter of the LDAP attribute canonicalName
	 */
	@Override
	public String getCanonicalName() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return (String) attributes.get("canonicalName").get();
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("CANONICAL_NAME_ATTRIBUTE"), e);
		}
	}

	/**
	 * Getter of the LDAP attribute whenChanged
	 */
	@Override
	public Calendar getWhenChanged() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return toCalendar((String) attributes.get("whenChanged").get());
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("WHEN_CHANGED_ATTRIBUTE"), e);
		}
	}

	/**
	 * Getter of the LDAP attribute whenCreated
	 */
	@Override
	public Calendar getWhenCreated() throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			return toCalendar((String) attributes.get("whenCreated").get());
		} catch (NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("WHEN_CREATED_ATTRIBUTE"), e);
		}
	}

	/**
	 * Getter of the parent of this AD element
	 * 
	 * @return the parentItem
	 */
	@Override
	public IBase getParent() {
		return getParentItem();
	}

	/**
	 * Return the parent AD element
	 * 
	 * @return the parent AD element
	 */
	@Override
	public IADBase getParentItem() {
		// The parent is resolved lazily from this element's DN and cached; on failure it stays
		// null so the next call tries again.
		try {
			if (parent == null) {
				final LdapName dn;
				LdapName parentDn = null;
				try {
					// convert DN to LdapName and then get the parent DN
					// (just remove last name/value from the DN)
					dn = new LdapName(getId());
					// A single-component DN is treated as the top of the tree and has no parent.
					if (dn.size() < 2)
						return null;

					// LdapName counts components from the right, so this prefix drops the leftmost
					// one: "CN=Bob,OU=Staff,DC=corp" gives "OU=Staff,DC=corp".
					parentDn = (LdapName) dn.getPrefix(dn.size() - 1);
				} catch (final InvalidNameException ine) {
					log.error(ine);
				}

				// check what is on the object category
				final String type = parentDn.toString().substring(0, 2);
				// A parent DN starting with "OU" is looked up as an organizational unit, one starting
				// with "DC" as the domain; any other parent is looked up as a group.
				if (type.equalsIgnoreCase("OU")) {
					parent = (IADBase) factory.find("OrganizationalUnit", fqId.createEntryId("OU", parentDn.toString()).toString());
				} else if (type.equalsIgnoreCase("DC")) {
					parent = (IADBase) factory.find("ActiveDirectory", fqId.createEntryId("ActiveDirectory", parentDn.toString()).toString());
				} else {
					parent = (IADBase) factory.find("Group", fqId.createEntryId("Group", parentDn.toString()).toString());
				}
			}
			return parent;
		} catch (final RuntimeException e) {
			log.error("Unable to find parent. Reason: " + e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void refresh() {
		// Reconnection failures are not fatal here; the read below simply fails and the old
		// attributes are kept.
		reconnectContext();
		try {
			attributes = dirContext.getAttributes("");
		} catch (final NamingException e) {
			return;
		} finally {
			// Runs even on failure, so a broken connection is not retried on every getter call
			// until the next refresh is due.
			setNextRefresh();
		}
	}

	/**
	 * Reconnect the LDAP context, recreating it if the reconnection fails.
	 * 
	 * @return true if the context was reconnected or recreated, false
	 *         otherwise
	 */
	protected boolean reconnectContext() {
		try {
			if (log.isTraceEnabled()) {
				log.trace("Reconnecting ldap context " + getFqId() + "...");
			}

			// Re-add the principal to the environment if it is missing before
			// reconnecting.
			if (!((LdapContext) dirContext).getEnvironment().containsKey(Context.SECURITY_PRINCIPAL)) {
				((LdapContext) dirContext).addToEnvironment(Context.SECURITY_PRINCIPAL, credentials.getUsername());
			}

			((LdapContext) dirContext).reconnect(((LdapContext) dirContext).getConnectControls());

			if (log.isTraceEnabled()) {
				log.trace("Reconnecting ldap context completed.");
			}
			return true;
		} catch (NamingException ne) {
			// If reconnecting the existing context fails, a new context is built before giving up.
			if (recreateDirContext()) {
				return true;
			}

			log.warn(MSPluginFactory.localErrorMessage.getResourceString("RECONNECT_ACTIVE_DIRECTOY") + " on " + getFinderType());
			log.debug(MSPluginFactory.localErrorMessage.getResourceString("RECONNECT_ACTIVE_DIRECTOY") + " on "
					+ getFinderType() + " (" + getFqId() + ")", ne);
		}
		// Reached only when both reconnecting and recreating failed.
		return false;
	}

	/**
	 * Get the value of a specific attribute from an AD item
	 * 
	 * @param attribName
	 *            the name of the attribut of that you want the value
	 * @return the attribute value
	 */
	@Override
	@ScriptingFunction("Get an AD attribute")
	public String getAttribute(@ScriptingParameter("attibName") String attribName) throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			// A missing attribute reads as an empty string, not null.
			if (attributes.get(attribName) == null) {
				return "";
			} else {
				// Only the first value is returned, and it must be a String.
				return (String) attributes.get(attribName).get();
			}
		} catch (final NamingException e) {
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("USER_DEFINED_ATTRIBUTE_BEFORE")
					+ " " + attribName + " " + MSPluginFactory.localErrorMessage.getResourceString("USER_DEFINED_ATTRIBUTE_AFTER"), e);
		}
	}

	/**
	 * Get all the values of a specific attribute from an AD item
	 * 
	 * @param attribName
	 *            the name of the attribut of that you want the values
	 * @return the attribute values
	 */
	@ScriptingFunction("Get an AD attribute for an array of values")
	public String[] getArrayAttribute(@ScriptingParameter("attibName") String attribName) throws ADException {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			if (attributes.get(attribName) == null) {
				// A missing attribute reads as an empty array; every value present must be a
				// String.
				return new String[0];
			} else {
				NamingEnumeration ne = attributes.get(attribName).getAll();
				Vector<String> v = new Vector<String>();
				while (ne.hasMoreElements()) {
					v.add((String) ne.nextElement());
				}
				return v.toArray(new String[v.size()]);
			}
		} catch (final NamingException e) {
			log.debug(getClearMessage(e.getMessage()), e);
			throw new ADException(MSPluginFactory.localErrorMessage.getResourceString("USER_DEFINED_ATTRIBUTE_BEFORE")
					+ " " + attribName + " " + MSPluginFactory.localErrorMessage.getResourceString("USER_DEFINED_ATTRIBUTE_AFTER"));
		}
	}

	/**
	 * Return the active directory context that allow the connection to the AD
	 * directory
	 * 
	 * @return the context
	 */
	@Override
	public DirContext getContext() {
		return dirContext;
	}

	/**
	 * Unbind an element form it's name
	 * 
	 * @param name
	 *            the name of the element to unbind
	 * @throws ADException
	 */
	protected void unbind(final String name) throws ADException {
		try {
			dirContext.unbind(name);
		} catch (final NamingException e) {
			log.debug(e);
			throw new ADException("Unable to unbind " + name + ": name not found");
		}
	}

	/**
	 * get all the attribute of an AD item
	 * 
	 * @return a list of AD attribute
	 */
	@Override
	@ScriptingAttribute("Returns all attributes")
	public List<IADAttribute> getAllAttributes() {
		if (!isRefreshed()) {
			refresh();
		}
		// Returns null, not an empty list, when the element has no attributes.
		if (this.attributes.size() == 0)
			return null;

		List<IADAttribute> attribs = new Vector<IADAttribute>();

		NamingEnumeration<? extends Attribute> ne = attributes.getAll();
		while (ne.hasMoreElements()) {
			Attribute attrib = ne.nextElement();

			if (attrib != null) {
				try {
					// Only the first value of a multi-valued attribute is kept; attributes whose
					// value cannot be read are logged and skipped.
					attribs.add(new ADAttribute(attrib.getID(), attrib.get(), this));
				} catch (NamingException e) {
					log.error("Unable to resolve attribute " + attrib.getID() + " value. " + e.getMessage());
				}
			}
		}
		return attribs;
	}

	/**
	 * Recreate the active directory context and reconnect it.
	 * 
	 * @return true if the context was recreated, false otherwise
	 */
	protected boolean recreateDirContext() {
		try {
			log.debug("Recreating context " + dirContext + ", Id [" + getFqId() + "]");
			// Replaces the field, so later calls on this element use the new context.
			dirContext = ((LdapContext) dirContext).newInstance(((LdapContext) dirContext).getRequestControls());

			// Re-add the principal to the environment if it is missing before
			// reconnecting.
			if (!((LdapContext) dirContext).getEnvironment().containsKey(Context.SECURITY_PRINCIPAL)) {
				((LdapContext) dirContext).addToEnvironment(Context.SECURITY_PRINCIPAL, credentials.getUsername());
			}
			((LdapContext) dirContext).reconnect(((LdapContext) dirContext).getConnectControls());
			return true;
		} catch (NamingException e) {
			log.fatal("Error reconnecting to LDAP (Active Directory)");
			log.debug("Error reconnecting to LDAP (Active Directory)", e);
			return false;
		}
	}

	@Override
	public void applyModification(IADBase target, ModificationItem[] mods) throws ADException {
		try {
			reconnectContext();
			// The target is named by its first unescaped DN component, relative to this context,
			// which is why callers invoke this on the target's parent. "CN=Smith\, John,OU=Staff"
			// gives "CN=Smith\, John".
			String objectName = target.getDistinguishedName().split("(?<!\\\\),")[0];
			log.info("Modifying object " + objectName);
			dirContext.modifyAttributes(objectName, mods);
			// Reloads the target so its cached attributes show the change.
			target.refresh();
		} catch (NamingException ne) {
			throw new ADException("Error while modifying element: " + getClearMessage(ne.getMessage()), ne);
		}
	}

	@ScriptingFunction("Change the value of an existing attribute")
	public void setAttribute(@ScriptingParameter("attribName") String attribName,
			@ScriptingParameter("newValue") Object newValue) throws ADException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			// REPLACE_ATTRIBUTE creates the attribute or overwrites all of its existing values.
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(attribName, newValue));
			// Routed through the parent because applyModification names the target relative to the
			// executing element's context.
			getParentItem().applyModification(this, mods);
		} catch (Exception ex) {
			log.error(getClearMessage(ex.getMessage()));
			log.debug(getClearMessage(ex.getMessage()), ex);

			throw new ADException("Unable to remove attribute: " + getClearMessage(ex.getMessage()), ex);
		}
	}

	@ScriptingFunction("Adds an attribute")
	public void addAttribute(@ScriptingParameter("attribName") String attribName,
			@ScriptingParameter("newValue") Object newValue) throws ADException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			// ADD_ATTRIBUTE adds values to the attribute; it does not replace the ones already
			// present.
			mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(attribName, newValue));
			getParentItem().applyModification(this, mods);
		} catch (Exception ex) {
			log.error(getClearMessage(ex.getMessage()));
			log.debug(getClearMessage(ex.getMessage()), ex);

			throw new ADException("Unable to remove attribute: " + getClearMessage(ex.getMessage()), ex);
		}
	}

	@ScriptingFunction("Removes an attribute as specified by the attribName parameter")
	public void removeAttribute(@ScriptingParameter("attribName") String attribName) throws ADException {
		try {
			ModificationItem[] mods = new ModificationItem[1];
			// A BasicAttribute with no value removes every value of the attribute.
			mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(attribName));
			getParentItem().applyModification(this, mods);
		} catch (Exception ex) {
			log.error(getClearMessage(ex.getMessage()));
			log.debug(getClearMessage(ex.getMessage()), ex);

			throw new ADException("Unable to remove attribute: " + getClearMessage(ex.getMessage()), ex);
		}
	}

	@Override
	@ScriptingFunction("Change the name attribute by the new one given in parameter")
	public void rename(@ScriptingParameter("newName") String newName) throws ADException {
		getParentItem().renameChild(this, newName);
	}

	@Override
	public void renameChild(final IADBase element, String newName) throws ADException {
		// Prepare new Name
		if (newName.length() < 3 || newName.charAt(2) != '=') {
			newName = element.getDistinguishedName().split("=")[0] + "=" + newName;
		}

		try {
			// Renames the element's first DN component relative to this context, so this must be
			// called on the element's parent.
			dirContext.rename(element.getDistinguishedName().split("(?<!\\\\),")[0], newName);
		} catch (NamingException e) {
			log.error("Error when renaming element " + element.getDistinguishedName() + ": " + e.getMessage());
			log.debug("Error when renaming element " + element.getDistinguishedName() + ": " + e.getMessage(), e);

			throw new ADException("Error when renaming an element: " + getClearMessage(e.getMessage()), e);
		}
	}

	@Override
	@ScriptingFunction("Destroy this element from the AD. Take care, this action PERMANENTLY DESTROY the element")
	public void destroy(boolean recursive) throws ADException {
		log.info("Destroying object!!! " + getDistinguishedName());
		// Deletion runs on the parent, whose context holds the element's relative name.
		getParentItem().destroyChild(this, recursive);
	}

	/**
	 * Destroy (permanently delete elements) an active directory element
	 * 
	 * @param element
	 * @throws ADException
	 */
	@Override
	public void destroyChild(final IADBase element, boolean recursive) throws ADException {
		try {
			// The element's DN is turned into a name relative to this context's namespace.
			LdapName cn = LdapUtil.convertToRDN(element.getDistinguishedName(), dirContext.getNameInNamespace());
			try {
				dirContext.destroySubcontext(cn);
				refresh();
				notifyElementInvalidate();
			} catch (ContextNotEmptyException cne) {
				// We manages the case where destroyChild is called on a context
				// that contains children.
				// In this case, we only manage the case where the dirContext is
				// a LdapContext, and if the caller has set "recursive" to true.
				if (!(dirContext instanceof LdapContext) || (!recursive)) {
					// A non-empty entry is only deleted with its subtree when the caller asked for
					// it and the context accepts request controls.
					throw cne;
				}

				LdapContext ldapCtx = (LdapContext) dirContext;
				Control[] oldCtrls = ldapCtx.getRequestControls();
				Control[] tdCtls = new Control[] { new TreeDeleteControl() };
				// These controls replace the context's current ones and apply to the request
				// below, so they are put back once the delete returns or fails.
				ldapCtx.setRequestControls(tdCtls);
				try {
					ldapCtx.destroySubcontext(cn);
				} finally {
					// restore the previous request controls
					ldapCtx.setRequestControls(null);
					ldapCtx.setRequestControls(oldCtrls);
				}
			}
		} catch (NamingException e) {
			log.error("Error when destroying an element: " + getClearMessage(e.getMessage()));
			log.debug("Error when destroying an element: " + getClearMessage(e.getMessage()), e);

			throw new ADException("Error when destroyingan element: " + getClearMessage(e.getMessage()), e);
		}
	}

	/**
	 * This function can be used to validate that a particular type of object at
	 * a correct level in the DN
	 * 
	 * @return true if the object is correct
	 */
	@Override
	public boolean isDnCorrect() {
		// Subclasses must return true for elements that are placed correctly; otherwise
		// ADLeafElement.getById never returns the element.
		return false;
	}

	/**
	 * Remove an AD element, which the DirContext
	 */
	@Override
	public void remove() {
		try {
			// Close failures are ignored so that super.remove() always runs.
			dirContext.close();
		} catch (NamingException ne) {
			/* do nothing... */
		}
		super.remove();
	}

	/**
	 * This function is used by User, Computer and Group to retrieve their DN
	 * that contains all the DC= components.
	 * 
	 * @return the DNS domain name corresponding to their position in the tree
	 */
	protected String getDomainName() throws ADException {
		try {
			// A DN value can contain escaped "," characters, so only split
			// on the "," that are not escaped.
			String[] dn = getDistinguishedName().split("(?<!\\\\),");
			log.debug("dn.length=" + dn.length);
			int i = dn.length - 1;
			String domainName = "";
			// Walks from the end while components start with "DC=":
			// "CN=Bob,OU=Staff,DC=Corp,DC=Example" gives "corp.example". A DN without DC
			// components yields an empty string.
			while (dn[i].startsWith("DC=")) {
				log.debug("i=" + i + ": domainName = " + domainName);
				if (domainName.length() > 0) {
					domainName = dn[i--].substring("DC=".length()).toLowerCase() + "." + domainName;
				} else {
					domainName = dn[i--].substring("DC=".length()).toLowerCase();
				}
			}
			log.debug("Domain name is " + domainName);
			return domainName;
		} catch (ADException e) {
			// Passed on unchanged so it is not wrapped by the generic handler below.
			throw e;
		} catch (Exception e) {
			log.error("getDomainName() --> " + getClearMessage(e.getMessage()));
			log.debug("getDomainName() --> " + getClearMessage(e.getMessage()), e);

			throw new ADException("Unable to get domain name. " + getClearMessage(e.getMessage()));
		}
	}

	/**
	 * The directory gives times as GeneralizedTime text in UTC: "20240131235959.0Z".
	 */
	protected static Calendar toCalendar(String time) {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(Integer.parseInt(time.substring(0, 4)), Integer.parseInt(time.substring(4, 6)) - 1,
				Integer.parseInt(time.substring(6, 8)), Integer.parseInt(time.substring(8, 10)),
				Integer.parseInt(time.substring(10, 12)), Integer.parseInt(time.substring(12, 14)));
		return calendar;
	}

	protected String getClearMessage(String message) {
		// Replace NUL characters found in some exception messages
		message = message.replace('\0', ' ');
		return message;
	}

	/**
	 * Sample Control class used for recursive deletion.
	 */
	class TreeDeleteControl implements Control {
		private static final long serialVersionUID = 1L;

		@Override
		public byte[] getEncodedValue() {
			return new byte[0];
		}

		@Override
		public String getID() {
			return "1.2.840.113556.1.4.805";
		}

		@Override
		public boolean isCritical() {
			// Critical, so the server must apply the control or reject the delete, never ignore
			// it.
			return true;
		}
	};
}
