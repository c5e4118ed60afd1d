/* Stand-in for the platform's custom (front-end) control: the data handed to it; its events come back as customEvent
 * (runner: "event KEY NAME ARGS"). */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        changeState("data", com.alibaba.fastjson.JSON.toJSONString(data));
    }
}
