/*
 * State whose constructor takes an explicit int id, widened to long for BaseState.
 */
package layout.ae.persist;

public class UndoManageState extends BaseState {
    public UndoManageState(int id) {
        super(id);
    }
}
