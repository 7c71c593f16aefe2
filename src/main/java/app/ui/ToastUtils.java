/*
 * Shows centered toasts from any thread by handing each Toast to ThreadPools.runOnUiThread. The
 * four overloads take a string or a resource id with a long or short duration. A null context
 * falls back to MakerHub.getCurrentActivity(), which is resolved when the Runnable runs, not when
 * the method is called.
 */
package app.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.config.MakerHub;
import app.util2.ThreadPools;

public class ToastUtils {
    public static void showLongToast(Context context,String content)
    {
        // The Runnable captures the context, so it is held until the UI thread runs it.
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // CENTER gravity with zero offsets places the toast in the middle of the screen.
                Toast t=Toast.makeText(context==null?MakerHub.getCurrentActivity():context,content,Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER,0,0);
                t.show();
            }
        });
    }

    public static void showLongToast(Context context, int resId)
    {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t=Toast.makeText(context==null?MakerHub.getCurrentActivity():context,resId,Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER,0,0);
                t.show();
            }
        });
    }

    public static void showShortToast(Context context,int resid)
    {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast t=Toast.makeText(context==null?MakerHub.getCurrentActivity():context,resid,Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER,0,0);
                t.show();
            }
        });
    }

    public static void showShortToast(Context context, String content)
    {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Behaves like the other overloads, with the null-context fallback written as two
                // branches.
                if(context==null) {
                    Toast t=Toast.makeText(MakerHub.getCurrentActivity(),content,Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER,0,0);
                    t.show();
                } else {
                    Toast t=Toast.makeText(context,content,Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER,0,0);
                    t.show();
                }
            }
        });
    }
}
