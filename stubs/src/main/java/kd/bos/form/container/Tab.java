/* Stand-in for the platform's tab container: which tab page is shown. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
    public void activeTab(String tabKey) {
        changeState("active", tabKey);
    }
}
