/*
 * Represents a directory group whose member DNs are resolved to plugin objects through the factory
 * and cached in typed arrays. Member getters refresh the entry when needed, then build the caches
 * once; refresh clears them so the next getter rebuilds from new attributes. Membership changes go
 * to the parent item as a batch of modifications to the member attribute.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IUserGroup;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.ScriptingAttribute;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class UserGroup extends ADLeafElement implements IUserGroup {

	/**
	 * Member caches are filled together by refreshMembers; groupMembers being null is the signal
	 * to rebuild all three.
	 */
	protected UserGroup[] groupMembers;
	protected UserGroup[] memberOf;
	protected User[] userMembers;
	protected Computer[] computerMembers;

	public UserGroup(ICredentials credentials, FqId fqId, DirContext ctx,
			Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler,
			MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler,
				factory);
	}

	/**
	 * Each member DN is tried as ComputerAD, then User, then UserGroup, and kept under the first
	 * type found; a DN matching none is dropped, and one found as a computer is never also listed
	 * as a user.
	 */
	protected void refreshMembers() {
		if (groupMembers == null) {
			try {
				Attribute attrib = attributes.get("member");
				Vector<UserGroup> groups = new Vector<UserGroup>();
				Vector<User> users = new Vector<User>();
				Vector<Computer> computers = new Vector<Computer>();
				// A missing member attribute leaves attrib null and throws NullPointerException
				// here, which the calling getters catch and turn into an empty array.
				NamingEnumeration<?> members = attrib.getAll();
				while (members.hasMoreElements()) {
					String dsName = (String) members.nextElement();
					FqId compFqId = fqId.createEntryId("ComputerAD", dsName);
					Computer computer = (Computer) factory.find("ComputerAD",
							compFqId.toString());
					if (computer != null) {
						computers.add(computer);
					} else {
						FqId userFqId = fqId.createEntryId("User", dsName);
						User user = (User) factory.find("User",
								userFqId.toString());
						if (user != null) {
							users.add(user);
						} else {
							FqId userGroupFqId = fqId.createEntryId(
									"UserGroup", dsName);
							UserGroup group = (UserGroup) factory.find(
									"UserGroup", userGroupFqId.toString());
							if (group != null) {
								groups.add(group);
							}
						}
					}
				}
				groupMembers = groups.toArray(new UserGroup[groups.size()]);
				userMembers = users.toArray(new User[users.size()]);
				computerMembers = computers.toArray(new Computer[computers
						.size()]);
			} catch (NamingException e) {
				log.warn(e.getMessage());
				log.debug(e.getMessage(), e);
			}
		}
	}

	@Override
	@ScriptingAttribute("Gets the groups that are members of the current group")
	public UserGroup[] getGroupMembers() {
		// Any exception, including one from refresh, is logged and yields an empty array.
		try {
			if (!isRefreshed()) {
				refresh();
			}
			refreshMembers();
			return groupMembers;
		} catch (Exception ex) {
			log.error("getGroupMember(): " + ex.getMessage());
			return new UserGroup[0];
		}
	}

	@Override
	@ScriptingAttribute("Gets the users that are members of the current group")
	public User[] getUserMembers() {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			refreshMembers();
			return userMembers;
		} catch (Exception ex) {
			log.error("getUserMember(): " + ex.getMessage());
			return new User[0];
		}
	}

	@ScriptingAttribute("Gets the computers that are members of the current group")
	public Computer[] getComputerMembers() {
		try {
			if (!isRefreshed()) {
				refresh();
			}
			refreshMembers();
			return computerMembers;
		} catch (Exception ex) {
			log.error("getComputerMember(): " + ex.getMessage());
			return new Computer[0];
		}
	}

	/**
	 * No memberOf attribute gives an empty array and a NamingException gives null; each DN is
	 * looked up as a UserGroup id through the factory.
	 */
	@Override
	@ScriptingAttribute("Get the group of which current group is member")
	public UserGroup[] getMemberOf() {
		if (!isRefreshed()) {
			refresh();
		}

		if (this.memberOf == null) {
			try {
				Attribute attrib = attributes.get("memberOf");
				if (attrib == null) {
					return new UserGroup[0];
				}
				Vector<UserGroup> groups = new Vector<UserGroup>();
				NamingEnumeration<?> memberOf = attrib.getAll();
				while (memberOf.hasMoreElements()) {
					String dsName = (String) memberOf.nextElement();
					FqId ugFqId = fqId.createEntryId("UserGroup", dsName);
					groups.add((UserGroup) factory.find("UserGroup", ugFqId
							.toString()));
				}
				return groups.toArray(new UserGroup[0]);
			} catch (NamingException e) {
				return null;
			}
		} else {
			return this.memberOf;
		}
	}

	/**
	 * Clearing groupMembers makes refreshMembers rebuild all three member arrays on next access,
	 * computerMembers included.
	 */
	public void refresh() {
		super.refresh();
		userMembers = null;
		groupMembers = null;
		memberOf = null;
	}

	@ScriptingFunction("Adds elements to the group")
	public void addElements(
			@ScriptingParameter("elements: all elements to add to the group") IADBase[] elements)
			throws ADException {
		// One ADD_ATTRIBUTE item per element, each carrying that element's DN as a member value,
		// so two elements give two items; an empty array sends none.
		ModificationItem[] mods = new ModificationItem[elements.length];

		for (int i = 0; i < elements.length; i++) {
			mods[i] = new ModificationItem(DirContext.ADD_ATTRIBUTE,
					new BasicAttribute("member", elements[i]
							.getDistinguishedName()));
		}

		getParentItem().applyModification(this, mods);
	}

	@ScriptingFunction("Removes elements from the group")
	public void removeElements(
			@ScriptingParameter("elements: all elements to remove from the group") IADBase[] elements)
			throws ADException {
		// Mirror of addElements, with one REMOVE_ATTRIBUTE item per element's DN.
		ModificationItem[] mods = new ModificationItem[elements.length];

		for (int i = 0; i < elements.length; i++) {
			mods[i] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
					new BasicAttribute("member", elements[i]
							.getDistinguishedName()));
		}

		getParentItem().applyModification(this, mods);
	}

	/**
	 * True when the second objectClass value is "group"; a read failure gives false.
	 */
	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			return (classes.length >= 2 && classes[1].compareTo("group") == 0);
		} catch (ADException e) {
			return false;
		}
	}

	public static boolean isDnCorrect(String[] classes) {
		return (classes.length >= 2 && classes[1].compareTo("group") == 0);
	}

}
