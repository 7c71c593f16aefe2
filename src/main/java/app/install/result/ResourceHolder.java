package app.install.result;

/**
 * Base of a server answer read from JSON: whether the request succeeded and, when it did not, the
 * error code the server gave.
 */
public class ResourceHolder {

    public boolean succeeded;
    public String errorCode;
}
