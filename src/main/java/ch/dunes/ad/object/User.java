/*
 * Represents a directory user account, reading values from the inherited attribute set and writing
 * changes through setAttribute. Name getters refresh first and turn a missing or unreadable value
 * into an empty string, while the account name and control flags read the current set as is. The
 * enable, password and logon-change setters each write one attribute and then invalidate.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IUser;
import ch.dunes.ad.util.PasswordUtil;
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
import javax.naming.directory.DirContext;

public class User extends ADLeafElement implements IUser {

	/**
	 * Bit masks for the userAccountControl value; getEnabled tests and setEnabled sets or clears
	 * UF_ACCOUNTDISABLE, so 0x0202 (514) is a normal account that is disabled.
	 */
	int UF_ACCOUNTDISABLE = 0x0002;
	int UF_PASSWD_NOTREQD = 0x0020;
	int UF_PASSWD_CANT_CHANGE = 0x0040;
	int UF_NORMAL_ACCOUNT = 0x0200;
	int UF_DONT_EXPIRE_PASSWD = 0x10000;
	int UF_PASSWORD_EXPIRED = 0x800000;

	public User(ICredentials credentials, FqId fqId, DirContext ctx,
			Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler,
			MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler,
				factory);
	}

	/**
	 * Refreshes before reading. An absent value or a NamingException while reading yields an empty
	 * string.
	 */
	public String getDisplayName() {
		if (!isRefreshed())
			refresh();
		try {
			Attribute attrib = attributes.get("displayName");
			if (attrib == null)
				return "";
			return (String) attrib.get();
		} catch (NamingException e) {
			return "";
		}
	}

	public void setDisplayName(String displayName) {
	}

	public String getGivenName() {
		if (!isRefreshed())
			refresh();
		try {
			Attribute attrib = attributes.get("givenName");
			if (attrib == null)
				return "";
			return (String) attrib.get();
		} catch (NamingException e) {
			return "";
		}
	}

	public void setGivenName(String givenName) {
	}

	public String getLastLogon() {
		return null;
	}

	public String getLastLogoff() {
		return null;
	}

	public String getObjectClass() {
		return null;
	}

	/**
	 * Refreshes first, then formats the 16 objectGUID bytes as lowercase hex; a NamingException
	 * gives an empty string.
	 */
	public String getObjectUID() {
		if (!isRefreshed())
			refresh();
		try {
			// objectGUID is binary: 16 bytes, shown as a GUID with the first three fields little-endian.
			byte[] guid = (byte[]) attributes.get("objectGUID").get();
			// Output position i takes byte order[i], reversing bytes 0-3, 4-5 and 6-7 and keeping
			// the last eight, so bytes 00 to 0f give 03020100-0504-0706-0809-0a0b0c0d0e0f.
			int[] order = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < order.length; i++) {
				// A dash goes before output bytes 4, 6, 8 and 10, giving groups of 4, 2, 2, 2 and
				// 6 bytes; & 0xff keeps a negative byte at two hex digits.
				sb.append(i == 4 || i == 6 || i == 8 || i == 10 ? "-" : "").append(String.format("%02x", guid[order[i]] & 0xff));
			}
			return sb.toString();
		} catch (NamingException e) {
			return "";
		}
	}

	public String getSID() {
		return null;
	}

	public int getPrimaryGroupID() {
		return 0;
	}

	/**
	 * Reads the current attributes without refreshing; no attribute set, no sAMAccountName or a
	 * read error all give an empty string.
	 */
	@ScriptingAttribute("Return the SAM Account Name")
	public String getAccountName() {
		if (attributes != null
				&& attributes.get("sAMAccountName") != null) {
			try {
				return (String) attributes.get("sAMAccountName")
						.get();
			} catch (NamingException e) {
				return "";
			}
		} else {
			return "";
		}
	}

	/**
	 * Parses the stored string, so "514" gives 514; -1 marks an absent or unreadable value, and a
	 * non-numeric value throws NumberFormatException to the caller.
	 */
	public int getUserAccountControl() {
		if (attributes != null
				&& attributes.get("userAccountControl") != null) {
			try {
				return Integer.parseInt((String) attributes.get(
						"userAccountControl").get());
			} catch (NamingException e) {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Enabled means the disable bit is clear: 512 gives true, 514 false. The unknown value -1 has
	 * every bit set and so reads as disabled, and any exception, such as a parse failure, gives
	 * false after logging.
	 */
	@ScriptingAttribute("Let's you enable or disable a user")
	public boolean getEnabled() {
		try {
			return ((getUserAccountControl() & UF_ACCOUNTDISABLE) != UF_ACCOUNTDISABLE);
		} catch (Exception ex) {
			log.error("User.getEnabled -> " + ex.getMessage(), ex);
			return false;
		}
	}

	public void setEnabled(boolean enabled) {
		if (getEnabled() == enabled)
			return;

		// An unknown value (-1) is not written back: it would set nearly every flag.
		if (getUserAccountControl() == -1)
			throw new RuntimeException("Cannot update userAccountControl: its value is unknown");

		int newValue;
		// This branch runs only when getEnabled was false, so the disable bit is set and XOR
		// clears it: 514 ^ 2 = 512. Disabling ORs it in: 512 | 2 = 514.
		if (enabled) {
			newValue = getUserAccountControl() ^ UF_ACCOUNTDISABLE;
		} else {
			newValue = getUserAccountControl() | UF_ACCOUNTDISABLE;
		}

		// The new value is written as a decimal string, and invalidate runs only after the write
		// succeeds.
		try {
			setAttribute("userAccountControl",
					Integer.toString(newValue));
			invalidate();
		} catch (ADException e) {
			log.error("Cannot update userAccountControl: " + e.getMessage(), e);
			throw new RuntimeException("Cannot update userAccountControl: ", e);
		} catch (Exception e) {
			log.error("setEnabled(boolean) --> " + e.getMessage(), e);
			throw new RuntimeException("setEnabled(boolean) --> ", e);
		}
	}

	@ScriptingFunction("Sets the passed in String value as a password of this user.")
	public void setPassword(
			@ScriptingParameter("The new password to set") String password) {
		// As in setEnabled, failures here are rethrown as RuntimeException after logging, so
		// scripts see them.
		try {

			// AD
			setAttribute("unicodePwd",
					PasswordUtil.createUnicodePassword(password));

			invalidate();

		} catch (ADException e) {
			log.warn("Cannot update unicodePwd: " + e.getMessage(), e);
			throw new RuntimeException("Cannot update unicodePwd: ", e);
		} catch (Exception e) {
			log.warn("setPassword(pwd) --> " + e.getMessage(), e);
			throw new RuntimeException("setPassword(pwd) --> ", e);
		}
	}

	/**
	 * Writes pwdLastSet as the string "0" or "-1" depending on change; failures are logged as
	 * warnings and rethrown unchecked.
	 */
	@ScriptingFunction("Sets the user account to change or not change the password at next logon.")
	public void setChangePasswordAtNextLogon(
			@ScriptingParameter("Set this value to true if you want to enforce the user to change his password at next logon") boolean change) {
		try {
			setAttribute("pwdLastSet", change ? "0" : "-1");
			invalidate();
		} catch (ADException e) {
			log.warn("Cannot update pwdLastSet: " + e.getMessage(), e);
			throw new RuntimeException("Cannot update pwdLastSet: ", e);
		} catch (Exception e) {
			log.warn("setChangePasswordAtNextLogon(value) --> "
					+ e.getMessage(), e);
			throw new RuntimeException("setChangePasswordAtNextLogon(value) --> ", e);
		}
	}

	@ScriptingAttribute("The user principal name")
	public String getUserPrincipalName() {
		if (!isRefreshed())
			refresh();
		try {
			Attribute attrib = attributes.get("userPrincipalName");
			if (attrib == null)
				return "";
			return (String) attrib.get();
		} catch (NamingException e) {
			return "";
		}
	}

	/**
	 * Writes without catching, so ADException reaches the caller as is.
	 */
	@Override
	public void setUserPrincipalName(String newUPN) throws ADException {
		setAttribute("userPrincipalName", newUPN);
	}

	/**
	 * Each memberOf DN becomes a UserGroup id under this object's id and is looked up through the
	 * factory, so entries are whatever find returns. No attribute gives an empty array; a
	 * NamingException while enumerating gives null.
	 */
	@Override
	@ScriptingAttribute("Return groups that contains the user")
	public UserGroup[] getMemberOf() {
		if (!isRefreshed())
			refresh();
		try {
			Attribute attrib = attributes.get("memberOf");
			if (attrib == null)
				return new UserGroup[0];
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
	}

	/**
	 * Needs exactly four objectClass values with the fourth "user"; three or five values give
	 * false, as does a read failure.
	 */
	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			return (classes.length == 4 && classes[3].compareTo("user") == 0);
		} catch (ADException e) {
			return false;
		}
	}

	public static boolean isDnCorrect(String[] classes) {
		return (classes.length == 4 && classes[3].compareTo("user") == 0);
	}

}
