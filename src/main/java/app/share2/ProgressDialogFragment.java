/*
 * A frameless, translucent dialog fragment that shows a progress layout, with a static counter of
 * the instances currently shown. Both show overloads raise activeCount and dismiss lowers it. Each
 * change happens before the framework call, so the count moves even when that call throws; a
 * failed show(FragmentManager, String) is only logged.
 */
package app.share2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elrirel.R;

public class ProgressDialogFragment extends DialogFragment {
    public static int activeCount;
    public final String TAG = "MyProgressDialog";

    @Override
    public void dismiss() {
        try {
            activeCount--;
            super.dismiss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with a translucent theme removes the dialog frame, so only the layout
        // itself is drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_progress_dialog, container, false);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false means this listener consumes no touch event.
                return false;
            }
        });
        return view;
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, @Nullable String tag) {
        activeCount++;
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            activeCount++;
            super.show(manager, tag);
        } catch (Exception exception) {
            Log.e(TAG, "show: ", exception);
        }
    }
}
