/*
 * Tests BusinessFlowCardServiceHelper's saving and reading of flow schemes against an in-memory
 * store and database. setUp clears both, installs a context for user 7 on tenant t1 and account
 * a1, and seeds an app with one menu opening gbs_form_menu, three form metadata records,
 * gbs_form_noapp having no app, and a query grant on gbs_form_ok only. Designs built by node() and
 * design() go through saveFlowConfig, and results are checked in the stored gbs_flowscheme and
 * gbs_flownode records or through getFlowConfig and getFlowConfigArray. Those readers localize
 * names and tips by the context language and mark item nodes disabled with a no-permission tip
 * when the user may not open their target.
 */
package kd.bd.gbs.core.flow.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.imsc.consts.CommonConsts;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

public class BusinessFlowCardServiceHelperTest {

    private static final long USER = 7L;

    /**
     * Kept so a test can switch the language after saving data.
     */
    private RequestContext ctx;

    /**
     * Primary key of the seeded app as a string, used as appId by app-jump nodes.
     */
    private String appId;

    /**
     * Primary key of the app's first menu row, used as jumpId by app-jump nodes.
     */
    private String menuId;

    @Before
    public void setUp() {
        DataStore.clear();
        DB.reset();
        ctx = new RequestContext();
        ctx.setCurrUserId(USER);
        ctx.setTenantId("t1");
        ctx.setAccountId("a1");
        RequestContext.set(ctx);
        // The host's metadata: an app with a menu opening gbs_form_menu, and forms of that app.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_bizapp");
        app.set("number", "gbs_app");
        app.getDynamicObjectCollection("menus").addNew().set("form", "gbs_form_menu");
        // Reassigned because the saved copy carries the primary keys read next.
        app = save(app);
        appId = String.valueOf(app.getPkValue());
        menuId = String.valueOf(app.getDynamicObjectCollection("menus").get(0).getPkValue());
        for (String form : new String[]{"gbs_form_ok", "gbs_form_no", "gbs_form_noapp"}) {
            DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            meta.set("number", form);
            // gbs_form_noapp has no owning app, which the permission test expects to disable a
            // form jump.
            meta.set("bizappid", form.equals("gbs_form_noapp") ? null : "gbs_app");
            save(meta);
        }
        // Only gbs_form_ok is granted here; gbs_form_no is never granted and gbs_form_menu only
        // where a test grants it.
        grant("gbs_form_ok");
    }

