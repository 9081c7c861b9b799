/* Stand-in for the platform's form view: the page the host shows, a control tree and field values. */
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final Map<String, Object> values;
    private final Collection<Control> controls;

    public FormView(Map<String, Object> values, Control... controls) {
        this.values = values;
        this.controls = Arrays.asList(controls);
    }

    /** The control of that key anywhere in the tree, or null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) find(controls, key);
    }

    @Override
    public IDataModel getModel() {
        return values::get;
    }

    private static Control find(Collection<Control> items, String key) {
        for (Control control : items) {
            Control found = key.equals(control.getKey()) ? control
                    : control instanceof Container ? find(((Container) control).getItems(), key) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
