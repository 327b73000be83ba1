/*
 * Servlet that answers GET with the injected Page's rendering as plain text.
 */
package example.app;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the page that the app's beans make.
 */
public class PageServlet extends HttpServlet {

  @Inject
  Page page;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // The content type is set before getWriter, so the writer is created under it.
    resp.setContentType("text/plain");
    resp.getWriter().print(page.render());
  }
}