    @Test
    public void saveFlowConfigStoresSchemeNodesAndUploadedIcon() throws Exception {
        byte[] bytes = "icon-bytes".getBytes(StandardCharsets.UTF_8);
        // The file name holds &, = and +, which end up as underscores: "a&b=c+d.png" becomes
        // "a_b_c_d.png".
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("a&b=c+d.png", bytes);
        JSONObject config = design("flow",
                node("n1", "type", "node-item", "name", "Item", "tip", "line1\nline2", "iconType", "upload", "icon", tempUrl),
                node("n2", "type", "node-text", "name", "Text", "content", "c1\nc2"),
                node("n3", "type", "node-judge", "name", "Judge"));

        // A null id creates a new scheme and returns its primary key.
        long pk = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", config);

        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pk, "gbs_flowscheme");
        // A new scheme's number is "LCDH-" followed by its primary key.
        assertEquals("LCDH-" + pk, scheme.getString("number"));
        assertEquals("flow", scheme.getString("name"));
        JSONObject stored = JSONObject.parseObject(scheme.getString("config_tag"));
        assertEquals(String.valueOf(pk), stored.getString("id"));
        String icon = nodeProps(stored, 0).getString("icon");
        String prefix = UrlService.getAttachmentDownloadUrl("");
        // The temporary upload URL is replaced by an attachment download URL; stripping the prefix
        // gives the path whose stored bytes equal the upload.
        assertTrue(icon, icon.startsWith(prefix) && icon.endsWith("/a_b_c_d.png"));
        assertArrayEquals(bytes, read(FileServiceFactory.getAttachmentFileService().getInputStream(icon.substring(prefix.length()))));
        // Newlines in a tip are stored as "!#!", and a text node's content is stored in the tip
        // field.
        assertEquals("line1!#!line2", flowNode(pk, "n1").getString("tip"));
        assertEquals("c1!#!c2", flowNode(pk, "n2").getString("tip"));
        // A judge node gets no gbs_flownode record.
        assertNull(flowNode(pk, "n3"));
    }

    @Test
    public void savingAgainUpdatesKeptNodesAndDeletesRemovedOnes() {
        long pk = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("flow",
                node("n1", "type", "node-item", "name", "Item", "tip", "t"),
                node("n2", "type", "node-text", "name", "Text", "content", "c")));
        // A second scheme reusing node id n2 shows that removals only touch the scheme being
        // saved.
        long otherPk = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("other",
                node("n2", "type", "node-text", "name", "Other", "content", "o")));
        long n1Id = flowNode(pk, "n1").getLong("id");
        String number = BusinessDataServiceHelper.loadSingle(pk, "gbs_flowscheme").getString("number");
        // An icon that is no temporary upload (an attachment URL, a URL without a query) is kept as it is.
        String attachment = UrlService.getAttachmentDownloadUrl("/t1/a1/gbs/gbs_flowscheme/u/x.png");

        // Passing the existing key updates that scheme instead of creating one.
        long again = BusinessFlowCardServiceHelper.saveFlowConfig(pk, "gbs_app", design("renamed",
                node("n1", "type", "node-item", "name", "Item2", "tip", "", "iconType", "upload", "icon", attachment),
                node("n3", "type", "node-item", "name", "Plain", "iconType", "upload", "icon", "http://localhost/x.png")));

        assertEquals(pk, again);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pk, "gbs_flowscheme");
        assertEquals(number, scheme.getString("number"));
        assertEquals("renamed", scheme.getString("name"));
        assertEquals(attachment, nodeProps(JSONObject.parseObject(scheme.getString("config_tag")), 0).getString("icon"));
        assertEquals("http://localhost/x.png", nodeProps(JSONObject.parseObject(scheme.getString("config_tag")), 1).getString("icon"));
        DynamicObject n1 = flowNode(pk, "n1");
        // The kept node n1 is updated in place, so its record id does not change.
        assertEquals(n1Id, n1.getLong("id"));
        assertEquals("Item2", n1.getString("name"));
        // An empty tip leaves the stored one.
        assertEquals("t", n1.getString("tip"));
        // n2 was left out of the new design, so its record under this scheme is deleted while the
        // other scheme's n2 stays.
        assertNull(flowNode(pk, "n2"));
        assertEquals("Other", flowNode(otherPk, "n2").getString("name"));
    }

    @Test
    public void getFlowConfigLocalizesAndDisablesNodesWithoutPermission() {
        long pk = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("流程",
                node("form-ok", "type", "node-item", "name", "表单", "tip", "提示\n二", "jumpType", "form", "jumpId", "gbs_form_ok"),
                node("form-no", "type", "node-item", "name", "无权", "jumpType", "form", "jumpId", "gbs_form_no"),
                node("app-no", "type", "node-item", "name", "菜单", "jumpType", "app", "appId", appId, "jumpId", menuId),
                node("link", "type", "node-item", "name", "链接", "jumpType", "link", "jumpText", "http://localhost/x"),
                node("text", "type", "node-text", "name", "文本", "content", "内容")));
        // The host's translations, then an English-speaking user reads the cards.
        translate("gbs_flowscheme", new QFilter("id", "=", pk), "name", "Flow");
        translate("gbs_flownode", new QFilter("nodeid", "=", "form-ok"), "name", "Form");
        translate("gbs_flownode", new QFilter("nodeid", "=", "form-ok"), "tip", "Tip!#!two");
        translate("gbs_flownode", new QFilter("nodeid", "=", "text"), "tip", "Content");
        ctx.setLang("en_US");

        JSONObject flow = BusinessFlowCardServiceHelper.getFlowConfig(pk);

        assertEquals("Flow", flow.getString("name"));
        // A scheme saved through saveFlowConfig is read as not preset.
        assertEquals(Boolean.FALSE, flow.getBoolean("ispreset"));
        JSONObject formOk = nodeProps(flow, 0);
        assertEquals("Form", formOk.getString("name"));
        assertEquals("Tip\ntwo", formOk.getString("tip"));
        assertEnabled(formOk, "pointer");
        // With no English text stored, the name falls back to the saved one, and the node is
        // disabled since gbs_form_no is not granted.
        assertEquals("无权", nodeProps(flow, 1).getString("name"));
        assertDisabled(nodeProps(flow, 1));
        // The menu opens gbs_form_menu, which is not granted in this test.
        assertDisabled(nodeProps(flow, 2));
        // A link node with a URL is enabled with a pointer cursor without any grant.
        assertEnabled(nodeProps(flow, 3), "pointer");
        // A text node's content is read from the translated tip.
        assertEquals("Content", nodeProps(flow, 4).getString("content"));
        // An id with no scheme gives an empty object, not null.
        assertEquals(new JSONObject(), BusinessFlowCardServiceHelper.getFlowConfig(pk + 1));
    }

    @Test
    public void permissionAndCursorRulesOfItemNodes() {
        // Granting the menu's form makes the app jump below enabled.
        grant("gbs_form_menu");
        long pk = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("flow",
                node("app-ok", "type", "node-item", "name", "a", "jumpType", "app", "appId", appId, "jumpId", menuId),
                node("no-menu", "type", "node-item", "name", "b", "jumpType", "app", "appId", appId, "jumpId", "0"),
                node("no-app", "type", "node-item", "name", "c", "jumpType", "form", "jumpId", "gbs_form_noapp"),
                node("no-jump", "type", "node-item", "name", "d"),
                node("no-text", "type", "node-item", "name", "e", "jumpType", "link"),
                node("no-id", "type", "node-item", "name", "f", "jumpType", "form")));

        JSONObject flow = BusinessFlowCardServiceHelper.getFlowConfig(pk);

        assertEnabled(nodeProps(flow, 0), "pointer");
        // jumpId "0" matches no menu row, so the node is disabled.
        assertDisabled(nodeProps(flow, 1));
        // The target form has no owning app, so the node is disabled.
        assertDisabled(nodeProps(flow, 2));
        // A node without a jump type, a link without text and a form jump without an id are
        // enabled with the default cursor.
        assertEnabled(nodeProps(flow, 3), "default");
        assertEnabled(nodeProps(flow, 4), "default");
        assertEnabled(nodeProps(flow, 5), "default");
    }

    @Test
    public void getFlowConfigArrayFollowsTheGivenIds() {
        long a = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("A", node("n", "type", "node-text", "name", "x")));
        long b = BusinessFlowCardServiceHelper.saveFlowConfig(null, "gbs_app", design("B", node("n", "type", "node-text", "name", "y")));

        // b + a matches neither scheme and is skipped, while the repeated b is kept, so the result
        // is B, A, B in list order.
        JSONArray flows = BusinessFlowCardServiceHelper.getFlowConfigArray(Arrays.asList(b, b + a, a, b));

        assertEquals(3, flows.size());
        assertEquals("B", flows.getJSONObject(0).getString("name"));
        assertEquals("A", flows.getJSONObject(1).getString("name"));
        assertEquals("B", flows.getJSONObject(2).getString("name"));
        // A list matching no scheme gives null rather than an empty array.
        assertNull(BusinessFlowCardServiceHelper.getFlowConfigArray(Arrays.asList(a + b)));
    }

    private static void assertEnabled(JSONObject props, String cursor) {
        // An enabled node has disabled false, an empty tip text and the given cursor.
        assertEquals(Boolean.FALSE, props.getBoolean("disabled"));
        assertEquals("", props.getString("tipText"));
        assertEquals(cursor, props.getString("cursor"));
    }

    private static void assertDisabled(JSONObject props) {
        // A disabled node has disabled true, the no-permission tip text and the not-allowed
        // cursor.
        assertEquals(Boolean.TRUE, props.getBoolean("disabled"));
        assertEquals("暂无权限", props.getString("tipText"));
        assertEquals("not-allowed", props.getString("cursor"));
    }

    /** A node as the designer hands it in: nested LinkedHashMaps. */
    private static Map<String, Object> node(String id, String... props) {
        Map<String, Object> properties = new LinkedHashMap<>();
        // props is read as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // props[i + 1].
        for (int i = 0; i < props.length; i += 2) {
            properties.put(props[i], props[i + 1]);
        }
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("id", id);
        node.put("properties", properties);
        return node;
    }

    @SafeVarargs
    private static JSONObject design(String name, Map<String, Object>... nodes) {
        // The LinkedHashMap keeps keys in insertion order, and the ArrayList makes the node list
        // resizable, unlike Arrays.asList.
        JSONObject config = new JSONObject(new LinkedHashMap<>());
        config.put("name", name);
        config.put("nodes", new ArrayList<>(Arrays.asList(nodes)));
        return config;
    }

    private static JSONObject nodeProps(JSONObject flow, int index) {
        return flow.getJSONArray("nodes").getJSONObject(index).getJSONObject("properties");
    }

    private static DynamicObject flowNode(long flowId, String nodeId) {
        // Finds a node by its scheme and node id; the tests expect null when there is none.
        return BusinessDataServiceHelper.loadSingle("gbs_flownode",
                new QFilter("flowscheme", "=", flowId).and("nodeid", "=", nodeId).toArray());
    }

    private static void translate(String entity, QFilter filter, String field, String english) {
        // Loads the record, adds the English value to its localized field and saves it back.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, filter.toArray());
        ILocaleString text = obj.getLocaleString(field);
        text.put("en_US", english);
        obj.set(field, text);
        save(obj);
    }

    private void grant(String form) {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userfuncperm");
        perm.set("user", USER);
        perm.set("app", appId);
        perm.set("form", form);
        // A query grant for USER on the form within the seeded app.
        perm.set("permitem", CommonConsts.QUERY_PERM);
        save(perm);
    }

    private static DynamicObject save(DynamicObject obj) {
        return (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1 at end of stream.
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
