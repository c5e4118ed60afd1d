/* Stand-in for the platform's rich-text editor: the HTML it holds (runner: "set" on its key). */
package kd.bos.form.control;

public class RichTextEditor extends Control {
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        changeState("text", this.text.length() + " characters");
    }
}
