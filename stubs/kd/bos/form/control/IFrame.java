/* Stand-in for the platform's iframe control. */
package kd.bos.form.control;

public class IFrame extends Control {
    public IFrame(String key) {
        super(key);
    }
}
