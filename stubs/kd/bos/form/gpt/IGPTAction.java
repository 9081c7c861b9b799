/* Stand-in for the platform's GPT action plug-in interface: the platform calls invokeAction. */
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
