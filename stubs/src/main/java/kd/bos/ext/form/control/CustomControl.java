/* Stand-in for the platform's custom (front-end) control: the data handed to it; its events come back as customEvent
 * (runner: "event KEY NAME ARGS"). */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object image;

    /** The control keeps the image it shows (qrCode); asked to download (eventKey download) it answers with it. */
    public void setData(Object data) {
        changeState("data", com.alibaba.fastjson.JSON.toJSONString(data));
        if (data instanceof java.util.Map && ((java.util.Map<?, ?>) data).containsKey("qrCode")) {
            image = ((java.util.Map<?, ?>) data).get("qrCode");
        } else if (data instanceof java.util.Map && "download".equals(((java.util.Map<?, ?>) data).get("eventKey")) && image != null) {
            ((standin.FormViewImpl) view).customEvent(key, "download", String.valueOf(image));
        }
    }
}
