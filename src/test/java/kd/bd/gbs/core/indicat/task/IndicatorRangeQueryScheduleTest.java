/*
 * Checks IndicatorRangeQuerySchedule, which reads an encrypted Ciphertext job parameter, calls the
 * ISC gateway for the product's subscribed indicators, saves new indicator periods and enables the
 * mapped indicators it gets back. setUp registers a seed app on the stub gateway, sets the license
 * product info and saves three disabled mappings I1 to I3. run encrypts the credentials with
 * IndicatorUtilsTest's sample key before it calls execute. storedRanges and enabledCodes read the
 * results back from the in-memory store, and storedRanges also fails if any indicator/period pair
 * was saved twice.
 */
package kd.bd.gbs.core.indicat.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.indicat.utils.IndicatorUtilsTest;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.IscApicService;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IndicatorRangeQueryScheduleTest {

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1L);
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        RequestContext.set(ctx);
        IscApicService.reset();
        // The gateway knows this seed app's secret and body key, and the credentials from
        // IndicatorUtilsTest contain both; later tests change one of them in the credentials to
        // cause a failure.
        IscApicService.addSeedApp("seed01", "0123456789abcdef0123456789abcdef", "body-key");
        Map<String, String> product = new HashMap<>();
        product.put("productNo", "SN001");
        product.put("softwareCode", "SW1");
        product.put("prodInstCode", "INST1");
        // The productNo SN001 is the product that the gateway subscriptions below are keyed on.
        LicenseServiceHelper.setProductInfo(product);
        for (String code : new String[]{"I1", "I2", "I3"}) {
            // Every mapping starts disabled ("0"), so any code that ends up enabled was turned on
            // by the run.
            save("gbs_indicatormapping", "indicatornum", code, "enable", "0");
        }
    }

    private static void save(String entity, String... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set(fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * Builds one gateway entry: an indicator code and its list of periods, which may repeat.
     */
    private static JSONObject indicator(String code, String... periods) {
        return new JSONObject().fluentPut("indicatCode", code).fluentPut("timeSet", Arrays.asList(periods));
    }

    private static Map<String, Object> params(String ciphertext) {
        Map<String, Object> params = new HashMap<>();
        params.put("Ciphertext", ciphertext);
        return params;
    }

    private static void run(String credentials) throws Exception {
        new IndicatorRangeQuerySchedule().execute(RequestContext.get(),
                params(IndicatorUtilsTest.encrypt(credentials, IndicatorUtilsTest.SAMPLE_KEY)));
    }

    /**
     * Collects each row as code=period; the assertion fails as soon as a pair is seen twice.
     */
    private static Set<String> storedRanges() {
        Set<String> pairs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gbs_indicatorrange", "indicatornum, period", null)) {
            assertTrue("saved twice: " + row, pairs.add(row.getString("indicatornum") + "=" + row.getString("period")));
        }
        return pairs;
    }

    private static Set<String> enabledCodes() {
        Set<String> codes = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("gbs_indicatormapping", "indicatornum, enable", null)) {
            if ("1".equals(row.getString("enable"))) {
                codes.add(row.getString("indicatornum"));
            }
        }
        return codes;
    }

    @Test
    public void runSavesNewPeriodsOnceAndEnablesReturnedIndicators() throws Exception {
        // I1 already has one row whose period text is "202401, 202402".
        save("gbs_indicatorrange", "indicatornum", "I1", "period", "202401, 202402");
        save("gbs_indicatorrange", "indicatornum", "I2", "period", "202403");
        // Gateway data: I1 gives 202402, 202405 and 202405; I2 gives 202403 and 202404; I1 again
        // gives 202405 and 202406.
        IscApicService.subscribe("SN001", Arrays.asList(indicator("I1", "202402", "202405", "202405"),
                indicator("I2", "202403", "202404"), indicator("I1", "202405", "202406")));

        run(IndicatorUtilsTest.credentials());

        // Only I1=202405, I2=202404 and I1=202406 are new: 202402 is already inside I1's stored
        // text, 202403 is already there for I2, and each repeated 202405 is saved once.
        assertEquals(new HashSet<>(Arrays.asList("I1=202401, 202402", "I2=202403", "I1=202405", "I2=202404",
                "I1=202406")), storedRanges());
        // I3 was not returned, so it stays disabled.
        assertEquals(new HashSet<>(Arrays.asList("I1", "I2")), enabledCodes());
    }

    @Test
    public void missingOrForeignCiphertextFailsBeforeGateway() throws Exception {
        try {
            // Without a Ciphertext entry the job throws before it decrypts anything.
            new IndicatorRangeQuerySchedule().execute(RequestContext.get(), new HashMap<>());
            fail();
        } catch (RuntimeException e) {
            assertEquals("没有配置调度作业参数Ciphertext", e.getMessage());
        }
        // A fresh random 32-byte key encrypts the same credentials, so decrypting with the job's
        // key fails the tag check.
        byte[] otherKey = new byte[32];
        new SecureRandom().nextBytes(otherKey);
        try {
            new IndicatorRangeQuerySchedule().execute(RequestContext.get(), params(IndicatorUtilsTest.encrypt(
                    IndicatorUtilsTest.credentials(), Base64.getEncoder().encodeToString(otherKey))));
            fail();
        } catch (RuntimeException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AEADBadTagException);
        }
        // Neither failure reached the gateway.
        assertTrue(IscApicService.calls().isEmpty());
    }

    @Test
    public void gatewayReplyWithoutDataOrIndicatorsFails() throws Exception {
        List<String> messages = new ArrayList<>();
        // no indicator subscribed for the product
        messages.add(failure(IndicatorUtilsTest.credentials()));
        // body signed with another key: the gateway answers an error without data
        IscApicService.subscribe("SN001", Arrays.asList(indicator("I1", "202401")));
        // Changing the body key in the credentials signs the business request with a key the
        // gateway does not hold.
        messages.add(failure(IndicatorUtilsTest.credentials().replace("body-key", "other-key")));
        // seed secret the gateway does not know: createApp answers an error
        messages.add(failure(IndicatorUtilsTest.credentials().replace("0123456789abcdef0123", "fedcba98765432100123")));

        assertTrue(messages.get(0), messages.get(0).contains("JSON数组为空或不存在"));
        assertTrue(messages.get(1), messages.get(1).contains("业务接口响应缺少 'data'"));
        assertTrue(messages.get(2), messages.get(2).contains("createApp 响应缺少 'data'"));
        // None of the three failed runs saved a period or enabled a code.
        assertTrue(storedRanges().isEmpty());
        assertTrue(enabledCodes().isEmpty());
    }

    /**
     * Returns the message of the RuntimeException that run throws; if run succeeds, the test
     * fails.
     */
    private static String failure(String credentials) throws Exception {
        try {
            run(credentials);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        throw new AssertionError("run did not fail");
    }

    @Test
    public void getAppFailureIsRetried() throws Exception {
        IscApicService.subscribe("SN001", Arrays.asList(indicator("I3", "202401")));
        // The first getApp call fails once; a second call follows and the run still finishes.
        IscApicService.failNext("getApp", 1);

        run(IndicatorUtilsTest.credentials());

        // Counts the recorded gateway calls whose url is getApp: the failed call plus its retry
        // gives 2.
        long getAppCalls = IscApicService.calls().stream().filter(c -> "getApp".equals(c.getString("url"))).count();
        assertEquals(2, getAppCalls);
        assertEquals(new HashSet<>(Arrays.asList("I3=202401")), storedRanges());
    }
}
