package kd.imc.bdm.formplugin;

import java.nio.file.Paths;

import standin.Session;
import standin.Trace;

/** Plays a user through the platform stand-in, as the runner does, over the tests' data, logged in to org SH. */
final class Play {
    /**
     * Every session loads data.json and logs in as u1 at SH before the given lines run; a later
     * "login" line replaces that user.
     */
    static Session start(String... lines) {
        Session session = new Session(Paths.get("src/test/resources"));
        session.run("data data.json");
        session.run("login u1 SH");
        for (String line : lines) {
            session.run(line);
        }
        return session;
    }

    /**
     * Matches a whole trace line exactly, not a substring.
     */
    static boolean saw(String line) {
        return Trace.lines().contains(line);
    }

    private Play() {
    }
}
