/* Stand-in for the platform's field editor: caption and required flag shown to the user. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    /** The field this editor shows. */
    public IDataEntityProperty getProperty() {
        return ((standin.FormViewImpl) view).fieldProp(key);
    }

    public void setCaption(LocaleString caption) {
        changeState("caption", caption.getLocaleValue());
    }

    public void setMustInput(boolean mustInput) {
        changeState("mustinput", mustInput);
    }
}
