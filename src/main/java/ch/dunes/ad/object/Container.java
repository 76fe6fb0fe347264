/*
 * Caches and manages the child entries of a directory container reached through JNDI, and creates
 * new entries under it. The child getters and findRelation call refreshChildren once the deadline
 * in nextRefreshChildren has passed. refreshChildren empties the six typed lists, lists this
 * context's bindings, reads each child's attributes and files it by its objectclass values into
 * one list, then moves the deadline REFRESH_CHILDREN_PERIOD seconds ahead. invalidate puts the
 * deadline back in the past so the next read reloads. The search methods build an LDAP filter, run
 * a subtree search under this context and wrap matches of the requested type as parentless
 * objects. The create methods add a subcontext, then invalidate and notify.
 */
package ch.dunes.ad.object;

import ch.dunes.ad.ADException;
import ch.dunes.ad.object.interfaces.IADBase;
import ch.dunes.ad.object.interfaces.IADUnknown;
import ch.dunes.ad.object.interfaces.IComputer;
import ch.dunes.ad.object.interfaces.IContainer;
import ch.dunes.ad.object.interfaces.IOU;
import ch.dunes.ad.object.interfaces.IUser;
import ch.dunes.ad.object.interfaces.IUserGroup;
import ch.dunes.ad.util.NameUtil;
import ch.dunes.ad.util.PasswordUtil;
import ch.dunes.common.MSException;
import ch.dunes.common.object.interfaces.IBase;
import ch.dunes.common.object.interfaces.ICredentials;
import ch.dunes.common.plugin.MSPluginFactory;
import ch.dunes.common.tools.ADFilter;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.ScriptingAttribute;
import ch.dunes.vso.sdk.api.ScriptingFunction;
import ch.dunes.vso.sdk.api.ScriptingParameter;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import com.vmware.o11n.plugin.ad.util.FqId;
import com.vmware.o11n.plugin.ad.util.IdUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

/**
 * Holds the child caches shared by the getters, the relation methods and refreshChildren; the
 * lists are null until the first refreshChildren call creates them through prepareLists.
 */
public abstract class Container extends ADBase implements IContainer {

    /**
     * Seconds between child reloads, read from the named system property; when the property is
     * absent or not a valid integer, Integer.getInteger falls back to 300 (5 * 60).
     */
    private static final int REFRESH_CHILDREN_PERIOD = Integer.getInteger(
            "ch.dunes.vso.sdk.microsoft.refresh.children.interval", 5 * 60);

    /**
     * One filter builder shared by both public search methods.
     */
    private static final ADFilter AD_FILTER = new ADFilter();

    protected static final Logger log = Logger.getLogger(Container.class);
    /**
     * Child caches, one per kind, filled by putNewInstanceInList; each stays null until the first
     * prepareLists call and is later cleared and refilled rather than replaced, so a list handed
     * out by a getter changes along with the cache.
     */
    protected List<IUser> users;
    protected List<IUserGroup> userGroups;
    protected List<IContainer> containers;
    protected List<IOU> organizationalUnits;
    protected List<IComputer> computers;
    protected List<IADUnknown> unknown;
    /**
     * Starts at a date far in the past so isRefreshedChildren is false and the first read of any
     * child list triggers a load.
     */
    protected Calendar nextRefreshChildren = new GregorianCalendar(0, 0, 0, 0,
            0, 0);

    /**
     * Only passes everything to ADBase; the child lists are not created here.
     */
    public Container(ICredentials credentials, FqId fqId, DirContext ctx,
            Attributes attrib, IADBase parent,
            IPluginNotificationHandler notificationHandler,
            MSPluginFactory factory) throws NamingException {
        super(credentials, fqId, ctx, attrib, parent, notificationHandler,
                factory);

    }

