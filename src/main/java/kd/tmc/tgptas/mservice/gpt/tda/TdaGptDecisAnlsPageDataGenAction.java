/*
 * Serves two GPT form actions for a decision-analysis page: gathering report data and building
 * chart prompts. invokeAction finds the page's view and the key of the iframe shown on it.
 * getLargeBoard maps that key to an enabled tda_qingboard record. getLargeBoardData reads the
 * board's data and title from the "tda" app cache, keyed by current user and config tag, waiting
 * for the data if it is not there yet. Each non-empty data set and each chart prompt is saved as a
 * compressed tgptas_tdaanlsdata record through savePromptData. queryFilter adds the page's
 * organisation, currency, date and unit filters, read from the form model or, without a view, from
 * TdaGptHelper's parameter map.
 */
package kd.tmc.tgptas.mservice.gpt.tda;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.enums.AmountUnitEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tgptas.common.constant.helper.TdaGptHelper;
import kd.tmc.tgptas.common.constant.helper.TdaPromptHelper;
import kd.tmc.tgptas.common.constant.porperty.enums.AnlsDataTypeEnum;
import kd.tmc.tgptas.common.constant.porperty.tda.PeportDesignerSyncVOProp;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 决策分析-页面数据获取插件
 */
public class TdaGptDecisAnlsPageDataGenAction extends AbstractFormPlugin implements IGPTFormAction {

