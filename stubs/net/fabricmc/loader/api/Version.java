// Stand-in for the Fabric loader's mod version (stubs/): only what MelneTra uses.
package net.fabricmc.loader.api;

public class Version {
    private final String friendlyString;

    public Version(String friendlyString) {
        this.friendlyString = friendlyString;
    }

    public String getFriendlyString() {
        return friendlyString;
    }
}
