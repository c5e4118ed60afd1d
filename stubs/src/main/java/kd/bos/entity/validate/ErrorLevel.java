/* Stand-in for the platform's message levels. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning, FatalError
}
