package com.elrirel;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cropper.CropImage;
import com.cropper.CropImageView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config.IntentResultHandler;
import app.config.KeyDownListener;
import app.config.MakerHub;

import layout.common.activity.ActivityWithPermission;
import layout.common.activity.ChooseImageFrom;
import layout.common.activity.ChooseImageRequester;

import analytics.AppSetting;

import fragments.FragmentCallbacks;

import app.util2.AppLogger;
import app.util2.ThreadPools;

import app.ui.BackHandlerFragment;
import app.ui.Refreshable;
import app.ui.WindowInsetsHelper;

/**
 * Base activity that routes key presses, activity results and image-picking callbacks through
 * replaceable handlers. It registers itself with MakerHub as the current activity on create and on
 * every resume, and then runs any queued resume tasks. Back presses go first to a key handler,
 * then to a back-handler fragment. If neither takes them, they either trigger the two-press exit
 * that kills the process or are passed to the top fragment. Activity results are offered to
 * registered listeners, newest first. The built-in image-source and crop request codes are handled
 * only when no listener claims a result.
 */
public abstract class MyBaseActivity extends ActivityWithPermission implements ChooseImageRequester, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {
    /**
     * Time of the first back press in the exit window; 0 means no press is pending.
     */
    public long lastBackPressTime = 0;

    public BackHandlerFragment backHandlerFragment;
    public KeyDownListener keyHandler;
    /**
     * Copy-on-write lists, so tasks and listeners can be added or removed while a list is being
     * read without a ConcurrentModificationException.
     */
    public List<Runnable> resumeTasks = new CopyOnWriteArrayList<>();
    public List<IntentResultHandler> resultListeners = new CopyOnWriteArrayList<>();

    @Override
    public void setImageSourceListener(ChooseImageFrom.ImageSourceListener l) {
        imageCallback = l;
    }

    public ChooseImageFrom.ImageSourceListener imageCallback;

    /**
     * Adds the listener only once and returns it, so the caller keeps the handle for removal. Must
     * be called on the main thread.
     */
    public IntentResultHandler addActivityResultListener(IntentResultHandler l) {
        ThreadPools.assertOnMainThread();
        if(!resultListeners.contains(l))
            resultListeners.add(l);

        return l;
    }

    public void initHelper() {
        WindowInsetsHelper.setupActivityEdgeToEdge(this);
    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(null);
        MakerHub.setCurrentActivity(this);
    }

    public void setNightMode(boolean isNight) {
    }

    public void runResumeTasks() {
        // The for-each walks a snapshot, so a task added while running waits for the next resume.
        // Tasks are not removed after running, so each one repeats on every resume.
        for (Runnable task: resumeTasks)
            task.run();
    }

    @Override
    public void onResume() {
        super.onResume();
        MakerHub.setCurrentActivity(this);
        runResumeTasks();
    }

    /**
     * Takes the last entry of the fragment manager's list as the top one, and returns null when no
     * fragments are attached.
     */
    public Fragment getTopFragment() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> list=manager.getFragments();
        if(list!=null&&list.size()>0){
            Fragment topFragment = list.get(list.size()-1);
            return topFragment;
        }

