/*
 * Checks how OpenPageUtil.openConfigPage turns a parameter map into a shown form. The map holds a
 * view, a form number, a parameter map and optional keys such as parametertype, opentype and
 * customparameters. setUp builds a root view "root" with two children, the app view "gbsroot" and
 * a caller view, so the tests can see which view a form is shown on and what actions the caller
 * sends. Bos_formmeta rows saved through the in-memory store give the form model, and the model
 * decides between a list and a form parameter and their open styles. The tests also cover bad
 * parameter values and calls that open nothing or throw.
 */
package kd.bd.gbs.core.imsc.imic.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenPageUtilTest {

    /**
     * Root view; the other two views have it as their parent.
     */
    private FormView main;

    /**
     * App page view, where the tests expect forms for app "gbs" to be shown.
     */
    private FormView app;

    /**
     * A second child of the root that stands for the page making the request; forms are not
     * expected to appear on it.
     */
    private FormView caller;

    @Before
    public void setUp() {
        DataStore.clear();
        // The store, DB and all open views are reset so that shown forms and page ids from one
        // test do not carry into the next.
        DB.reset();
        RequestContext context = new RequestContext();
        context.setCurrUserId(1L);
        // With en_US as the language, the multilingual caption resolves to its English entry.
        context.setLang("en_US");
        RequestContext.set(context);
        FormView.closeAll();
        main = new FormView("root", null, new FormShowParameter());
        app = new FormView("gbsroot", main, new FormShowParameter());
        caller = new FormView("caller", main, new FormShowParameter());
    }

    /**
     * Takes alternating field names and values, so it needs an even count; an odd count would
     * index past the array.
     */
    private static void save(String entity, Object... fieldValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * Puts together the three keys every call needs: the view that asks, the form number and its
     * parameter map, which may be null.
     */
    private static Map<String, Object> params(FormView view, String formNumber, Map<String, Object> parameter) {
        Map<String, Object> params = new HashMap<>();
        params.put("view", view);
        params.put("formnumber", formNumber);
        params.put("parameter", parameter);
        return params;
    }

    /**
     * Asserts the call added exactly one form to the given view and returns that form, which sits
     * at the old size as its index.
     */
    private static FormShowParameter openOnce(FormView on, String appId, Map<String, Object> params) {
        int before = on.getShownForms().size();
        OpenPageUtil.openConfigPage(appId, params);
        assertEquals(before + 1, on.getShownForms().size());
        return on.getShownForms().get(before);
    }

    @Test
    public void opensBillListWithFilterOnAppPage() {
        save("bos_formmeta", "number", "test_pagebill", "modeltype", "BillFormModel", "entityid", "test_pagebill");
        save("test_pagebill", "billno", "B1", "amount", new BigDecimal("1"));
        save("test_pagebill", "billno", "B2", "amount", new BigDecimal("9"));
        save("test_pagebill", "billno", "B3", "amount", new BigDecimal("2"));
        Map<String, Object> parameter = new HashMap<>();
        // The filter is billno = B1 OR amount > 5, so B1 (amount 1) and B2 (amount 9) pass and B3
        // (amount 2) does not.
        parameter.put("filtercondition", "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"B1\"},"
                + "{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":5,\"logic\":\"or\"}]}");
        LinkedHashMap<String, String> caption = new LinkedHashMap<>();
        caption.put("zh_CN", "单据");
        caption.put("en_US", "Bills");
        parameter.put("caption", caption);
        Map<String, Object> params = params(caller, "test_pagebill", parameter);
        // Entries in customparameters are copied onto the shown parameter next to the ones the
        // util adds itself.
        params.put("customparameters", new HashMap<>(Collections.singletonMap("k", "v")));

        // The caller asks, but the list opens on the app view.
        ListShowParameter shown = (ListShowParameter) openOnce(app, "gbs", params);

        assertEquals("bos_list", shown.getFormId());
        assertEquals("test_pagebill", shown.getBillFormId());
        assertEquals("Bills", shown.getCaption());
        assertEquals("gbs", shown.getAppId());
        assertEquals("gbs", shown.getCustomParam("appid"));
        assertEquals("v", shown.getCustomParam("k"));
        assertEquals("list", shown.getCustomParam("type"));
        // The page id is the form number, an underscore, 16 digits and then the root page id
        // "root".
        assertTrue(shown.getPageId().matches("test_pagebill_\\d{16}root"));
        assertEquals(ShowType.NewTabPage, shown.getOpenStyle().getShowType());
        assertEquals("_submaintab_", shown.getOpenStyle().getTargetKey());
        // The caller sends a single action to the app view and shows nothing on itself.
        assertEquals(Collections.singletonList(app), caller.getSentActions());
        assertTrue(caller.getShownForms().isEmpty());
        StringBuilder billNos = new StringBuilder();
        // Running the shown list's own filter against the saved bills gives B1 then B2, sorted by
        // billno.
        for (DynamicObject row : QueryServiceHelper.query("test_pagebill", "billno",
                shown.getListFilterParameter().getFilter().toArray(), "billno")) {
            billNos.append(row.getString("billno"));
        }
        assertEquals("B1B2", billNos.toString());
        // every call gets its own page id
        assertFalse(shown.getPageId().equals(openOnce(app, "gbs", params).getPageId()));
    }

    @Test
    public void callingAppPageShowsFormItselfWithStatusAndModal() {
        // an explicit parameter type needs no form metadata
        Map<String, Object> parameter = new HashMap<>();
        // Status "2" is expected to map to VIEW, and isModal "1" to a modal form without a title.
        parameter.put("status", "2");
        parameter.put("isModal", "1");
        Map<String, Object> params = params(app, "bos_param_console", parameter);
        params.put("parametertype", "FormShowParameter");

        FormShowParameter shown = openOnce(app, "gbs", params);

        assertSame(FormShowParameter.class, shown.getClass());
        // Here the asking view is the app view, so no action is sent and the form opens on it
        // directly.
        assertTrue(app.getSentActions().isEmpty());
        assertEquals("bos_param_console", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertFalse(shown.isShowTitle());
        assertEquals("gbs", shown.getCustomParam("switchToApp"));
    }

    /**
     * Each test form's model type in bos_formmeta decides the kind of parameter and how it opens.
     */
    @Test
    public void parameterTypeAndOpenTypeFollowFormModel() {
        save("bos_formmeta", "number", "test_pagebill", "modeltype", "BillFormModel", "entityid", "test_pagebill");
        save("bos_formmeta", "number", "test_pagebase", "modeltype", "BaseFormModel", "entityid", "test_pagebase");
        save("bos_formmeta", "number", "test_pagetree", "modeltype", "BaseFormModel");
        save("bos_formmeta", "number", "test_pagereport", "modeltype", "ReportFormModel");

        // A billFormId in the parameter map is used in place of the entity id as the list's bill
        // form.
        Map<String, Object> params = params(caller, "test_pagebill", new HashMap<>(Collections.singletonMap("billFormId", "test_billedit")));
        assertEquals("test_billedit", ((ListShowParameter) openOnce(app, "gbs", params)).getBillFormId());
        // A base-model list keeps a null bill form id.
        assertNull(((ListShowParameter) openOnce(app, "gbs", params(caller, "test_pagebase", new HashMap<>()))).getBillFormId());
        // a form without an entity opens a plain list, its filter condition left unread
        Map<String, Object> parameter = new HashMap<>(Collections.singletonMap("filtercondition", "{"));
        // The filter "{" is not valid JSON, yet the open still succeeds because a form without an
        // entity never reads it.
        ListShowParameter tree = (ListShowParameter) openOnce(app, "gbs", params(caller, "test_pagetree", parameter));
        assertNull(tree.getListFilterParameter());

        // isModal "0" wins over opentype Modal, so the report opens in a new tab.
        params = params(caller, "test_pagereport", new HashMap<>(Collections.singletonMap("isModal", "0")));
        params.put("opentype", "Modal");
        FormShowParameter report = openOnce(app, "gbs", params);
        assertEquals("test_pagereport", report.getFormId());
        assertEquals(ShowType.NewTabPage, report.getOpenStyle().getShowType());
        // With no parameter map, opentype Modal takes effect and the title stays shown.
        params = params(caller, "test_pagereport", null);
        params.put("opentype", "Modal");
        report = openOnce(app, "gbs", params);
        assertEquals("test_pagereport", report.getFormId());
        assertEquals(ShowType.Modal, report.getOpenStyle().getShowType());
        assertTrue(report.isShowTitle());
    }

    @Test
    public void badFieldValueIsSkippedAndFormStillOpens() {
        Map<String, Object> parameter = new HashMap<>();
        // "edit" cannot be read as a status, so status is left unset while the other settings
        // still apply.
        parameter.put("status", "edit");
        Map<String, Object> params = params(caller, "test_pageform", parameter);
        params.put("parametertype", "FormShowParameter");

        FormShowParameter shown = openOnce(app, "gbs", params);

        assertNull(shown.getStatus());
        assertEquals("gbs", shown.getAppId());
    }

    @Test
    public void mainPageFromRootPageOrNothingOpens() {
        FormShowParameter rooted = new FormShowParameter();
        // A view without a parent still reaches the main page through its root page id "root", so
        // this call opens one form on the app view.
        rooted.setRootPageId("root");
        FormView orphan = new FormView("orphan", null, rooted);
        Map<String, Object> params = params(orphan, "test_pageform", null);
        params.put("parametertype", "FormShowParameter");
        openOnce(app, "gbs", params);

        // A view that has neither a parent nor a root page id gives no main page, and the call
        // throws a KDException.
        params.put("view", new FormView("lost", null, new FormShowParameter()));
        try {
            OpenPageUtil.openConfigPage("gbs", params);
            fail("no main page");
        } catch (KDException e) {
            assertEquals("mainView is null", e.getMessage());
        }
        params.put("view", caller);
        // A null app id, a blank form number and app id "hr" each open nothing on the three views
        // checked below.
        OpenPageUtil.openConfigPage(null, params);
        OpenPageUtil.openConfigPage("gbs", params(caller, " ", null));
        OpenPageUtil.openConfigPage("hr", params);
        // Only the orphan view's call added a form.
        assertEquals(1, app.getShownForms().size());
        assertTrue(caller.getShownForms().isEmpty() && main.getShownForms().isEmpty());
    }
}
