/* Part of the platform stand-in: what a user would see and what was saved, line by line; the runner prints it, tests read it. */
package standin;

import java.util.ArrayList;
import java.util.List;

public class Trace {
    private static final List<String> LINES = new ArrayList<>();
    private static boolean echo;

    public static synchronized void say(String line) {
        LINES.add(line);
        if (echo) {
            System.out.println(line);
        }
    }

    public static List<String> lines() {
        return LINES;
    }

    public static void clear() {
        LINES.clear();
    }

    public static void setEcho(boolean on) {
        echo = on;
    }
}
