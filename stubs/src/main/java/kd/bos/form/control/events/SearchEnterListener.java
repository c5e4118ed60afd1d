/* Stand-in for the platform listener SearchEnterListener. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