    private static Log logger = LogFactory.getLog(TdaGptDecisAnlsPageDataGenAction.class);

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> params) {
        // The view is looked up in the current session by page id. Both queryFilter and getOrg
        // fall back to the shared parameter map when it is absent.
        IFormView formView = SessionManager.getCurrent().getView(pageId);

        // For the page id "appmiantab" the frame key is fixed; for every other page it is searched
        // for in the view's controls.
        String frame = "iframearap";
        if (!"appmiantab".equals(pageId)) {
            frame = getFrame(formView);
        }
        logger.info("TdaGptDecisAnlsPageDataGenAction formView = " + formView);
        // Actions match case-insensitively. GET_DATA returns data, title and filter keys;
        // GET_ECHART returns only a data key; any other action returns null.
        if ("GET_DATA".equalsIgnoreCase(action)) {
            return genReportData(formView, frame, params);
        }
        if ("GET_ECHART".equalsIgnoreCase(action)) {
            String data = params.get("data");
            String title = params.get("title");
            String prompt = getEchartData(formView, data, title, frame);
            Map<String, String> result = new HashMap<>();
            result.put("data", prompt);
            return result;
        }
        return null;
    }

    /**
     * 获取决策报告所需分析数据
     *
     * @param formView
     * @param frame
     * @param params
     */
    private Map<String, String> genReportData(IFormView formView, String frame, Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        logger.info("TdaGptDecisAnlsPageDataGenAction frame = " + frame);
        if (EmptyUtil.isNoEmpty(frame)) {
            Pair<String, String> data;
            if (params.containsKey("execAll")) {
                data = getAllLargeBoardData(formView);
            } else {
                data = getLargeBoardData(formView, frame);
            }
            // A null pair means no enabled board matched the frame, so only the filter is
            // reported.
            if (data != null) {
                result.put("data", data.getRight());
                result.put("title", data.getLeft());
            }
            Map<String, Object> filter = queryFilter(formView);
            result.put("filter", SerializationUtils.toJsonString(filter));
            logger.info("TdaGptDecisAnlsPageDataGenAction filter = " + filter);
        }
        logger.info("result = " + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Returns null when the frame has no enabled board. The incoming data string is serialised
     * again as JSON before the prompt is built, and the board's biztheme fills both the theme and
     * board fields of the saved record.
     */
    private String getEchartData(IFormView formView, String data, String title, String frame) {
        DynamicObject largeBoard = getLargeBoard(frame);
        if (largeBoard != null) {
            String promptData = TdaPromptHelper.promptEchartData(SerializationUtils.toJsonString(data), title);
            savePromptData(formView, AnlsDataTypeEnum.ECHART.getValue(), largeBoard.getString("biztheme"), largeBoard.getString("biztheme"), promptData);
            return promptData;
        }
        return null;
    }

    /**
     * Each board is read in turn, so the cache wait in getLargeBoardData can add up to about 35
     * seconds per board. Only boards with a non-empty title and data other than the text "null"
     * are kept, each as a one-entry map from title to data. The pair's left side is always "all".
     */
    private Pair<String, String> getAllLargeBoardData(IFormView formView) {
        logger.info("TdaGptDecisAnlsPageDataGenAction getAllLargeBoardData");
        List<Map<String, String>> boardList = new ArrayList<>();
        for (DynamicObject board : TdaGptHelper.getAllBizBroadSrc()) {
            Map<String, String> boardData = new HashMap<>();
            if (EmptyUtil.isNoEmpty(board)) {
                String frame = board.getString("control");
                Pair<String, String> data = getLargeBoardData(formView, frame);
                if (data != null && EmptyUtil.isNoEmpty(data.getKey()) && !"null".equals(data.getValue())) {
                    boardData.put(data.getKey(), data.getValue());
                    boardList.add(boardData);
                }
            }
        }
        logger.info("TdaGptDecisAnlsPageDataGenAction getAllLargeBoardData = " + JSON.toJSONString(boardList));
        return Pair.of("all", JSON.toJSONString(boardList));
    }

    private Pair<String, String> getLargeBoardData(IFormView formView, String frame) {
        DynamicObject largeBoard = getLargeBoard(frame);
        if (largeBoard == null) {
            return null;
        }
        // The config tag is the text after "configtag=" (10 characters) in the board's src; for
        // example, a src ending in "configtag=abc" gives "abc".
        String largeBoardNo = largeBoard.getString("src");
        if (EmptyUtil.isNoEmpty(largeBoardNo)) {
            largeBoardNo = largeBoardNo.substring(largeBoardNo.indexOf("configtag=") + 10);
        }
        Long userid = RequestContext.get().getCurrUserId();
        // The cache key joins the user id and the tag, e.g. user 100 and tag "abc" give "100abc".
        // The title is stored under "100abctitle".
        String key = userid + largeBoardNo;

        List<PeportDesignerSyncVOProp> data = AppCache.get("tda").get(key, List.class);
        String title = AppCache.get("tda").get(key + "title", String.class);
        int waitTime = 0;
        // Polls the cache up to seven times, every 5 seconds, while the data is empty. The title
        // is read only once, before the wait. An interrupt is printed and the loop simply
        // continues.
        while (EmptyUtil.isEmpty(data) && waitTime <= 6) {
            try {
                Thread.sleep(5000);
                data = AppCache.get("tda").get(key, List.class);
                if (EmptyUtil.isNoEmpty(data)) {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            logger.info("TdaGptDecisAnlsPageDataGenAction key = " + key + " wait = " + waitTime);
            waitTime++;
        }
        // An INIT record is saved only when data arrived. The pair is returned even when the data
        // is still empty.
        if (EmptyUtil.isNoEmpty(data)) {
            savePromptData(formView, AnlsDataTypeEnum.INIT.getValue(), largeBoard.getString("biztheme"), largeBoard.getString("biztheme"), SerializationUtils.toJsonString(data));
        }

        logger.info("TdaGptDecisAnlsPageDataGenAction title = " + title + ", key = " + key + ", data = " + SerializationUtils.toJsonString(data));

        return Pair.of(title, SerializationUtils.toJsonString(data));
    }

    /**
     * When the view has a "tabap" tab, only the currently selected tab page is searched; otherwise
     * the "content" control is searched. The result is null when neither exists or no iframe is
     * found.
     */
    private String getFrame(IFormView formView) {
        String frame = null;

        Tab mainTab = formView.getControl("tabap");
        logger.info("TdaGptDecisAnlsPageDataGenAction mainTab = " + mainTab);
        if (EmptyUtil.isNoEmpty(mainTab)) {
            logger.info("TdaGptDecisAnlsPageDataGenAction frame = " + mainTab.getCurrentTab());
            TabPage tabPage = formView.getControl(mainTab.getCurrentTab());
            Collection<Control> controls = tabPage.getItems();
            for (Control container : controls) {
                frame = getFrame(container);
                if (EmptyUtil.isNoEmpty(frame)) {
                    break;
                }
            }
            return frame;
        } else {
            Control content = formView.getControl("content");
            if (EmptyUtil.isNoEmpty(content)) {
                frame = getFrame(content);
            }
        }
        return frame;
    }

    /**
     * Depth-first search that returns the key of the first IFrame met in item order, descending
     * into nested containers before moving to the next sibling.
     */
    private String getFrame(Control container) {
        if (container instanceof Container) {
            Container con = (Container) container;
            for (Control ctl : con.getItems()) {
                if (ctl instanceof IFrame) {
                    return ctl.getKey();
                }
                if (ctl instanceof Container) {
                    String frame = getFrame(ctl);
                    if (EmptyUtil.isNoEmpty(frame)) {
                        return frame;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads through the data-service cache and returns the first board from the map, or null if
     * none matches. If several enabled boards share the control key, which one is returned depends
     * on the map's order.
     */
    private DynamicObject getLargeBoard(String frame) {
        QFilter filter = new QFilter("control", "=", frame);
        filter.and(new QFilter("enable", "=", true));
        Map<Object, DynamicObject> boards = TmcDataServiceHelper.loadFromCache("tda_qingboard", "control,src,biztheme", filter.toArray());
        if (boards.size() > 0) {
            return boards.values().stream().findFirst().get();
        }
        return null;
    }

    /**
     * 查询过滤条件
     *
     * @param formView
     * @return
     */
    private Map<String, Object> queryFilter(IFormView formView) {
        Map<String, Object> gptParamMap = new HashMap<>();
        Map<String, Object> paramMap = TdaGptHelper.getParamMap();
        String orgView = ResManager.loadKDString("组织视图", "ORGVIEW", "tmc-tda-common");
        String org = ResManager.loadKDString("组织", "ORG", "tmc-tda-common");
        String currency = ResManager.loadKDString("币种", "CURRENCY", "tmc-tda-common");
        String queryDate = ResManager.loadKDString("查询日期", "QUERYDATE", "tmc-tda-common");
        String amountUnit = ResManager.loadKDString("货币单位", "AMOUNTUNIT", "tmc-tda-common");
        if (EmptyUtil.isNoEmpty(formView)) {
            gptParamMap.put(orgView, ((DynamicObject) formView.getModel().getValue("orgview")).getString("name"));
            gptParamMap.put(org, ((DynamicObject) formView.getModel().getValue("org")).getString("name"));
            gptParamMap.put(currency, ((DynamicObject) formView.getModel().getValue("currency")).getString("name"));
            gptParamMap.put(queryDate, formView.getModel().getValue("querydate"));
            gptParamMap.put(amountUnit, AmountUnitEnum.getName((String) formView.getModel().getValue("amountunit")));
        } else {
            gptParamMap.put(orgView, ((DynamicObject) paramMap.get("orgview")).getString("name"));
            gptParamMap.put(org, ((DynamicObject) paramMap.get("orgview")).getString("name"));
            gptParamMap.put(currency, ((DynamicObject) paramMap.get("currency")).getString("name"));
            gptParamMap.put(queryDate, paramMap.get("querydate"));
            gptParamMap.put(amountUnit, AmountUnitEnum.getName((String) paramMap.get("amountunit")));
        }
        return gptParamMap;
    }

    /**
     * 保存入参摘要数据
     *
     * @param formView
     * @param dataType
     * @param bizTheme
     * @param bizBroad
     * @param data
     */
    private void savePromptData(IFormView formView, String dataType, String bizTheme, String bizBroad, String data) {
        DynamicObject anlsData = TmcDataServiceHelper.newDynamicObject("tgptas_tdaanlsdata");
        anlsData.set("billno", DBServiceHelper.genGlobalLongId());
        anlsData.set("org", getOrg(formView));
        anlsData.set("datatype", dataType);
        anlsData.set("biztheme", bizTheme);
        anlsData.set("bizbroad", bizBroad);
        try {
            anlsData.set("anlsdata_tag", GzipUtils.compress(SerializationUtils.serializeToBase64(data), "UTF-8"));
        } catch (IOException e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        TmcDataServiceHelper.save(new DynamicObject[]{anlsData});
    }

    /**
     * Gives the form's org value when a view exists, and otherwise the orgview entry from the
     * shared parameter map.
     */
    private DynamicObject getOrg(IFormView formView) {
        if (EmptyUtil.isNoEmpty(formView)) {
            return (DynamicObject) formView.getModel().getValue("org");
        } else {
            return (DynamicObject) TdaGptHelper.getParamMap().get("orgview");
        }
    }
}
