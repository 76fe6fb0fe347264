/*
 * Contract for a user entry: its groups, and a principal-name change that may fail.
 */
package ch.dunes.ad.object.interfaces;

import ch.dunes.ad.ADException;

public interface IUser extends IADBase {

    public void setUserPrincipalName(String newUPN) throws ADException;

    public IUserGroup[] getMemberOf();
}
