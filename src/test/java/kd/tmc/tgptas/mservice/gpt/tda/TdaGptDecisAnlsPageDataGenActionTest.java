/*
 * Tests the decision-analysis page action against the stubs. Before all tests, user 200 is signed
 * in, two pages are shown and five boards are saved, with their data and titles cached under "200"
 * plus the config tag. Each test calls invokeAction with a page id and GET_DATA or GET_ECHART and
 * checks the returned map. Several tests also load the saved tgptas_tdaanlsdata records of one
 * datatype and decode anlsdata_tag to compare it with what was returned. Records and cache outlive
 * each test, so counts are taken relative to before a call and the last record loaded is checked.
 */
package kd.tmc.tgptas.mservice.gpt.tda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.IFrame;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tgptas.common.constant.helper.TdaGptHelper;
import kd.tmc.tgptas.common.constant.porperty.enums.AnlsDataTypeEnum;
import org.junit.BeforeClass;
import org.junit.Test;

public class TdaGptDecisAnlsPageDataGenActionTest {
    /**
     * Distinct rows show which board's data came back; DATA_A is cached for two boards.
     */
    private static final String DATA_A = "[{\"bank\":\"工商银行\",\"balance\":100}]";
    private static final String DATA_B = "[{\"month\":\"11\",\"inflow\":300}]";
    /**
     * One value map for both pages; a test checks that the saved record holds this very org
     * object.
     */
    private static final Map<String, Object> VALUES = new HashMap<>();

    private final TdaGptDecisAnlsPageDataGenAction action = new TdaGptDecisAnlsPageDataGenAction();

    @BeforeClass
    public static void showPagesAndSaveBoards() {
        // The user id is the prefix of every cache key written in board().
        RequestContext.get().setCurrUserId(200L);
        VALUES.put("orgview", named("资金视图"));
        VALUES.put("org", named("华东公司"));
        VALUES.put("currency", named("人民币"));
        VALUES.put("querydate", "2026-12-01");
        VALUES.put("amountunit", "10000");
        // The selected tab page holds its iframe inside a nested container.
        SessionManager.getCurrent().addView("tdapage", new FormView(VALUES, new Tab("tabap", "pageb",
                new TabPage("pagea", new IFrame("framea")),
                new TabPage("pageb", new Container("outer", new Container("inner", new IFrame("frameb")))))));
        // This page's only frame, framec, has a disabled board.
        SessionManager.getCurrent().addView("plainpage",
                new FormView(VALUES, new Container("content", new IFrame("framec"))));
        board("framea", "a", "余额主题", "余额", DATA_A, true);
        board("frameb", "b", "流量主题", "流量", DATA_B, true);
        board("framec", "c", "停用主题", null, null, false);
        // The board on iframearap is the one read for page id appmiantab, which has no view.
        board("iframearap", "main", "首页主题", "首页", DATA_A, true);
        // Enabled, with data but no title: left out of execAll.
        board("framed", "d", "无标题主题", null, DATA_B, true);
    }

    private static DynamicObject named(String name) {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject("bos_org");
        record.set("name", name);
        return record;
    }

    /**
     * Saves a board tied to control, with the tag in src as configtag. Data and title are cached
     * under "200"+tag and "200"+tag+"title"; a null argument leaves its key unset.
     */
    private static void board(String control, String tag, String theme, String title, String data, boolean enable) {
        DynamicObject board = TmcDataServiceHelper.newDynamicObject("tda_qingboard");
        board.set("control", control);
        board.set("src", "/tda/board?configtag=" + tag);
        board.set("biztheme", theme);
        board.set("enable", enable);
        TmcDataServiceHelper.save(new DynamicObject[]{board});
        if (data != null) {
            AppCache.get("tda").put("200" + tag, JSON.parseArray(data));
        }
        if (title != null) {
            AppCache.get("tda").put("200" + tag + "title", title);
        }
    }

    /**
     * Loads every analysis record of that datatype, with an empty field list.
     */
    private static List<DynamicObject> records(AnlsDataTypeEnum type) {
        return new ArrayList<>(TmcDataServiceHelper.loadFromCache("tgptas_tdaanlsdata", "",
                new QFilter("datatype", "=", type.getValue()).toArray()).values());
    }

    private static DynamicObject last(List<DynamicObject> records) {
        return records.get(records.size() - 1);
    }

