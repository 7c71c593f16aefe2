/*
 * Lets an owner report whether it contains a given BaseState.
 */
package layout.ae.persist;

public interface IStateParent {
    public boolean containState(BaseState state);
}
