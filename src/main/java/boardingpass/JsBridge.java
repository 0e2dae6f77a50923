package boardingpass;

/**
 * An object added to a page as a JavaScript interface under its own name.
 */
public interface JsBridge {
    String getName();
}