    /** Undoes the record's gzip and Base64 text, then the Java serialisation inside it. */
    private static Object decode(String tag) throws Exception {
        ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(tag)))) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                unzipped.write(buffer, 0, n);
            }
        }
        // The unzipped text is itself Base64 of the serialised object, as serializeToBase64 writes
        // it, so Base64 is undone a second time.
        byte[] serialized = Base64.getDecoder().decode(unzipped.toString("UTF-8"));
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
            return in.readObject();
        }
    }

    @Test
    public void getDataGivesTheSelectedBoardsDataTitleAndFilterAndSavesIt() throws Exception {
        // Other tests also add init records, so only the growth by one is checked.
        int saved = records(AnlsDataTypeEnum.INIT).size();
        // A lowercase action name is used here and GET_DATA in other tests; the tests expect both
        // to work.
        Map<String, String> result = action.invokeAction("tdapage", "get_data", new HashMap<>());
        assertEquals(DATA_B, result.get("data"));
        assertEquals("流量", result.get("title"));
        Map<String, Object> filter = JSON.parseObject(result.get("filter"));
        assertEquals("资金视图", filter.get("组织视图"));
        assertEquals("华东公司", filter.get("组织"));
        assertEquals("人民币", filter.get("币种"));
        assertEquals("2026-12-01", filter.get("查询日期"));
        // The filter carries Chinese labels, and amountunit 10000 is shown as 万元.
        assertEquals("万元", filter.get("货币单位"));

        List<DynamicObject> records = records(AnlsDataTypeEnum.INIT);
        assertEquals(saved + 1, records.size());
        DynamicObject record = last(records);
        // The saved record keeps the page's org object itself, the board's biztheme in both
        // biztheme and bizbroad, and the returned data encoded in anlsdata_tag.
        assertSame(VALUES.get("org"), record.get("org"));
        assertEquals("流量主题", record.get("biztheme"));
        assertEquals("流量主题", record.get("bizbroad"));
        assertEquals(DATA_B, decode(record.getString("anlsdata_tag")));
    }

    @Test
    public void execAllGivesEveryEnabledBoardUnderTitleAll() {
        // With execAll, the expected data holds each enabled board that has a cached title, in
        // save order, as {title: data text}. The disabled framec and the untitled framed are
        // absent, and each value is the JSON text as a string.
        Map<String, String> result = action.invokeAction("tdapage", "GET_DATA",
                Collections.singletonMap("execAll", "true"));
        assertEquals("all", result.get("title"));
        assertEquals(JSON.parseArray("[{\"余额\":" + JSON.toJSONString(DATA_A) + "},{\"流量\":"
                + JSON.toJSONString(DATA_B) + "},{\"首页\":" + JSON.toJSONString(DATA_A) + "}]"), JSON.parseArray(result.get("data")));
    }

    @Test
    public void appMainTabWithoutViewReadsFixedFrameAndParamMap() {
        // The shared static map from TdaGptHelper stands in for page values when the page id has
        // no view.
        Map<String, Object> paramMap = TdaGptHelper.getParamMap();
        paramMap.put("orgview", named("集团视图"));
        paramMap.put("currency", named("美元"));
        paramMap.put("querydate", "2026-11-30");
        paramMap.put("amountunit", "1000");
        Map<String, String> result = action.invokeAction("appmiantab", "GET_DATA", new HashMap<>());
        assertEquals("首页", result.get("title"));
        Map<String, Object> filter = JSON.parseObject(result.get("filter"));
        // The map has no org, so the org label carries the org view name, and the saved record's
        // org is that org view object.
        assertEquals("集团视图", filter.get("组织"));
        assertEquals("美元", filter.get("币种"));
        // An amountunit of 1000 is shown as 千元.
        assertEquals("千元", filter.get("货币单位"));
        assertSame(paramMap.get("orgview"), last(records(AnlsDataTypeEnum.INIT)).get("org"));
    }

    @Test
    public void aFrameWithoutEnabledBoardGivesOnlyTheFilterAndNoChart() {
        Map<String, String> result = action.invokeAction("plainpage", "GET_DATA", new HashMap<>());
        // framec has no enabled board, so only the filter comes back.
        assertEquals(Collections.singleton("filter"), result.keySet());
        Map<String, String> params = new HashMap<>();
        params.put("data", DATA_A);
        params.put("title", "余额");
        assertNull(action.invokeAction("plainpage", "GET_ECHART", params).get("data"));
    }

    @Test
    public void getEchartGivesThePromptAndSavesIt() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("data", DATA_B);
        params.put("title", "月度流量");
        String prompt = action.invokeAction("tdapage", "GET_ECHART", params).get("data");
        // The prompt must contain the title and the data as a quoted JSON string.
        assertTrue(prompt, prompt.contains("月度流量") && prompt.contains("ECharts")
                && prompt.contains(JSON.toJSONString(DATA_B)));
        DynamicObject record = last(records(AnlsDataTypeEnum.ECHART));
        // The echart record takes the biztheme of the board in the page's selected tab.
        assertEquals("流量主题", record.get("biztheme"));
        assertEquals(prompt, decode(record.getString("anlsdata_tag")));
        // Action names other than GET_DATA and GET_ECHART give null.
        assertNull(action.invokeAction("tdapage", "REFRESH", params));
    }
}
