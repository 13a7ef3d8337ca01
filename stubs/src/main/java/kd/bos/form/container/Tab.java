// Stand-in for the host's Tab: a tab container; the runner's "tab" command selects a tab.
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) { listen(TabSelectListener.class, listener); }

    public String getCurrentTab() { return currentTab; }

    public void setCurrentTab(String tabKey) { this.currentTab = tabKey; }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        log("activeTab " + key + ": " + tabKey);
    }
}
