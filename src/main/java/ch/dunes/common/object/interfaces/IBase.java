/*
 * Contract shared by the plugin's inventory objects. It covers identity (id, FqId, name, finder
 * type), the parent link, and the refresh lifecycle of refresh, isRefreshed, invalidate and
 * setNextRefresh. It also provides lookup of objects by id under a parent FqId and the relation
 * queries the client uses to browse children.
 */
package ch.dunes.common.object.interfaces;

import ch.dunes.common.MSException;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.ad.util.FqId;

import java.util.List;

/**
 * The base interface for all objects besides the factory
 * 
 */
public interface IBase {

    public String getId();

    public FqId getFqId();

    public String getName();

    public String getFinderType();

    public IBase getParent();

    public void refresh();

    public boolean isRefreshed();

    public void invalidate();

    public void setNextRefresh();

    public void remove();

    public IBase getById(String id, FqId pId) throws MSException;

    public IPluginNotificationHandler getNotificationHandler();

    public abstract HasChildrenResult hasChildrenInRelation(String relationName);

    public abstract List<? extends IBase> findRelation(String relationName);

}
