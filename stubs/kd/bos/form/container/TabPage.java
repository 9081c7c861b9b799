/* Stand-in for the platform's tab page: a container inside a tab. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class TabPage extends Container {
    public TabPage(String key, Control... items) {
        super(key, items);
    }
}
