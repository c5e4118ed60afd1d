/* Stand-in for the platform's control: a key on a page; its shown state lives in the view (standin.FormViewImpl). */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import standin.FormViewImpl;

public class Control {
    protected String key;
    protected IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The plug-in hears clicks of this control. */
    public void addClickListener(Object listener) {
        if (listener instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            ((FormViewImpl) view).addListener((kd.bos.form.plugin.AbstractFormPlugin) listener, key);
        }
    }

    /** Records a change of what the user sees of this control. */
    protected void changeState(String what, Object value) {
        ((FormViewImpl) view).changeState(key, what, value);
    }
}
