/*
 * Abstract base for plugin objects that holds an object's identity (FqId, name), its credentials,
 * a notification handler and a refresh deadline. isRefreshed stays true until the deadline passes.
 * setNextRefresh moves the deadline REFRESH_INTERVAL seconds past now. invalidate moves it into
 * the past and tells the client to invalidate the object. Each notification uses the runtime
 * class's simple name as the type and the FqId string as the id, and only logs a warning when no
 * handler is set.
 */
package ch.dunes.common.object;

import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Default implementation of IBase
 */
public abstract class Base implements IBase {

	/**
	 * The logger is taken for MSPluginFactory, so these messages appear under that class's
	 * category.
	 */
	protected static Logger log = Logger.getLogger(MSPluginFactory.class);
	protected final FqId fqId;
	protected final ICredentials credentials;
	protected final String name;
	/**
	 * A date far in the past, so a deadline built this way always makes isRefreshed return false.
	 */
	protected Calendar nextRefresh = new GregorianCalendar(0, 0, 0, 0, 0, 0);
	protected final IPluginNotificationHandler notificationHandler;
	/**
	 * Refresh interval in seconds, read from a system property and defaulting to 300 (five
	 * minutes).
	 */
	protected int REFRESH_INTERVAL = Integer.getInteger("ch.dunes.vso.sdk.microsoft.refresh.interval", 300);

	public Base(ICredentials credentials, FqId fqId, String name, IPluginNotificationHandler notificationHandler) {
		this.credentials = credentials;
		this.fqId = fqId;
		this.name = name;
		this.notificationHandler = notificationHandler;

		// A new object therefore counts as refreshed for one full interval after construction.
		setNextRefresh();
	}

	public FqId getFqId() {
		return fqId;
	}

	public String getId() {
		return fqId.lastId();
	}

	public String getName() {
		return name;
	}

	/**
	 * Uses the runtime subclass's simple name, so each subclass reports its own type without
	 * overriding this.
	 */
	public String getFinderType() {
		return this.getClass().getSimpleName();
	}

	public void remove() {
	}

	public boolean isRefreshed() {
		Calendar now = GregorianCalendar.getInstance();
		// Example: with the default 300 seconds and setNextRefresh called at 10:00:00, this is
		// true until 10:05:00 and false from then on.
		return nextRefresh.after(now);
	}

	public void setNextRefresh() {
		nextRefresh = GregorianCalendar.getInstance();
		nextRefresh.add(Calendar.SECOND, REFRESH_INTERVAL);
	}

	public IPluginNotificationHandler getNotificationHandler() {
		return notificationHandler;
	}

	public void notifyElementDeleted() {
		if (notificationHandler != null) {
			notificationHandler.notifyElementDeleted(getFinderType(), getFqId().toString());
		} else {
			log.warn("No Notification handler set");
		}
	}

	/**
	 * Sends an invalidate notification, the same call notifyElementInvalidate makes.
	 */
	public void notifyElementUpdated() {
		if (notificationHandler != null) {
			notificationHandler.notifyElementInvalidate(getFinderType(), getFqId().toString());
		} else {
			log.warn("No Notification handler set");
		}
	}

	public void notifyElementInvalidate() {
		if (notificationHandler != null) {
			notificationHandler.notifyElementInvalidate(getFinderType(), getFqId().toString());
		} else {
			log.warn("No Notification handler set");
		}
	}

	public void invalidate() {
		// Resetting to the past makes the next isRefreshed call return false before the client is
		// notified.
		nextRefresh = new GregorianCalendar(0, 0, 0, 0, 0, 0);
		notifyElementUpdated();
	}

	public String toString() {
		return getFqId().toString();
	}

}
