/*
 * Stand-in for the platform's OCR service (ai/cvp/OcrService): no OCR, tables or images. A task
 * reads the file at the submitted path as UTF-8 text on a background thread, after the delay in
 * milliseconds that the system property ocr.stub.delayMs gives (none by default). Replies are JSON
 * strings {requestId, errorCode, description, data}; the callback map is accepted and not called.
 */
package kd.ai.cvp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OcrService {
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();

    public String complexDocExtract(String bizTaskId, String path, Boolean extractTable, Boolean extractImageInDoc,
                                    Map<String, String> callBackInfo) {
        if (path == null || path.isEmpty()) {
            return reply(1, "path is required", null);
        }
        String taskId = UUID.randomUUID().toString();
        tasks.put(taskId, status(taskId, "running", 0));
        long delayMs = Long.getLong("ocr.stub.delayMs", 0L);
        Thread worker = new Thread(() -> {
            JSONObject done;
            try {
                Thread.sleep(delayMs);
                String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                done = status(taskId, "success", 100);
                done.put("docContent", text);
            } catch (Exception e) {
                done = status(taskId, "error", 0);
            }
            done.put("endDataTimestamps", System.currentTimeMillis());
            tasks.put(taskId, done);
        });
        worker.setDaemon(true);
        worker.start();
        return reply(0, "", taskId);
    }

    public String queryComplexDocExtractInfo(String taskId) {
        JSONObject task = tasks.get(taskId);
        return task == null ? reply(2, "no task " + taskId, null) : reply(0, "", task);
    }

    private static JSONObject status(String taskId, String status, int progress) {
        JSONObject task = new JSONObject();
        task.put("taskId", taskId);
        task.put("status", status);
        task.put("progress", progress);
        return task;
    }

    private static String reply(int errorCode, String description, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("requestId", UUID.randomUUID().toString());
        reply.put("errorCode", errorCode);
        reply.put("description", description);
        reply.put("data", data);
        return JSON.toJSONString(reply);
    }
}
