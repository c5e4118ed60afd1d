/* Stand-in for the platform's upload listener of a button. */
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent e) {
    }

    default void afterUpload(UploadEvent e) {
    }
}
