/*
 * Runs a complex-document extraction through the platform's OCR service and waits until the result
 * is ready. invokeAction first resolves and normalises the request in validateParams. It then
 * submits the file with callback details and keeps calling queryComplexDocExtractInfo until the
 * status is success or error, or until the timeout runs out. Both service replies go through the
 * same two-step JSON parse into OcrResult and are rejected on a non-zero error code.
 * handlerQueryComplexDocResult reduces each status reply to a flat string map, and the caller
 * returns that map.
 */
package kd.tmc.tgptas.mservice.gpt.billcr.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 文档解析
 */
public class DocExtractAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(DocExtractAction.class);
    private static final String ComplexDocExtractAction = "complexDocExtract";
    /**
     * Read timeout in seconds; the polling loop multiplies it by 1000 to compare with elapsed
     * milliseconds.
     */
    private static final int DEFAULT_READ_TIMEOUT = 600;
    /**
     * Pause in milliseconds between two status queries while the task is still running.
     */
    private static final int QUERY_TIME_MS = 3000;
    private static String CLOUDID = "tmc";
    private static String BIZAPPID = "tgptas";
    /**
     * Resource project passed to ResManager for the localised timeout and interruption messages.
     */
    private static String SYSTEMTYPE = "tmc-tgptas-mserice";

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> param) {
        logger.info("DocExtract action:{},param:{}", action, param);
        Map<String,String> result = new HashMap<>(15);
        // 复杂结构解析
        if (ComplexDocExtractAction.equalsIgnoreCase(action)) {
            // Throws before any service call if fileUrl is missing or is a numeric id without an
            // attachment URL, and turns a numeric fileUrl into that attachment URL.
            Map<String, Object> bizParams = validateParams(param);
            String timeout = param.get("timeout");
            // Any non-numeric or empty timeout falls back to 600 seconds. For example, "30" gives
            // a 30000 ms budget, which allows about ten queries spaced 3000 ms apart.
            int timeoutSeconds = DEFAULT_READ_TIMEOUT;
            if (!StringUtils.isEmpty(timeout)) {
                if (StringUtils.isNumeric(timeout)) {
                    timeoutSeconds = Integer.parseInt(timeout);
                } else {
                    timeoutSeconds = DEFAULT_READ_TIMEOUT;
                }
            } else {
                timeoutSeconds = DEFAULT_READ_TIMEOUT;
            }
            logger.info("OcrService param{}", JSONObject.toJSONString(bizParams));
            // The callback map tells the OCR service which cloud, app, service and method to
            // notify when the task ends; the loop below still polls regardless.
            Map<String, String> bizCallBackInfo = buildCallBackParam();
            // Only the resolved file URL and the two extraction flags are sent, after an empty
            // first argument. The other values built in validateParams are only logged.
            String resultStr = (String) DispatchServiceHelper.invokeBizService("ai", "cvp",
                    "OcrService", "complexDocExtract",
                    new Object[]{"", bizParams.get("fileUrl"),
                            bizParams.get("extractTable"),
                            bizParams.get("extractImageInDoc"),bizCallBackInfo});
            // Tries the platform deserialiser first and falls back to fastjson when that yields an
            // empty result. The same pattern is used for status replies.
            OcrResult ocrResult = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
            if(EmptyUtil.isEmpty(ocrResult)){
                ocrResult = JSON.parseObject(resultStr,OcrResult.class);
            }
            logger.info("OcrService return {}", JSONObject.toJSONString(ocrResult));
            int errCode = ocrResult.getErrorCode();
            if (0 != errCode) {
                throw new KDBizException(ocrResult.getDescription());
            }
            // On submission the data field holds the task id, which every later status query uses
            // as its key.
            String taskId = String.valueOf(ocrResult.getData());

            logger.info("query ocr result...");
            long start = System.currentTimeMillis();
            long end = System.currentTimeMillis();
            Boolean timeoutClose = Boolean.TRUE;
            Boolean isError = Boolean.FALSE;
            // The deadline is checked before each query. A status that is neither success nor
            // error, including a missing one, leads to a 3000 ms sleep and another query.
            while ((end - start) <= timeoutSeconds * 1000) {
                end = System.currentTimeMillis();
                result = queryComplexDocExtractInfo(taskId);
                String status = result.get("status");
                logger.info("query status:{}", status);
                if ("success".equalsIgnoreCase(status)) {
                    timeoutClose = Boolean.FALSE;
                    break;
                } else if ("error".equalsIgnoreCase(status)) {
                    timeoutClose = Boolean.FALSE;
                    isError = Boolean.TRUE;
                    logger.info("query exists:{}", status);
                    break;
                } else {
                    try {
                        Thread.sleep(QUERY_TIME_MS);
                    } catch (InterruptedException e) {
                        logger.error("failed to extract: {}", e.getMessage());
                        throw new KDBizException(
                                ResManager.loadKDString("文件解析中断异常。",
                                        "DocExtractAction_1", SYSTEMTYPE, new Object[0]));
                    }
                }
            }
            // Still true only when the loop ended because time ran out. An error status is not
            // thrown; it is logged with its progress, and the map is returned to the caller.
            if (timeoutClose) {
                throw new KDBizException(
                        ResManager.loadKDString("文件解析超时，请检查后重试。",
                                "DocExtractAction_2", SYSTEMTYPE, new Object[0]));
            }
            if (isError && result != null) {
                String progress = result.get("progress");
                logger.info("解析失败, progress:{}", progress);
            }
            logger.info("查询解析结果共耗时:{}s", (System.currentTimeMillis() - start) / 1000L);
            logger.info("查询解析结果:{}", result);
            return result;
        }
        return null;
    }

    /**
     * Fixed callback target built fresh on every call; the cloud and app ids come from the static
     * fields above.
     */
    private Map<String, String> buildCallBackParam(){
       Map<String,String> bizCallBackInfo = new HashMap<>(15);
       bizCallBackInfo.put("bizCloudId",CLOUDID);
       bizCallBackInfo.put("bizAppId",BIZAPPID);
       bizCallBackInfo.put("bizCallBackService","ComplexDocExtractCallBackService");
       bizCallBackInfo.put("bizCallBackMethod","callback");
       return bizCallBackInfo;
    }

    /**
     * Only values starting with "http" are parsed. Anything else, including null, is returned
     * unchanged. For a query such as "a=1&path=/f/x.pdf" the result is "/f/x.pdf". A URL without a
     * query or without a path key yields an empty string. Any parsing exception is logged and the
     * original URL is returned.
     */
    public String getFilePath(String fileUrl) {
        if (fileUrl != null && fileUrl.startsWith("http")) {
            try {
                URI uri = new URI(fileUrl);
                String path ="";
                if(EmptyUtil.isEmpty(uri.getScheme())){
                    return path;
                }
                // getQuery returns the decoded query text, so the extracted path is already
                // decoded.
                String queryStr = uri.getQuery();
                if(EmptyUtil.isEmpty(queryStr)){
                    return path;
                }
                String[] pairs =  queryStr.split("&");
                for(String p :pairs){
                    int idx = p.indexOf("=");
                    if (idx < 0) {
                        continue;
                    }
                    String key = p.substring(0,idx);
                    if("path".equals(key)){
                        path = p.substring(idx+1);
                        return path;
                    }
                }
                return path;
            } catch (Exception e) {
                logger.error("getFilePath error:",e);
                return fileUrl;
            }
        }
        return fileUrl;
    }

    /**
     * Builds the service arguments with defaults: extractTable and extractImageInDoc default to
     * true, docWithSiteAndPage to false, and tableOutType to markdown. Boolean.parseBoolean treats
     * any text other than "true" (any case) as false.
     */
    private Map<String, Object> validateParams(Map<String, String> param) {
        Map<String, Object> bizParams = new HashMap<>(15);
        String fileUrl = param.get("fileUrl");
        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException("fileUrl param is required");
        }
        // A numeric fileUrl is read as a gai_file id. No such record, or no attachment, is an error.
        if (StringUtils.isNumeric(fileUrl)) {
            fileUrl = queryFileUrl(Long.parseLong(fileUrl));
            if (StringUtils.isEmpty(fileUrl)) {
                throw new KDBizException("no attachment found for fileUrl " + param.get("fileUrl"));
            }
        }

        fileUrl = getFilePath(fileUrl);
        bizParams.put("fileUrl", fileUrl);
        String extractTable = param.get("extractTable");
        bizParams.put("extractTable", EmptyUtil.isEmpty(extractTable) ? true :
                Boolean.parseBoolean(extractTable));
        String extractImageInDoc = param.get("extractImageInDoc");
        bizParams.put("extractImageInDoc", EmptyUtil.isEmpty(extractImageInDoc) ? true :
                Boolean.parseBoolean(extractImageInDoc));
        String docWithSiteAndPage = param.get("docWithSiteAndPage");
        bizParams.put("docWithSiteAndPage", EmptyUtil.isEmpty(docWithSiteAndPage) ? false :
                Boolean.parseBoolean(docWithSiteAndPage));
        String tableOutType = param.get("tableOutType");
        bizParams.put("tableOutType", EmptyUtil.isEmpty(tableOutType) ? "markdown" : tableOutType);
        bizParams.put("bizTaskId","");
        return bizParams;
    }

    /**
     * One status round trip. A non-zero error code from the status service ends the whole wait
     * with a business exception carrying the service's description.
     */
    private Map<String,String> queryComplexDocExtractInfo(String taskId) {
        Map<String, String> result = new HashMap<>(15);
        logger.info("解析结果查询,taskId{}",taskId);
        String resultStr = (String) DispatchServiceHelper.invokeBizService(
                "ai", "cvp", "OcrService",
                "queryComplexDocExtractInfo", new Object[]{taskId});
        logger.info("解析结果查询结果{}",resultStr);
        OcrResult ocrResult = SerializationUtils.fromJsonString(resultStr, OcrResult.class);
        if(EmptyUtil.isEmpty(ocrResult)){
            ocrResult = JSON.parseObject(resultStr,OcrResult.class);
        }
        int errCode = ocrResult.getErrorCode();
        if (0 != errCode) {
            throw new KDBizException(ocrResult.getDescription());
        }
        // The data object is re-serialised to JSON so its fields can be read by name in
        // handlerQueryComplexDocResult.
        String data = JSONObject.toJSONString(ocrResult.getData());
        result.putAll(handlerQueryComplexDocResult(data));
        return result;
    }

    /**
     * Keeps only progress, status, taskId, endDataTimestamps and docContent as strings. A missing
     * endDataTimestamps becomes "0" through getLongValue, and empty input gives an empty map.
     */
    private Map<String, String> handlerQueryComplexDocResult(String data) {
        Map<String, String> result = new HashMap<>(15);
        if (!StringUtils.isEmpty(data)) {
            JSONObject ocrRes = JSONObject.parseObject(data);
            result.put("progress", ocrRes.getString("progress"));
            result.put("status", ocrRes.getString("status"));
            result.put("taskId", ocrRes.getString("taskId"));
            result.put("endDataTimestamps", String.valueOf(ocrRes.getLongValue("endDataTimestamps")));
            result.put("docContent", ocrRes.getString("docContent"));
        }
        return result;
    }

    /**
     * Returns null when the gai_file record is missing. Otherwise it returns the URL of the first
     * attachment in the attachmentpanelap panel, or null if that panel is empty.
     */
    public String queryFileUrl(Long gfileId) {
        QFilter qFilter = new QFilter("id", "=", gfileId);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,number,filesize,filetype,purpose";
        DynamicObject gfile = QueryServiceHelper.queryOne("gai_file",
                selectFields, qFilters);
        if (gfile == null) {
            return null;
        }
        List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("gai_file",
                gfileId, "attachmentpanelap", false);
        if (list.size() > 0) {
            return (String)list.get(0).get("url");
        }
        return null;
    }

    /**
     * Bean shape shared by the submit and status replies. An errorCode of 0 means success,
     * description becomes the exception message, and data holds the task id or the status object.
     * The no-arg constructor and setters let both JSON libraries populate it.
     */
    static class OcrResult {
        private String requestId;
        private int errorCode;
        private String description;
        private Object data;

        public OcrResult() {
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }
}
