/*
 * The one thing a view must give its presenter: a Context.
 */
package layout.ae.ui.cutmp3;

import android.content.Context;

public interface IBaseView {

    Context getContext();

}
