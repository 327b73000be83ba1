package example.app;

import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;

/**
 * Marks the result of a @Logged call; it runs only while WEB-INF/beans.xml enables it.
 */
@Logged
@Interceptor
public class LoggedInterceptor {

  @AroundInvoke
  public Object log(InvocationContext context) throws Exception {
    return "logged(" + context.proceed() + ")";
  }
}
