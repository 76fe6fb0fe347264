package ch.dunes.common.object;

/**
 * Represents a plugin on a specific machine
 * 
 */
public class AdPlugin {

    public static final String FINDER_TYPE = "AdPlugin";

    /**
     * Always returns the fixed finder type, so every instance has the same id.
     */
    public String getId() {
        return FINDER_TYPE;
    }

}
