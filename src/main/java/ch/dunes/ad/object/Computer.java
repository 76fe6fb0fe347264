/*
 * Wraps an Active Directory computer entry: its host name, identity lookup, attributes relation
 * and enabled state, which is read from and written to the userAccountControl bit mask. A read
 * gives -1 when the attribute is missing, so getEnabled reports false, and setEnabled refuses to
 * write such a value. After a successful write the cached state is invalidated.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IComputer;
import ch.dunes.common.MSException;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.ScriptingAttribute;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.log4j.Logger;

public class Computer extends ADBase implements IComputer {
	/**
	 * Bit of userAccountControl that marks the account as disabled.
	 */
	int C_ACCOUNTDISABLE = 0x0002;

	protected static Logger log = Logger.getLogger(Computer.class);
	public Computer(ICredentials credentials, FqId fqId, DirContext ctx, Attributes attrib, IADBase parent,
			IPluginNotificationHandler notificationHandler, MSPluginFactory factory) throws NamingException {
		super(credentials, fqId, ctx, attrib, parent, notificationHandler, factory);
	}
	
	@Override
	public String getHostname() throws ADException {
		return getAttribute("dNSHostName");
	}
	@Override
	public IBase getById(String typeName, FqId fqId) throws MSException {
		log.debug("getById");
		// Answers only for itself, and only when it is a valid computer entry and the id names an
		// entry whose DN equals this object's id.
		if (!this.isDnCorrect()) {
			log.debug("Incorrect DN");
			return null;
		}

		if(!fqId.isEntryId()) {
			log.debug("id < 1");
			return null; 
		}
		
		if(this.getId().equals(fqId.getEntryDn())) {
			log.debug("I'm the one asked for");
			return this;
		}
		
		return null;
	}
	
	@Override
	public HasChildrenResult hasChildrenInRelation(String relationName) {
		// Always Yes, even though findRelation only serves "Attribute".
		return HasChildrenResult.Yes;
	}

	@Override
	public List<? extends IBase> findRelation(String relationName) {
		if (relationName.equals("Attribute"))
			return getAllAttributes();
		return null;
	}

	@Override
	public String getFinderType() {
		return "ComputerAD";
	}
	@Override
	public boolean isDnCorrect() {
		try {
			String[] classes = getArrayAttribute("objectClass");
			// The fifth objectClass value must be "computer", e.g. top, person,
			// organizationalPerson, user, computer; a shorter list or a read failure gives false.
			return (classes.length >= 5) && (classes[4].compareTo("computer") == 0);
		} catch (ADException e) {
			log.info("Computer.isDnCorrect() ==> " + e.getMessage(), e);
		}
		return false;
	}

	public static boolean isDnCorrect(String[] classes) {
		return (classes.length >= 5) && (classes[4].compareTo("computer") == 0);
	}
	
	public int getUserAccountControl() {
		int result = -1;
		if ((this.attributes != null) && (this.attributes.get("userAccountControl") != null))
			try {
				// A non-numeric value raises NumberFormatException, which is not caught here;
				// getEnabled catches it and returns false.
				result = Integer.parseInt((String) this.attributes.get("userAccountControl").get());
			}
			catch (NamingException e) {}
		return result;
	}
	
	@ScriptingAttribute("Let's you enable or disable a computer")
	public boolean getEnabled() {
		try {
			// E.g. 4098 (0x1002) & 2 = 2 gives disabled (false); 4096 & 2 = 0 gives enabled; an
			// unknown -1 also has bit 2 set, so it reads as disabled.
			return (getUserAccountControl() & C_ACCOUNTDISABLE) != C_ACCOUNTDISABLE; 
		} catch (Exception ex) {
			log.error("User.getEnabled -> " + ex.getMessage(), ex);
		}
		return false;
	}
	
	public void setEnabled(boolean value) {
		// With an unknown value getEnabled is false, so a request to disable returns here before
		// the -1 check below.
		if (getEnabled() == value)
			return;

		// An unknown value (-1) is not written back: it would set nearly every flag.
		if (getUserAccountControl() == -1)
			throw new RuntimeException("Cannot update userAccountControl: its value is unknown");

		int newValue;
		if (value) {
			// Reached only when the bit is set, so XOR clears it: 4098 ^ 2 = 4096.
			newValue = getUserAccountControl() ^ C_ACCOUNTDISABLE;
		} else {
			// OR sets the bit: 4096 | 2 = 4098.
			newValue = getUserAccountControl() | C_ACCOUNTDISABLE;
		}

		// Failures are logged and rethrown, so a caller knows that the write did not happen.
		try {
			setAttribute("userAccountControl", Integer.toString(newValue));
			// Drops cached state so that later reads see the written value.
			invalidate();
		} catch (ADException e) {
			log.error("Cannot update userAccountControl: " + e.getMessage(), e);
			throw new RuntimeException("Cannot update userAccountControl: ", e);
		} catch (Exception e) {
			log.error("setEnabled(boolean) --> " + e.getMessage(), e);
			throw new RuntimeException("setEnabled(boolean) --> ", e);
		}

	}
}
