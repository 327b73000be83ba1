import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves the exploded example web app (first argument, default example/webapp) with embedded
 * Jetty on localhost, at the port of the system property example.port (default 8080).
 */
public class Launcher {

  public static void main(String[] args) throws Exception {
    String webapp = args.length > 0 ? args[0] : "example/webapp";
    int port = Integer.getInteger("example.port", 8080);
    Server server = new Server(new InetSocketAddress("localhost", port));
    server.setHandler(new WebAppContext(webapp, "/"));
    server.start();
    System.out.println("Serving " + webapp + " at http://localhost:" + port + "/");
    server.join();
  }
}
