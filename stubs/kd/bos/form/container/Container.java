/* Stand-in for the platform's container control: holds child controls in order. */
package kd.bos.form.container;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items;

    public Container(String key, Control... items) {
        super(key);
        this.items = Arrays.asList(items);
    }

    public List<Control> getItems() {
        return items;
    }
}
