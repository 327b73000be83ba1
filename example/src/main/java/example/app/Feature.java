package example.app;

/**
 * The page lists every bean of this type that the app deploys.
 */
public interface Feature {

  String describe();
}
