/* Part of the platform stand-in: the runner. It plays the user from a script, one command a line, and prints what the
 * user would see and what was saved. Commands: login USER ORG, data FILE, open FORM [PK] [k=v ...], child FORM [k=v ...],
 * list FORM, set FIELD VALUE, set ENTRY[ROW].FIELD VALUE, click KEY, item KEY, op KEY, select I,J, answer yes|no|ok|cancel,
 * close, show, dump ENTITY; lines starting with # are printed as they are. */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Runner {
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: run SCRIPT");
            System.exit(2);
        }
        Path script = Paths.get(args[0]).toAbsolutePath();
        Session session = new Session(script.getParent());
        Trace.setEcho(true);
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            session.run(line);
        }
        System.exit(0);
    }
}