        return  null;
    }

    public final void onBitmapLoaded(Bitmap bitmap,Uri uri){

    }

    /**
     * If reading the bitmap throws, the error is printed and onBitmapLoaded still receives a null
     * bitmap with the URI. A null URI only shows a toast.
     */
    public final void loadBitmapFromUri(Uri resultUri) {
        if (resultUri != null) {
            Bitmap bitmap = null;
            try {
                bitmap =  MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            onBitmapLoaded(bitmap,resultUri);
        } else {
            Toast.makeText(this, "无法剪切选择图片", Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * True as soon as any attached fragment implements FragmentCallbacks; null entries in the list
     * are skipped.
     */
    public boolean hasSpecialFragment() {
        boolean hasSpecial = false;

        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> list = manager.getFragments();
        if (list != null) {
            for (Fragment f : list) {
                if (f == null)
                    continue;

                if (f instanceof FragmentCallbacks) {
                    hasSpecial = true;
                    break;
                }

            }
        }

        return hasSpecial;
    }

    public boolean canExit() {
        return true;
    }

    /**
     * Notifies MakerHub and the settings callbacks first, while the process is still alive, then
     * moves the task to the back and kills the process.
     */
    public void exitApp() {
        final Application app = MakerHub.getApplication();
        MakerHub.onTerminate(app);

        AppSetting.getInstance().notifyCallbacks();
        moveTaskToBack(true);

        int myPid = android.os.Process.myPid();
        android.os.Process.killProcess(myPid);
        System.exit(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The key handler sees every key first and consumes it by returning true.
        if (keyHandler != null && keyHandler.onKeyDown(keyCode, event))
            return true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backHandlerFragment != null && backHandlerFragment.handleBackPressed())
                return true;

            // With no FragmentCallbacks fragment, back needs two presses within 1500 ms. Presses
            // at 0 and 1200 ms exit, while a second press at 2000 ms only restarts the window and
            // shows the toast again. Back is consumed either way.
            if (!hasSpecialFragment()) {
                if (lastBackPressTime != 0 && System.currentTimeMillis() - lastBackPressTime <= 1500) {
                    exitApp();
                } else {
                    lastBackPressTime = System.currentTimeMillis();
                    Toast.makeText(this, R.string.twobackexit, Toast.LENGTH_SHORT).show();
                }
                return true;
            } else {
                // Any pending exit press is cleared. A BackHandlerFragment on top decides the
                // result itself; a Refreshable one is refreshed and the key then falls through to
                // the default handling.
                lastBackPressTime = 0;
                Fragment top = getTopFragment();
                if (top != null && (top instanceof BackHandlerFragment))
                    return ((BackHandlerFragment) top).handleBackPressed();
                else if (top != null && (top instanceof Refreshable))
                    ((Refreshable) top).refresh();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Logs an error instead of throwing when the listener was not registered.
     */
    public void removeActivityResultListener(IntentResultHandler l) {
        ThreadPools.assertOnMainThread();
        if(!resultListeners.remove(l)) {
            AppLogger.error("baseactivity", "failed to remove activie result listner");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.error("BaseActivity", "onActivityResult,%d", requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A listener returning true ends processing, so the request codes below are reached only
        // when no listener claims the result. Each refusal is logged.
        if (resultListeners != null) {
            //从新加入的开始回调，如果handle了就直接返回
            for (int index = resultListeners.size() - 1; index >= 0 ; --index) {
                IntentResultHandler l = resultListeners.get(index);
                if (l.onActivityResult(requestCode, resultCode, data))
                    return;
                else {
                    AppLogger.error("BaseActivity", "should return true on resultlistener:%s", l.getClass().toString());
                }
            }

                AppLogger.error("baseactivity", "no active result handle this request:%d", requestCode);
        }

        // Request 1 with result 7003 reads the imageUrl extra and hands it to the image-source
        // callback. The callback is cleared after any result for request 1, so it serves a single
        // request.
        if (requestCode == 1) {
            if (resultCode == 7003) {
                String s = data.getExtras().getString("imageUrl");
                if (imageCallback != null) {
                    if (!TextUtils.isEmpty(s)) {
                        if (imageCallback != null)
                            imageCallback.onImageFailed(s);
                    } else {
                        if (imageCallback != null)
                            imageCallback.onImageSelected("Url is empty");
                    }
                }
            }
            imageCallback = null;
        }
        else if (requestCode == 203) {
            // Request 203 carries a crop result: RESULT_OK loads the cropped image from its URI,
            // and 204 shows the crop error. Other results and null data are ignored.
            if (data != null) {
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();
                    loadBitmapFromUri(resultUri);
                } else if (resultCode == 204) {
                    Exception error = result.getError();
                    Toast.makeText(this, "Cropping failed: " + error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Drops the fragment state the support library saved under this key, so fragments are not
     * restored from it when the activity is re-created.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null)
            outState.remove("android:support:fragments");
    }


    /**
     * Swaps only if old is still the current handler, so a stale owner cannot overwrite a handler
     * installed after it.
     */
    public void replaceKeyHandler(KeyDownListener old, KeyDownListener newKeyDownListener) {
        if (keyHandler == old) {
            keyHandler = newKeyDownListener;
        }
    }

    /**
     * Returns the previous handler, so the caller can put it back later with another swap.
     */
    public BackHandlerFragment swapBackHandler(BackHandlerFragment newBackHandler) {
        BackHandlerFragment old = backHandlerFragment;
        backHandlerFragment = newBackHandler;
        return old;
    }


    /**
     * Returns the previous listener, so the caller can restore it when done.
     */
    public KeyDownListener setKeyHandler(KeyDownListener newKeyDownListener) {
        KeyDownListener old = keyHandler;
        keyHandler = newKeyDownListener;
        return old;
    }


    // The names that callers use for the calls above.

    public IntentResultHandler pushIntentResultHandler(IntentResultHandler l) {
        return addActivityResultListener(l);
    }

    public void restoreIntentResultHandler(IntentResultHandler l) {
        removeActivityResultListener(l);
    }

    public void setImageCallback(ChooseImageFrom.ImageSourceListener l) {
        setImageSourceListener(l);
    }

    /**
     * Runs r once the storage permission is granted, asking for it when it is not.
     */
    public void runWithPermission(Runnable r) {
        runWithStoragePermission(r);
    }

    /**
     * While disabled, the window takes no touches (a form is being sent, say).
     */
    public void setInteractionEnabled(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
