package kd.tmc.tgptas.common.constant.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 决策分析GPT助手
 */
public class TdaGptHelper {
    /**
     * The page filter (orgview, currency, querydate, amountunit) for calls made without a view;
     * whoever holds the page's values puts them into this one shared map.
     */
    private static final Map<String, Object> PARAM_MAP = new HashMap<>();

    /**
     * 获取所有启用的看板
     */
    public static Collection<DynamicObject> getAllBizBroadSrc() {
        QFilter filter = new QFilter("enable", "=", true);
        return TmcDataServiceHelper.loadFromCache("tda_qingboard", "control,src,biztheme", filter.toArray()).values();
    }

    public static Map<String, Object> getParamMap() {
        return PARAM_MAP;
    }
}
