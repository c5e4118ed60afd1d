/* Stand-in for the platform's business exception: a refusal whose message the user sees. */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }
}
