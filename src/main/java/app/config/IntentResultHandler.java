/*
 * Declares one callback that receives an activity result's request code, result code and Intent.
 */
package app.config;

import android.content.Intent;

public interface IntentResultHandler {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
