/*
 * Marker interface with no members, for presenters in this package.
 */
package layout.ae.ui.cutmp3;

public interface IBasePresenter {
}
