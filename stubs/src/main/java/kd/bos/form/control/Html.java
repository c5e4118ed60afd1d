/* Stand-in for the platform's HTML control (the platform spells its setter setConent). */
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String html) {
        changeState("html", html.length() + " characters");
        ((standin.FormViewImpl) view).changeState(key, "content", html, false);
    }
}
