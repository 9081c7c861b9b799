package kd.tmc.tgptas.common.constant.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * 决策分析提示词
 */
public class TdaPromptHelper {

    /**
     * The prompt that asks the model for an ECharts option titled title, made from data, as JSON only.
     */
    public static String promptEchartData(String data, String title) {
        return ResManager.loadKDString("请根据以下数据生成一个 ECharts 图表的 option 配置，图表标题为“%1$s”。"
                        + "只返回 option 的 JSON，不要包含任何解释或其他文字。\n数据：%2$s",
                "TdaPromptHelper_0", "tmc-tgptas-common", title, data);
    }
}
