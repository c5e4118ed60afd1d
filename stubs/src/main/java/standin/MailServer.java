/* Stand-in for a company's mail server, for the SMTP connection test: GreenMail's SMTP server on localhost:3025,
 * where user mailer@example.com with password secret may log in and any other login is refused. */
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServer {
    public static final int PORT = 3025;
    private static GreenMail server;

    public static synchronized void start() {
        if (server == null) {
            server = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            server.start();
            server.setUser("mailer@example.com", "mailer@example.com", "secret");
        }
    }
}
