/*
 * Contract for a group entry, giving its member groups, member users and parent groups as arrays.
 */
package ch.dunes.ad.object.interfaces;

public interface IUserGroup extends IADBase {

    public IUserGroup[] getGroupMembers();

    public IUser[] getUserMembers();

    public IUserGroup[] getMemberOf();
}
