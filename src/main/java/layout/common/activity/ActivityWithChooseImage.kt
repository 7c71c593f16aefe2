/*
 * Open subclass of MyBaseActivity that adds no members of its own.
 */
package layout.common.activity

import com.elrirel.MyBaseActivity

open class ActivityWithChooseImage : MyBaseActivity() {

}
