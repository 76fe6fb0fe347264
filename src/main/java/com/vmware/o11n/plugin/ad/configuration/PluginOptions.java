/*
 * Holds the default server id and two search size limits, 200 overall and 100 per server unless
 * set, exposing only getters to outside code. The nested builder edits its own copy, and build
 * returns a fresh copy. Options a builder has already built don't change when it is used again,
 * and DEFAULT_OPTIONS is only ever copied by builders.
 */
package com.vmware.o11n.plugin.ad.configuration;

import java.io.Serializable;
import java.util.Properties;

/**
 * Common options used across active directories
 *  
 */
public class PluginOptions implements Serializable {

    private static final long DEF_SEARCH_SIZE_LIMIT = 200;
    private static final long DEF_SEARCH_SIZE_LIMIT_PER_SERVER = 100;
    private static final long serialVersionUID = 1L;
    /**
     * Shared defaults, also handed out directly by the manager when no options are stored.
     */
    public static final PluginOptions DEFAULT_OPTIONS = new PluginOptions();

    private String defaultAdServerId = null;
    private Long searchSizeLimit = DEF_SEARCH_SIZE_LIMIT;
    private Long searchSizeLimitPerServer = DEF_SEARCH_SIZE_LIMIT_PER_SERVER;

    /**
     * Used only to create DEFAULT_OPTIONS with the field defaults.
     */
    private PluginOptions() {
    }

    /**
     * Field-by-field copy of String and Long values.
     */
    public PluginOptions(PluginOptions baseOptions) {
        this.defaultAdServerId = baseOptions.defaultAdServerId;
        this.searchSizeLimit = baseOptions.searchSizeLimit;
        this.searchSizeLimitPerServer = baseOptions.searchSizeLimitPerServer;
    }

    public String getDefaultAdServerId() {
        return defaultAdServerId;
    }

    public Long getSearchSizeLimit() {
        return searchSizeLimit;
    }

    public Long getSearchSizeLimitPerServer() {
        return searchSizeLimitPerServer;
    }

    public static class PluginOptionsBuilder {

        public static final String OPT_DEF_CFG_ID = "DEFAULT_CFG_ID";
        public static final String OPT_SEARCH_SIZE_LIMIT = "SEARCH_SIZE_LIMIT";
        public static final String OPT_SEARCH_SIZE_LIMIT_PER_SERVER = "SEARCH_SIZE_LIMIT_PER_SERVER";

        /**
         * Private working copy that the setter methods change.
         */
        private final PluginOptions baseOpt;

        public PluginOptionsBuilder() {
            // work on a copy so the shared defaults are never modified
            baseOpt = new PluginOptions(PluginOptions.DEFAULT_OPTIONS);
        }

        public PluginOptionsBuilder(PluginOptions baseOptions) {
            baseOpt = new PluginOptions(baseOptions);
        }

        public PluginOptionsBuilder options(Properties prop) {
            // The default id changes only when the key is present, so a missing key keeps the
            // current one.
            if (prop.containsKey(OPT_DEF_CFG_ID)) {
                baseOpt.defaultAdServerId = prop.getProperty(OPT_DEF_CFG_ID);
            }
            // A missing key falls back to the current value, e.g. no SEARCH_SIZE_LIMIT keeps 200;
            // "500" parses to 500; non-numeric text makes Long.valueOf throw
            // NumberFormatException.
            String searchSizeLimitVal = prop.getProperty(OPT_SEARCH_SIZE_LIMIT, baseOpt.searchSizeLimit.toString());
            baseOpt.searchSizeLimit = searchSizeLimitVal != null ? Long.valueOf(searchSizeLimitVal) : DEF_SEARCH_SIZE_LIMIT;
            String searchSizeLimitPerServerVal = prop.getProperty(OPT_SEARCH_SIZE_LIMIT_PER_SERVER,
                    baseOpt.searchSizeLimitPerServer.toString());
            baseOpt.searchSizeLimitPerServer = searchSizeLimitPerServerVal != null
                    ? Long.valueOf(searchSizeLimitPerServerVal) : DEF_SEARCH_SIZE_LIMIT_PER_SERVER;
            return this;
        }

        public PluginOptionsBuilder defaultServerId(String id) {
            baseOpt.defaultAdServerId = id;
            return this;
        }

        public PluginOptionsBuilder searchSizeLimitPerServer(Long max) {
            baseOpt.searchSizeLimitPerServer = max;
            return this;
        }

        public PluginOptionsBuilder searchSizeLimit(Long max) {
            baseOpt.searchSizeLimit = max;
            return this;
        }

        public PluginOptions build() {
            // Returns a copy so later builder calls leave built options unchanged.
            return new PluginOptions(baseOpt);
        }

    }

}