    /**
     * Like the other child getters, reloads all six lists through refreshChildren when the
     * deadline has passed, then returns one of them; this one holds entries whose objectclass
     * includes container, wrapped as Group.
     */
    @Override
    @ScriptingAttribute("List of all Group (read-only)")
    public List<? extends IContainer> getContainers() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return containers;
    }

    /**
     * Returns the entries filed under organizationalUnit and wrapped as OU.
     */
    @Override
    @ScriptingAttribute("List of all OU (read-only)")
    public List<? extends IContainer> getOrganizationalUnits() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return organizationalUnits;
    }

    /**
     * Returns entries that matched none of the known classes but carry a name attribute.
     */
    @Override
    public List<IADUnknown> getOther() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return unknown;
    }

    @Override
    @ScriptingAttribute("List of all user groups (read-only)")
    public List<IUserGroup> getUserGroups() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return userGroups;
    }

    @Override
    @ScriptingAttribute("List of all users (read-only)")
    public List<IUser> getUsers() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return users;
    }

    @Override
    @ScriptingAttribute("List of all computers (read-only)")
    public List<IComputer> getComputers() {
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        return computers;
    }

    @Override
    public void invalidate() {
        // Moving the deadline into the past makes the next getter or findRelation reload, and
        // makes hasChildrenInRelation answer Unknown until then.
        nextRefreshChildren = new GregorianCalendar(0, 0, 0, 0, 0, 0);
        super.invalidate();
    }

    @Override
    public IBase getById(String typeName, FqId fqId) throws MSException {
        // Answers only for this entry itself: the entry DN of fqId must equal getId() and
        // isDnCorrect must hold, otherwise null is returned; an entry-level id returns this, and
        // any deeper id raises ADException.
        if (!getId().equals(fqId.getEntryDn())) {
            log.warn("internal UUID not equals to object ID");
            return null;
        }
        if (!isDnCorrect()) {
            log.warn("DN not corresponding to an object of this type");
            return null;
        }

        if (fqId.isEntryId()) {
            return this;
        }
        throw new ADException(
                MSPluginFactory.localErrorMessage
                        .getResourceString("GETTING_SUB_ELEMENT_FOR_NON_COMPUTER_ITEM"));
    }

    @Override
    public HasChildrenResult hasChildrenInRelation(String relationName) {
        // Never starts a reload: with stale or never-loaded children it returns Unknown, which
        // also keeps it from reading the lists before prepareLists has created them. Relation
        // names other than the six checked, "Attribute" included, give No.
        if (!isRefreshedChildren()) {
            return HasChildrenResult.Unknown;
        }
        if (relationName.equals("Group")) {
            if (containers.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        if (relationName.equals("OrganizationalUnit")) {
            if (organizationalUnits.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        if (relationName.equals("Computer")) {
            if (computers.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        if (relationName.equals("User")) {
            if (users.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        if (relationName.equals("UserGroup")) {
            if (userGroups.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        if (relationName.equals("Unknown")) {
            if (unknown.size() == 0) {
                return HasChildrenResult.No;
            } else {
                return HasChildrenResult.Yes;
            }
        }
        return HasChildrenResult.No;

    }

    @Override
    public List<? extends IBase> findRelation(String relationName) {
        // Reloads if stale, then maps the name to a cache; "SubDomain" and "Group" both return the
        // container list, "Attribute" returns getAllAttributes without using the caches, and an
        // unrecognised name returns null rather than an empty list.
        if (!isRefreshedChildren()) {
            refreshChildren();
        }
        if (relationName.equals("SubDomain")) {
            return containers;
        }
        if (relationName.equals("Group")) {
            return containers;
        }
        if (relationName.equals("OrganizationalUnit")) {
            return organizationalUnits;
        }
        if (relationName.equals("Computer")) {
            return computers;
        }
        if (relationName.equals("User")) {
            return users;
        }
        if (relationName.equals("UserGroup")) {
            return userGroups;
        }
        if (relationName.equals("Unknown")) {
            return unknown;
        }
        if (relationName.equals("Attribute")) {
            return getAllAttributes();
        }
        return null;
    }

    /**
     * Children count as fresh only while now is strictly before the deadline; at the deadline
     * itself they are stale.
     */
    public boolean isRefreshedChildren() {
        Calendar now = GregorianCalendar.getInstance();
        return nextRefreshChildren.after(now);
    }

    public void setNextRefreshChildren() {
        // Example: a load finishing at 10:00:00 with the default 300 seconds keeps the cache until
        // 10:05:00.
        nextRefreshChildren = GregorianCalendar.getInstance();
        nextRefreshChildren.add(Calendar.SECOND, REFRESH_CHILDREN_PERIOD);
    }

    /**
     * The caches are emptied before anything is listed, so if listing fails the lists stay empty
     * or partly filled; the finally block still moves both deadlines forward, so that result is
     * kept until the period passes.
     */
    public void refreshChildren() {
        log.debug("refreshChildren Id[" + getFqId() + "] started.");
        long started = System.currentTimeMillis();
        // Calls remove() on every previously cached child before the lists are cleared.
        prepareLists();
        // Makes sure dirContext is usable before listBindings; a failure after that gets one retry
        // with a recreated context.
        reconnectContext();
        try {
            long totalListBindings = 0;
            NamingEnumeration<Binding> bindings;
            try {
                long before = System.currentTimeMillis();
                // listBindings("") returns only the direct children of this context, not deeper
                // descendants.
                bindings = dirContext.listBindings("");
                totalListBindings = System.currentTimeMillis() - before;
            } catch (NamingException e) {
                // try again with a new context
                recreateDirContext();
                // A second failure is not caught here and ends in the outer NamingException
                // handler.
                long before = System.currentTimeMillis();
                bindings = dirContext.listBindings("");
                totalListBindings += System.currentTimeMillis() - before;
            }
            if (log.isTraceEnabled()) {
                log.trace("refreshChildren TypedUUID["
                        + getFqId().toString() + "] load children.");
            }

            long totalGetAttributesTime = 0;
            while (bindings.hasMoreElements()) {
                Binding binding = bindings.nextElement();
                // Each binding object is used as the child's own DirContext, which is handed to
                // its wrapper.
                DirContext childCtx = (DirContext) binding.getObject();
                long before = System.currentTimeMillis();
                // getAttributes("") reads all attributes of the child entry; the time is summed
                // only for the trace message.
                Attributes attribs = childCtx.getAttributes("");
                totalGetAttributesTime += System.currentTimeMillis() - before;

                // objectclass may be absent, in which case attribContain treats every class test
                // as false.
                Attribute objectClass = attribs.get("objectclass");
                putNewInstanceInList(childCtx, attribs, objectClass);
            }
            if (log.isTraceEnabled()) {
                log.trace("refreshChildren TypedUUID["
                        + getFqId().toString() + "] completed for "
                        + (System.currentTimeMillis() - started) + "ms."
                        + "\n totalListBindings = " + totalListBindings
                        + "\n getAttributes time = "
                        + totalGetAttributesTime);
            }
        } catch (NamingException e) {
            // A NamingException anywhere, including midway through the loop, ends the load:
            // children added before it remain and the rest are missing; the warning has no stack
            // trace, which is logged at debug.
            log.warn(
                    MSPluginFactory.localErrorMessage
                            .getResourceString("ADDING_ITEM_TO_CONTAINER")
                            + " " + this.getName());
            log.debug(
                    MSPluginFactory.localErrorMessage
                            .getResourceString("ADDING_ITEM_TO_CONTAINER")
                            + " " + this.getName(),
                    e);
        } finally {
            // Both the inherited refresh deadline and the child deadline move forward whether the
            // load succeeded or not.
            setNextRefresh();
            setNextRefreshChildren();
        }
        log.debug("refreshChildren TypedUUID[" + getFqId().toString()
                + "] completed.");
    }

    /**
     * Tests objectclass values in a fixed order and takes the first match, so an entry with
     * classes top, person, organizationalPerson, user and computer is filed only as Computer. An
     * entry matching no class but having a name attribute becomes ADUnknown; without one it is
     * dropped. Each wrapper gets this container as parent and an entry FqId built from the entry's
     * DN.
     */
    private void putNewInstanceInList(DirContext childCtx, Attributes attribs,
            Attribute objectClass) throws NamingException {
        if (attribContain(objectClass, "computer")) {
            FqId fqId = getFqId().createEntryId(
                    Computer.class.getSimpleName(), IdUtil.getDN(attribs));
            computers.add(new Computer(credentials, fqId, childCtx, attribs,
                    this, notificationHandler, factory));
        } else if (attribContain(objectClass, "user")) {
            FqId fqId = getFqId().createEntryId(User.class.getSimpleName(),
                    IdUtil.getDN(attribs));
            users.add(new User(credentials, fqId, childCtx, attribs, this,
                    notificationHandler, factory));
        } else if (attribContain(objectClass, "group")) {
            FqId fqId = getFqId().createEntryId(
                    UserGroup.class.getSimpleName(), IdUtil.getDN(attribs));
            userGroups.add(new UserGroup(credentials, fqId, childCtx,
                    attribs, this, notificationHandler, factory));
        } else if (attribContain(objectClass, "container")) {
            FqId fqId = getFqId().createEntryId(Group.class.getSimpleName(),
                    IdUtil.getDN(attribs));
            containers.add(new Group(credentials, fqId, childCtx, attribs,
                    this, notificationHandler, factory));
        } else if (attribContain(objectClass, "organizationalUnit")) {
            FqId fqId = getFqId()
                    .createEntryId(OU.class.getSimpleName(),
                            IdUtil.getDN(attribs));
            organizationalUnits.add(new OU(credentials, fqId, childCtx,
                    attribs, this, notificationHandler, factory));
        } else if (attribs != null && attribs.get("name") != null) {
            FqId fqId = getFqId().createEntryId(ADUnknown.class.getSimpleName(),
                    IdUtil.getDN(attribs));
            unknown.add(new ADUnknown(credentials, fqId, childCtx, attribs,
                    this, notificationHandler, factory));
        }

    }

    /**
     * Synchronized on this container; the first call creates empty lists, later calls call
     * remove() on every cached child and then clear the same list instances.
     */
    private synchronized void prepareLists() {
        if (users == null) {
            users = new ArrayList<IUser>();
        } else {
            for (IUser element : users) {
                element.remove();
            }
            users.clear();
        }
        if (userGroups == null) {
            userGroups = new ArrayList<IUserGroup>();
        } else {
            for (IUserGroup element : userGroups) {
                element.remove();
            }
            userGroups.clear();
        }
        if (containers == null) {
            containers = new ArrayList<IContainer>();
        } else {
            for (IContainer element : containers) {
                element.remove();
            }
            containers.clear();
        }
        if (organizationalUnits == null) {
            organizationalUnits = new ArrayList<IOU>();
        } else {
            for (IOU element : organizationalUnits) {
                element.remove();
            }
            organizationalUnits.clear();
        }
        if (computers == null) {
            computers = new ArrayList<IComputer>();
        } else {
            for (IComputer element : computers) {
                element.remove();
            }
            computers.clear();

        }
        if (unknown == null) {
            unknown = new ArrayList<IADUnknown>();
        } else {
            for (IADUnknown element : unknown) {
                element.remove();
            }
            unknown.clear();

        }
    }

    /**
     * The query is escaped before the filter is built; a null limit becomes -1, meaning no count
     * limit, and results start at offset 0.
     */
    @Override
    @ScriptingAttribute("Search the container for any item corresponding to the query")
    public List<Object> search(String type, String query, boolean exactMatch,
            Long limit) {
        long beforeSearch = System.currentTimeMillis();
        try {
            reconnectContext();

            String filter = AD_FILTER.constructSearchFilter(type,
                    NameUtil.escapeSpecialCharacters(query), exactMatch);
            return search(type, filter, 0, limit == null ? -1 : limit.intValue());
        } finally {
            long timeToSearch = System.currentTimeMillis() - beforeSearch;
            log.debug("Time to search and construct tree node = "
                    + timeToSearch + " milliseconds");
        }
    }

    /**
     * Unlike the other overload, the QuerySpec filter is passed to the filter builder without
     * escaping, and offset and size come from its paging.
     */
    @Override
    public List<Object> search(String type, QuerySpec query) {
        long beforeSearch = System.currentTimeMillis();
        try {
            reconnectContext();
            String filter = AD_FILTER.constructSearchFilterWithType(type,
                    query.getFilter());
            return search(type, filter, query.getPaging().getOffset(), query.getPaging().getSize());
        } finally {
            long timeToSearch = System.currentTimeMillis() - beforeSearch;
            log.debug("Time to search and construct tree node = "
                    + timeToSearch + " milliseconds");
        }
    }

    /**
     * Results are counted from 0 and the first offset ones are skipped; with offset 20 and size 10
     * the count limit is 30, results 0 to 19 are skipped and at most 10 are examined. Only results
     * whose objectclass fits the requested type are wrapped, so the list can be shorter than size,
     * and other type strings add nothing. A NamingException discards partial results and returns
     * an empty list.
     */
    private List<Object> search(String type, String filter, int offset, int size) {
        List<Object> result = new ArrayList<Object>();
        try {
            long beforeSearchInAD = System.currentTimeMillis();
            // The results before the offset are skipped, so the count limit covers them too.
            NamingEnumeration<SearchResult> answer = search(filter, size == -1 ? -1 : offset + size);
            long timeToSearch = System.currentTimeMillis() - beforeSearchInAD;
            log.debug("Time to search AD = " + timeToSearch + "milliseconds");
            // Strips ",<this container's DN>" from each result's full name so the lookup is
            // relative to dirContext. Example: base "OU=Sales,DC=ex,DC=com" has 21 characters, so
            // charsToTrim is 22, and "CN=Bob,OU=Sales,DC=ex,DC=com" (28) is cut to "CN=Bob". The
            // container itself, which a subtree search also finds, is the empty name.
            int charsToTrim = this.dirContext.getNameInNamespace().length() + 1;
            long totalLookupTime = 0;

            for (int index = 0; answer.hasMoreElements(); index++) {
                SearchResult sr = answer.nextElement();
                if (index < offset) {
                    continue;
                }
                Attributes attribs = sr.getAttributes();
                // Math.max keeps the end index from going negative for names shorter than
                // charsToTrim, giving the empty name.
                String relativeName = sr.getNameInNamespace().substring(0,
                        Math.max(0, sr.getNameInNamespace().length() - charsToTrim));
                long beforeLookup = System.currentTimeMillis();
                // Looking the result up relative to dirContext gives a context of its own for the
                // new wrapper.
                DirContext newCtx = (DirContext) this.dirContext
                        .lookup(relativeName);
                long timeToLookup = System.currentTimeMillis() - beforeLookup;
                totalLookupTime += timeToLookup;
                log.debug("Time to lookup dir context = " + timeToLookup
                        + " milliseconds");

                Attribute objectClass = attribs.get("objectclass");

                // "ComputerAD" is the type string that selects computers; unlike refreshChildren,
                // every wrapper here is created with a null parent.
                if (type.equals("ComputerAD")
                        && attribContain(objectClass, "computer")) {
                    FqId fqId = getFqId().createEntryId(
                            Computer.class.getSimpleName(), IdUtil.getDN(attribs));
                    result.add(new Computer(this.credentials, fqId, newCtx,
                            attribs, null, this.notificationHandler,
                            this.factory));
                } else if (type.equals("User")
                        && attribContain(objectClass, "user")) {
                    FqId fqId = getFqId().createEntryId(User.class.getSimpleName(),
                            IdUtil.getDN(attribs));
                    result.add(new User(this.credentials, fqId, newCtx,
                            attribs, null, this.notificationHandler,
                            this.factory));
                } else if (type.equals("UserGroup")
                        && attribContain(objectClass, "group")) {
                    FqId fqId = getFqId().createEntryId(UserGroup.class.getSimpleName(),
                            IdUtil.getDN(attribs));
                    result.add(new UserGroup(this.credentials, fqId, newCtx,
                            attribs, null, this.notificationHandler,
                            this.factory));
                } else if (type.equals("Group")
                        && attribContain(objectClass, "container")) {
                    FqId fqId = getFqId().createEntryId(Group.class.getSimpleName(),
                            IdUtil.getDN(attribs));
                    result.add(new Group(this.credentials, fqId, newCtx,
                            attribs, null, this.notificationHandler,
                            this.factory));
                } else if (type.equals("OrganizationalUnit")
                        && attribContain(objectClass, "organizationalUnit")) {
                    FqId fqId = getFqId().createEntryId(OU.class.getSimpleName(),
                            IdUtil.getDN(attribs));
                    result.add(new OU(this.credentials, fqId, newCtx, attribs,
                            null, this.notificationHandler, this.factory));
                }
            }
            log.debug("Total time to lookup dir context = " + totalLookupTime
                    + " milliseconds");
        } catch (NamingException e) {
            log.error(MSPluginFactory.localErrorMessage
                    .getResourceString("GETTING_ITEM_FROM_ID"), e);
            return new ArrayList<Object>();
        }

        return result;
    }

    /**
     * Null-safe test of whether the attribute holds the given value.
     */
    private boolean attribContain(Attribute attrib, String val) {
        return (attrib != null && attrib.contains(val));
    }

    /**
     * -1 leaves the count limit unset; the subtree scope covers this context's own entry and all
     * its descendants.
     */
    private NamingEnumeration<SearchResult> search(String filter, int size)
            throws NamingException {
        SearchControls ctls = new SearchControls();
        if (size != -1) {
            ctls.setCountLimit(size);
        }
        ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return this.dirContext.search("", filter, ctls);
    }

    /**
     * Exact-match search with no limit; returns a computer only when exactly one result comes
     * back, and null for zero or several.
     */
    @Override
    public IComputer searchComputer(String computerName) {
        if (computerName == null) {
            return null;
        }
        List<Object> computers = search("ComputerAD", computerName, true, null);
        if (computers.size() == 1) {
            return (IComputer) computers.get(0);
        } else {
            return null;
        }
    }

    /**
     * Only the part before the first dot becomes the CN, so "web01.ex.com" unbinds "CN=web01"; a
     * null name is a no-op, and an ADException is logged and rethrown.
     */
    public void removeComputer(String computerName) throws ADException {
        if (computerName == null) {
            return;
        }

        try {
            super.unbind("CN=" + computerName.split("\\.")[0]);
        } catch (ADException e) {
            log.warn(e.getMessage(), e);
            throw e;
        }
    }

    @Override
    @ScriptingFunction("Creates a new user and adds it to this container")
    public void createUser(
            @ScriptingParameter("accountName") String accountName,
            @ScriptingParameter("domainName") String domainName,
            @ScriptingParameter("displayName") String displayName)
            throws ADException {

        // Creates the user with no password and lets setUserAttributes derive given name and
        // surname.
        createUserWithDetails(accountName, null, domainName, displayName, null, null);
    }

    @Override
    @ScriptingFunction("Creates a new user, sets its password and adds it to this container")
    public void createUserWithPassword(
            @ScriptingParameter("accountName") String accountName,
            @ScriptingParameter("password") String password,
            @ScriptingParameter("domainName") String domainName,
            @ScriptingParameter("displayName") String displayName)
            throws ADException {

        // Same as createUserWithDetails with first and last name left to their defaults.
        createUserWithDetails(accountName, password, domainName, displayName, null, null);
    }

    /**
     * Only the CN is escaped; sAMAccountName, userPrincipalName, the sn fallback and the display
     * name keep the values as given.
     */
    @Override
    @ScriptingFunction("Creates a new user, sets its password and adds it to this container")
    public void createUserWithDetails(
            @ScriptingParameter("accountName") String accountName,
            @ScriptingParameter("password") String password,
            @ScriptingParameter("domainName") String domainName,
            @ScriptingParameter("displayName") String displayName,
            @ScriptingParameter("firstName") String firstName,
            @ScriptingParameter("lastName") String lastName) throws ADException {

        try {
            log.debug("createUserWithPassword Id[" + getFqId() + " ]");
            // Any exception, including one from building the attributes, is caught below and
            // rethrown as ADException carrying only getClearMessage's text; the original is logged
            // at debug.
            BasicAttributes allAttibs = setUserAttributes(accountName, password, domainName, displayName, firstName,
                    lastName);

            dirContext.createSubcontext("CN=" + NameUtil.escapeSpecialCharacters(accountName), allAttibs);

            // invalidate makes the next read reload the child lists, and notifyElementInvalidate
            // tells listeners this container changed.
            invalidate();
            notifyElementInvalidate();
        } catch (Exception ex) {
            String msg = getClearMessage(ex.getMessage());
            log.error("Failed to create user account... " + msg);
            log.debug(msg, ex);
            throw new ADException("Failed to create user account... " + msg);
        }
    }

    /**
     * Missing names are filled in: firstName falls back to displayName and lastName to
     * accountName, so account "jdoe" with display "John Doe" and no names gives givenName "John
     * Doe" and sn "jdoe". unicodePwd is added only for a non-null password, encoded by
     * PasswordUtil, and userPrincipalName is accountName joined to domainName with "@".
     */
    private BasicAttributes setUserAttributes(String accountName, String password, String domainName, String displayName,
            String firstName, String lastName) {
        BasicAttributes allAttibs = new BasicAttributes();
        // add new class
        BasicAttribute attribObjectClass = new BasicAttribute("objectclass");
        attribObjectClass.add("top");
        attribObjectClass.add("person");
        attribObjectClass.add("organizationalPerson");
        attribObjectClass.add("user");
        allAttibs.put(attribObjectClass);

        if (firstName == null) {
            firstName = displayName;
        }
        if (lastName == null) {
            lastName = accountName;
        }
        BasicAttribute attribGivenName = new BasicAttribute("givenName", firstName);
        allAttibs.put(attribGivenName);

        BasicAttribute attribSN = new BasicAttribute("sn", lastName);
        allAttibs.put(attribSN);
        if (password != null) {
            BasicAttribute pass = new BasicAttribute("unicodePwd", PasswordUtil.createUnicodePassword(password));
            allAttibs.put(pass);
        }

        BasicAttribute attribUAC = new BasicAttribute("userAccountControl", "512");
        allAttibs.put(attribUAC);

        BasicAttribute attribSamAccountName = new BasicAttribute("samaccountname", accountName);
        allAttibs.put(attribSamAccountName);

        BasicAttribute attribDisplayName = new BasicAttribute("displayName", displayName);
        allAttibs.put(attribDisplayName);

        BasicAttribute userPrincipalName = new BasicAttribute("userPrincipalName", (accountName + "@" + domainName));
        allAttibs.put(userPrincipalName);
        return allAttibs;
    }

    /**
     * The escaped name is used for the CN, and only the objectclass values top and group are set;
     * success invalidates and notifies as user creation does.
     */
    @ScriptingFunction("Creates a new user group and adds it to this container")
    public void createUserGroup(
            @ScriptingParameter("groupName") String groupName)
            throws ADException {

        try {
            groupName = NameUtil.escapeSpecialCharacters(groupName);
            BasicAttributes allAttibs = new BasicAttributes();

            // add new class
            BasicAttribute attribObjectClass = new BasicAttribute("objectclass");
            attribObjectClass.add("top");
            attribObjectClass.add("group");
            allAttibs.put(attribObjectClass);

            dirContext.createSubcontext("CN=" + groupName, allAttibs);
            invalidate();
            notifyElementInvalidate();
        } catch (Exception ex) {
            String msg = getClearMessage(ex.getMessage());
            log.error("Failed to create user group... " + msg);
            log.debug(msg, ex);
            throw new ADException("Failed to create user group... " + msg);
        }
    }

    /**
     * Same pattern as createUserGroup, with the escaped name placed under "OU=" and objectclass
     * top and organizationalUnit.
     */
    @ScriptingFunction("Creates a new organizational unit and adds it to this container")
    public void createOrganizationalUnit(
            @ScriptingParameter("ouName") String ouName)
            throws ADException {

        try {
            ouName = NameUtil.escapeSpecialCharacters(ouName);
            BasicAttributes allAttibs = new BasicAttributes();

            // add new class
            BasicAttribute attribObjectClass = new BasicAttribute("objectclass");
            attribObjectClass.add("top");
            attribObjectClass.add("organizationalUnit");
            allAttibs.put(attribObjectClass);

            dirContext.createSubcontext("OU=" + ouName, allAttibs);
            invalidate();
            notifyElementInvalidate();
        } catch (Exception ex) {
            String msg = getClearMessage(ex.getMessage());
            log.error("Failed to create organizational unit... " + msg);
            log.debug(msg, ex);
            throw new ADException("Failed to create organizational unit... "
                    + msg);
        }
    }

    /**
     * The escaped name feeds the CN, dNSHostName and sAMAccountName; "Web01" with domain "Ex.Com"
     * gives dNSHostName "web01.ex.com" and sAMAccountName "WEB01$". A null or empty domain uses
     * getDomainName() as returned, without lowercasing.
     */
    @ScriptingFunction("Create a new computer and add it to this container")
    public void createComputer(
            @ScriptingParameter("computerName") String computerName,
            @ScriptingParameter("domainName") String domainName)
            throws ADException {
        try {
            computerName = NameUtil.escapeSpecialCharacters(computerName);
            BasicAttributes allAttibs = new BasicAttributes();

            // add new class
            BasicAttribute attribObjectClass = new BasicAttribute("objectclass");
            attribObjectClass.add("top");
            attribObjectClass.add("computer");
            allAttibs.put(attribObjectClass);

            BasicAttribute attribdnsHostName;
            if (domainName != null && domainName.length() > 0) {
                attribdnsHostName = new BasicAttribute("dNSHostName",
                        computerName.toLowerCase() + "." + domainName.toLowerCase());
            } else {
                attribdnsHostName = new BasicAttribute("dNSHostName",
                        computerName.toLowerCase() + "." + getDomainName());
            }
            allAttibs.put(attribdnsHostName);

            BasicAttribute attribSAM = new BasicAttribute("sAMAccountName",
                    computerName.toUpperCase() + "$");
            allAttibs.put(attribSAM);
            BasicAttribute attribUAC = new BasicAttribute(
                    "userAccountControl", "4128");
            allAttibs.put(attribUAC);

            dirContext.createSubcontext("CN=" + computerName, allAttibs);
            invalidate();
            notifyElementInvalidate();
        } catch (Exception ex) {
            String msg = getClearMessage(ex.getMessage());
            // The failure is logged with its stack trace at error and again at debug, and the
            // thrown ADException carries only the message text.
            log.error("Failed to create computer... " + msg, ex);
            log.debug(msg, ex);
            throw new ADException("Failed to create computer... " + msg);
        }
    }
}
