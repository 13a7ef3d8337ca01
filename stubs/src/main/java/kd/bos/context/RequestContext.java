// Stand-in for the host's RequestContext: who is working, in which org (set by the runner's "context" command).
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private static RequestContext shared = new RequestContext();

    private long currUserId;
    private long orgId;
    private String userName = "";
    private String lang = "zh_CN";
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private String requestId = "req-1";
    private String clientFullContextPath = "http://127.0.0.1/ierp/";
    private String accountId = "1";
    private String tenantId = "tenant";

    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        return c != null ? c : shared;
    }

    public static RequestContext getOrCreate() { return get(); }

    public static void set(RequestContext context) { CURRENT.set(context); }

    /** The context every thread sees unless it set its own (the runner's "context" command). */
    public static void setShared(RequestContext context) {
        shared = context;
        CURRENT.remove();
    }

    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.orgId = orgId;
        c.userName = userName;
        c.lang = lang;
        c.client = client;
        c.loginIP = loginIP;
        c.requestId = requestId;
        c.clientFullContextPath = clientFullContextPath;
        c.accountId = accountId;
        c.tenantId = tenantId;
        return c;
    }

    public long getCurrUserId() { return currUserId; }

    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }

    public String getUserId() { return String.valueOf(currUserId); }

    public long getOrgId() { return orgId; }

    public void setOrgId(long orgId) { this.orgId = orgId; }

    public Lang getLang() { return new Lang(lang); }

    public void setLang(String lang) { this.lang = lang; }

    public String getClient() { return client; }

    public String getLoginIP() { return loginIP; }

    public String getRequestId() { return requestId; }

    public String getTraceId() { return "trace-" + requestId; }

    public String getClientFullContextPath() { return clientFullContextPath; }

    /** The language of the context; its text is the locale id ("zh_CN"). */
    public static final class Lang implements Serializable {
        private final String id;

        Lang(String id) {
            this.id = id;
        }

        public String name() { return id; }

        @Override
        public String toString() { return id; }
    }
}
