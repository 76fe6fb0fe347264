/*
 * Contract for directory entries that hold children: it lists the children by kind, searches below
 * the entry and creates user accounts in it. The search methods return untyped lists, so callers
 * must cast each element by the type they asked for. The three create methods differ only in how
 * much of the account they set, and each may fail with ADException.
 */
package ch.dunes.ad.object.interfaces;

import ch.dunes.ad.ADException;
import ch.dunes.vso.sdk.api.query.QuerySpec;

import java.util.List;

/**
 * Directory element that holds other elements.
 */
public interface IContainer extends IADBase {

    public List<? extends IContainer> getContainers();

    public List<? extends IContainer> getOrganizationalUnits();

    public List<IADUnknown> getOther();

    public List<IUserGroup> getUserGroups();

    public List<IUser> getUsers();

    public List<IComputer> getComputers();

    public List<Object> search(String type, String query, boolean exactMatch, Long limit);

    public List<Object> search(String type, QuerySpec query);

    public IComputer searchComputer(String computerName);

    public void createUser(String accountName, String domainName, String displayName) throws ADException;

    public void createUserWithPassword(String accountName, String password, String domainName, String displayName)
            throws ADException;

    public void createUserWithDetails(String accountName, String password, String domainName, String displayName,
            String firstName, String lastName) throws ADException;
}
