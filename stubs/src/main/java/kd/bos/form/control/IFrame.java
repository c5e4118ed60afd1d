/* Stand-in for the platform's embedded-page control. */
package kd.bos.form.control;

public class IFrame extends Control {
    public void setSrc(String src) {
        changeState("src", src);
    }
}
