package example.app;

import java.io.IOException;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prints the page that the app's beans make.
 */
public class PageServlet extends HttpServlet {

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    BeanManager beanManager = (BeanManager) getServletContext().getAttribute(BeanManager.class.getName());
    Bean<?> bean = beanManager.resolve(beanManager.getBeans(Page.class));
    Page page = (Page) beanManager.getReference(bean, Page.class, beanManager.createCreationalContext(bean));
    resp.setContentType("text/plain");
    resp.getWriter().print(page.render());
  }
}
