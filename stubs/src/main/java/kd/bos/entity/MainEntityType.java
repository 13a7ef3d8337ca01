// Stand-in for the host's MainEntityType: an entity declared in the world file.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String appId;
    private String dbRouteKey;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    public void setDBRouteKey(String dbRouteKey) { this.dbRouteKey = dbRouteKey; }
}
