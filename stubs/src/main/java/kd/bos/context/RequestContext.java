/* Stand-in for the Cosmic platform's request context: the user, org and tenant of the running request, set by the runner's login. */
package kd.bos.context;

public class RequestContext {
    /**
     * One static context serves the whole JVM, where the platform keeps a context for each thread.
     */
    private static RequestContext current = new RequestContext();

    private String userId = "0";
    private long orgId;
    private final TenantInfo tenantInfo = new TenantInfo();

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public static void copyAndSet(RequestContext rc) {
        current = rc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public TenantInfo getTenantInfo() {
        return tenantInfo;
    }

    public static class TenantInfo {
        private String name = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
