/* Stand-in for the platform's tab: its tab pages and the key of the selected one. */
package kd.bos.form.container;

public class Tab extends Container {
    private final String currentTab;

    public Tab(String key, String currentTab, TabPage... pages) {
        super(key, pages);
        this.currentTab = currentTab;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
