/* Stand-in for the platform's GPT form action plug-in interface: called with the open page's id. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageId, String action, Map<String, String> params);
}
