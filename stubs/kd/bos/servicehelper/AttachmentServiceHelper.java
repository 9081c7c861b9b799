/* Stand-in for the platform's attachment helper: attachment maps (url, ...) kept in memory per record and panel. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

    /** Host side: attaches the files to the panel of that record, after those already there. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        PANELS.computeIfAbsent(panel(formId, pkId, attachKey), key -> new ArrayList<>()).addAll(attachments);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
                                                           boolean includeTemp) {
        return new ArrayList<>(PANELS.getOrDefault(panel(formId, pkId, attachKey), new ArrayList<>()));
    }

    private static String panel(String formId, Object pkId, String attachKey) {
        return formId + "/" + pkId + "/" + attachKey;
    }
}
