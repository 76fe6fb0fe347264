/*
 * Groups string constants for the kinds of directory objects, the favorites root item and the
 * plugin's hosts entry, in nested holder classes.
 */
package ch.dunes.common.tools;

public class MSRelationHelper {

    /**
     * Some field names differ from their values: Containers holds "Group", and Users holds "User".
     * Code that compares against these constants sees the values.
     */
    public static class Container {

        public static final String SubDomain = "SubDomain";
        public static final String Containers = "Group";
        public static final String OrganizationalUnit = "OrganizationalUnit";
        public static final String Users = "User";
        public static final String UserGroups = "UserGroup";
        public static final String Computers = "Computer";
        public static final String Unknown = "Unknown";

        public static final String Attribute = "Attribute";

    }

    public static class RootItem {
        public static final String Favorites = "Favorites";
    }

    public static class AdPlugin {

        public static final String Hosts = "hosts";

    }

}
