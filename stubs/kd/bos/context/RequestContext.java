// Stand-in for the host platform: the context the host sets for a run (user, tenant, account, language); one for the whole
// process, so worker threads see it too.
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current;

    private long currUserId;
    private String tenantId;
    private String accountId;
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
