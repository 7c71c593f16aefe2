/*
 * Lets activities run work that needs storage access. The task is queued through MakerHub, the
 * runtime permission is requested when it is missing, and the queue is flushed or cleared from the
 * EasyPermissions callbacks. A PermissionHelper overlay is shown while the system request is open
 * and dismissed when the result arrives or the activity is destroyed.
 */
package layout.common.activity;

import android.Manifest;
import android.util.Log;

import permission.PermissionHelper;

import compat.PermissionCompat;

import com.elrirel.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.MakerHub;

import app.callback.ActionCallback;

import layout.common.languageSetting.BaseLanguageActivity;

import analytics.AppSetting;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivityWithPermission extends BaseLanguageActivity implements EasyPermissions.PermissionCallbacks {

    public Map<Integer, List<ActionCallback<Boolean>>> permissionCallbacks = new HashMap<>();
    public final PermissionHelper permissionHelper = new PermissionHelper();

    /**
     * Only results carrying this code flush or clear the storage queue.
     */
    public final int storageRequestCode = 1000;

    public void deferUntilGranted(Runnable r) {
        MakerHub.deferUntilStorageGranted(r);
    }

    public void flushPendingTasks() {
        MakerHub.flushStoragePending();
    }

    /**
     * Queues r in every branch. When the permission is already held, or when neither the store
     * check nor the privacy setting allows asking, the queue is flushed at once; otherwise it
     * waits for the request result.
     */
    public void runWithStoragePermission( Runnable r) {
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            deferUntilGranted(r);
            flushPendingTasks();
        } else {
            if (AppSetting.isGooglePlay() || AppSetting.getInstance().isPrivacyConfigOk()) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                deferUntilGranted(r);
                recordPermissions(permissions);
                PermissionCompat.requestPermissions(this, permissions, storageRequestCode);
            }else{
                deferUntilGranted(r);
                flushPendingTasks();
            }
        }
    }
    public void recordPermissions(String[] permissions) {
        permissionHelper.show(this, permissions);
    }

    @Override
    public void onDestroy() {
        permissionHelper.dismiss();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied below.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.dismiss();
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("MyBaseActivity", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        if (requestCode == storageRequestCode) {
            // Queued tasks are dropped on denial, so they do not run for this request; a permanent
            // denial also offers a dialog that leads to the app settings.
            MakerHub.clearPendingStorageTasks();
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this).setRationale(R.string.gottosettingopenpermission).setTitle(R.string.storagepermission).build().show();
            }

        }
    }

    @Override

    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == storageRequestCode) {
            flushPendingTasks();
        }
    }
}
