/*
 * An empty class whose only role is to implement the Marker interface.
 */
package app.stub;

public class StubImpl implements Marker {
}
