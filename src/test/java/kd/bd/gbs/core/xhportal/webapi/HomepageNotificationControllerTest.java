/*
 * Posts NotificationDto bodies to HomepageNotificationController.addNotification and inspects the
 * xh_gbs_upnotification record it leaves in the in-memory store, which is cleared before each
 * test. The tests cover how fields and per-language templates are stored, a 400 answer with
 * nothing saved for incomplete bodies, and a second post with the same id replacing the first.
 */
package kd.bd.gbs.core.xhportal.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bd.gbs.core.xhportal.entity.NotificationDto;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HomepageNotificationControllerTest {

    private final HomepageNotificationController controller = new HomepageNotificationController();

    @Before
    public void setUp() {
        DataStore.clear();
        RequestContext.set(new RequestContext());
    }

    /**
     * Content and detail link are derived from the title and language so that assertions can
     * predict them: temp("zh_CN", "升级预告") gives the content "升级预告 content".
     */
    private static NotificationDto.MsgTemp temp(String lang, String title) {
        NotificationDto.MsgTemp temp = new NotificationDto.MsgTemp();
        temp.setLang(lang);
        temp.setTitle(title);
        temp.setContent(title + " content");
        temp.setDetailLink("http://localhost/" + lang);
        return temp;
    }

    /**
     * updateTimeEnd is left unset, which the first test expects to stay null. The fixed
     * millisecond values are compared back unchanged through getDate.
     */
    private static NotificationDto body(long id, String version) {
        NotificationDto dto = new NotificationDto();
        dto.setId(id);
        dto.setMsgType("operation");
        dto.setMsgPosition("center");
        dto.setMsgRole("ALL");
        dto.setMsgStart(1744012800000L);
        dto.setMsgEnd(1744617599000L);
        dto.setVersion(version);
        dto.setPatchType(1);
        dto.setUpdateTimeStart(1744293600000L);
        dto.setAdvanceNotice(30);
        dto.setMsgTempArgs(Collections.singletonMap("0", Collections.singletonMap("format", "yyyy-MM-dd")));
        dto.setMsgTemps(Arrays.asList(temp("zh_CN", "升级预告"), temp("en_US", "Upgrade notice")));
        return dto;
    }

    @Test
    public void addNotificationStoresIt() {
        CustomApiResult<String> result = controller.addNotification(body(101L, "V8.0"));

        assertTrue(result.getStatus());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(101L, "xh_gbs_upnotification");
        assertEquals("operation", stored.getString("msgtype"));
        assertEquals("center", stored.getString("msgposition"));
        assertEquals("ALL", stored.getString("msgrole"));
        assertEquals(1744617599000L, stored.getDate("msgend").getTime());
        assertEquals(1744293600000L, stored.getDate("updatetimestart").getTime());
        assertNull(stored.get("updatetimeend"));
        assertEquals(30, stored.getInt("advancenotice"));
        // Each template's title, content and link land under its language in LocaleString fields,
        // so the en_US and zh_CN values are both kept.
        LocaleString titles = (LocaleString) stored.getLocaleString("title");
        assertEquals("Upgrade notice", titles.get("en_US"));
        assertEquals("升级预告 content", ((LocaleString) stored.getLocaleString("content")).get("zh_CN"));
        assertEquals("http://localhost/en_US", ((LocaleString) stored.getLocaleString("detaillink")).get("en_US"));
        // msgTempArgs, a nested map, is stored as compact JSON text.
        assertEquals("{\"0\":{\"format\":\"yyyy-MM-dd\"}}", stored.getString("msgtempargs"));
    }

    @Test
    public void bodyWithoutRequiredValuesAnswers400() {
        NotificationDto noTemps = body(102L, "V8.0");
        noTemps.setMsgTemps(null);
        NotificationDto noLang = body(103L, "V8.0");
        // Only the second of the two templates lacks a language, and that is still enough to
        // reject the whole body.
        noLang.getMsgTemps().get(1).setLang(null);

        for (NotificationDto dto : Arrays.asList(noTemps, noLang)) {
            CustomApiResult<String> result = controller.addNotification(dto);
            assertFalse(result.getStatus());
            assertEquals("400", result.getErrorCode());
        }
        // A null filter makes exists check for any row, so this proves that neither rejected body
        // was stored.
        assertFalse(QueryServiceHelper.exists("xh_gbs_upnotification", null));
    }

    @Test
    public void repeatedIdUpdatesTheNotification() {
        controller.addNotification(body(104L, "V8.0"));
        NotificationDto again = body(104L, "V8.1");
        // The second body carries only a zh_CN template.
        again.setMsgTemps(Collections.singletonList(temp("zh_CN", "新标题")));

        assertTrue(controller.addNotification(again).getStatus());

        assertEquals(1, QueryServiceHelper.query("xh_gbs_upnotification", "id", null).size());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(104L, "xh_gbs_upnotification");
        assertEquals("V8.1", stored.getString("version"));
        LocaleString titles = (LocaleString) stored.getLocaleString("title");
        assertEquals("新标题", titles.get("zh_CN"));
        // The en_US title from the first post is gone, so the templates of a repeated id replace
        // the old ones rather than merge with them.
        assertNull(titles.get("en_US"));
    }
}
