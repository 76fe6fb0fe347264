/*
 * Keeps a list of plug-in factories and passes an invalidation of one entity to each registered
 * factory in registration order. Duplicates are skipped by contains, which compares with equals.
 */
package ch.dunes.plugin.database;

import ch.dunes.vso.sdk.api.IPluginFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSessionManager {

    protected static final Logger log = LoggerFactory.getLogger(DatabaseSessionManager.class);

    private List<IPluginFactory> pluginFactories;

    public DatabaseSessionManager() {
        super();
        pluginFactories = new Vector<IPluginFactory>();
    }

    public void addPluginFactory(IPluginFactory pluginFactory) {
        if(!pluginFactories.contains(pluginFactory))
            pluginFactories.add(pluginFactory);
    }

    public void removePluginFactory(IPluginFactory pluginFactory) {
        pluginFactories.remove(pluginFactory);
    }

    /**
     * An exception thrown by one factory's invalidate stops the loop, so later factories are not
     * notified.
     */
    public void notifyObjectInvalidate(String type, String id) {

        Iterator<IPluginFactory> itFactories = pluginFactories.iterator();
        while(itFactories.hasNext()) {
            IPluginFactory pluginFactory = itFactories.next();
            pluginFactory.invalidate(type, id);
        }
    }


}
