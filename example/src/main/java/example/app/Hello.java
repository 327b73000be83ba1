/*
 * A Feature bean bound to the Logged interceptor; describe returns hello.
 */
package example.app;

@Logged
public class Hello implements Feature {

  public String describe() {
    return "hello";
  }
}
