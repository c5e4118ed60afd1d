/* Stand-in for the platform's import log: a line per imported or refused row. */
package kd.bos.entity.plugin;

import standin.Trace;

public class ImportLogger {
    public void log(int rowIndex, String message) {
        Trace.say("import row " + rowIndex + ": " + message);
    }
}
