/*
 * Checks how GcpDigestManager posts JSON parameters to a GCP endpoint and turns the reply or a
 * failure into a BizOperationResult. Each test saves gcp_digest_config rows through the in-memory
 * DataStore, registers a matching app on a local GcpEndpointServer, and then calls the manager.
 * setUp resets the store and request context before each test, and tearDown closes the endpoint.
 * The tests look at the result's success flag, data and error fields, and at the paths the
 * endpoint received, to tell apart failures raised locally (ERROR_CODE) from errors the endpoint
 * returns.
 */
package kd.bd.gbs.core.imsc.business.iprm.gcpapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.imsc.common.iprm.model.BizOperationResult;
import kd.bd.gbs.core.imsc.common.iprm.model.GcpApiType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gcp.GcpEndpointServer;
import kd.bos.orm.DataStore;
import kd.bos.service.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GcpDigestManagerTest {

    /** The key part shipped in /keyConfig/GcpKeyConfig.properties, as the GCP side knows it. */
    private static final String KEY_PART1 = "sample-gcp-config-part1";
    private static final String PATH = "/gcp/api/sum";

    /**
     * One manager is used by every test method; the settings it uses come from whatever config
     * rows that test has saved.
     */
    private final GcpDigestManager manager = new GcpDigestManager();
    private GcpEndpointServer endpoint;

    @Before
    public void setUp() throws IOException {
        DataStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1001L);
        ctx.setTenantId("tenant");
        ctx.setAccountId("account");
        RequestContext.set(ctx);
        endpoint = new GcpEndpointServer();
        // The endpoint's sum API adds parameters a and b, so params(2, 3) should come back as 5.
        endpoint.addApi(PATH, p -> p.getIntValue("a") + p.getIntValue("b"));
    }

    @After
    public void tearDown() {
        endpoint.close();
    }

    @Test
    public void requestWithGoodSettingsReturnsEndpointData() {
        saveConfig(endpoint.getUrl(), "app1", "pk1");
        // The endpoint expects the key part followed by the saved public key, so both halves must
        // match for the request to pass.
        endpoint.addApp("app1", KEY_PART1 + "pk1");

        // Only one configuration exists here, so the overload that takes just the path has only
        // app1's settings to use.
        BizOperationResult result = manager.baseGcpRequestByPostJson(params(2, 3), PATH);

        assertTrue(result.toString(), result.isSuccess());
        assertEquals(5, ((Number) result.getData()).intValue());
        // Exactly one request, for PATH, reached the endpoint.
        assertEquals(Collections.singletonList(PATH), endpoint.getRequests());
    }

    @Test
    public void settingsAreChosenByTheTypesAppId() {
        saveConfig(endpoint.getUrl(), "app0", "pk0");
        saveConfig(endpoint.getUrl(), "app2", "pk2");
        endpoint.addApp("app2", KEY_PART1 + "pk2");

        BizOperationResult result = manager.baseGcpRequestByPostJson(params(4, 5), type("app2"));
        assertTrue(result.toString(), result.isSuccess());
        assertEquals(9, ((Number) result.getData()).intValue());

        // No row has appid app3, so the manager fails locally and names the app id in the
        // description.
        BizOperationResult missing = manager.baseGcpRequestByPostJson(params(4, 5), type("app3"));
        assertFalse(missing.isSuccess());
        assertEquals(GcpDigestManager.ERROR_CODE, missing.getErrorCode());
        assertTrue(missing.getErrorDesc(), missing.getErrorDesc().contains("app3"));
        // Only the app2 call reached the endpoint; the app3 failure sent nothing.
        assertEquals(1, endpoint.getRequests().size());
    }

    @Test
    public void wrongKeyPartGivesTheEndpointsError() {
        saveConfig(endpoint.getUrl(), "app1", "pk1");
        // The registered key starts with a different part, so the digest the manager computes from
        // KEY_PART1 does not match.
        endpoint.addApp("app1", "other-config-part1" + "pk1");

        BizOperationResult result = manager.baseGcpRequestByPostJson(params(2, 3), PATH);

        assertFalse(result.isSuccess());
        // The endpoint's own code and message come back unchanged instead of ERROR_CODE.
        assertEquals(GcpEndpointServer.DIGEST_ERROR, result.getErrorCode());
        assertEquals("digest does not match", result.getErrorDesc());
    }

    @Test
    public void localFailuresGiveErrorCode99() throws IOException {
        BizOperationResult noType = manager.baseGcpRequestByPostJson(params(1, 1), (GcpApiType) null);
        assertFalse(noType.isSuccess());
        assertEquals(GcpDigestManager.ERROR_CODE, noType.getErrorCode());
        assertFalse(noType.getErrorDesc().isEmpty());

        // An empty app id matches no saved row; the description starts with the type's caption and
        // a comma.
        BizOperationResult noSettings = manager.baseGcpRequestByPostJson(params(1, 1), type(""));
        assertEquals(GcpDigestManager.ERROR_CODE, noSettings.getErrorCode());
        assertTrue(noSettings.getErrorDesc(), noSettings.getErrorDesc().startsWith("求和,"));
        // Neither local failure sent a request.
        assertTrue(endpoint.getRequests().isEmpty());

        int closedPort;
        // Binding port 0 gets a free port, and closing the socket releases it, so nothing should
        // be listening there for the next call.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        saveConfig("http://localhost:" + closedPort, "app1", "pk1");
        BizOperationResult unreachable = manager.baseGcpRequestByPostJson(params(1, 1), type("app1"));
        assertFalse(unreachable.isSuccess());
        assertEquals(GcpDigestManager.ERROR_CODE, unreachable.getErrorCode());
        assertTrue(unreachable.getErrorDesc(), unreachable.getErrorDesc().startsWith("求和,"));
    }

    @Test
    public void emptyOrNonJsonReplyFailsNamingTheUrl() {
        String url = endpoint.getUrl() + PATH;
        // None of these replies is a JSON object: an empty string, HTML and a JSON array.
        for (String reply : new String[] {"", "<html>busy</html>", "[1,2]"}) {
            BizOperationResult result = new BizOperationResult(false);
            manager.parseHttpResp(reply, result, url);
            assertFalse(reply, result.isSuccess());
            assertTrue(result.getErrorDesc(), result.getErrorDesc().contains(url));
        }
    }

    /**
     * Saves one config row holding the endpoint URL, app id and public key that the manager looks
     * up.
     */
    private static void saveConfig(String url, String appId, String publicKey) {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("gcp_digest_config");
        config.set("url", url);
        config.set("appid", appId);
        config.set("publickey", publicKey);
        config.set("userphone", "13800000000");
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /**
     * Builds a type with the caption "求和", the sum path and the given app id; the caption is the
     * prefix the error descriptions are checked for.
     */
    private static GcpApiType type(String appId) {
        return new GcpApiType(new MultiLangEnumBridge("求和", "GcpDigestManagerTest_0", "bd-gbs-core"), PATH, appId);
    }

    private static Map<String, Object> params(int a, int b) {
        Map<String, Object> params = new HashMap<>();
        params.put("a", a);
        params.put("b", b);
        return params;
    }
}
