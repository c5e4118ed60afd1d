/* Stand-in for the platform's text editor; a click on it reaches the plug-ins that listen. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
