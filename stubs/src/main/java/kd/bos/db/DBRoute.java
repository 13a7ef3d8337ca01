// Stand-in for the host's DBRoute: which database a statement goes to (the stand-in has one, H2).
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) { return new DBRoute(routeKey); }

    public String getRouteKey() { return routeKey; }
}
