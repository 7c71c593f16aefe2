/*
 * Shows a text input as a fragment pushed onto the back stack, pre-filled with given text, and
 * opens the soft keyboard after a short delay. show builds the fragment through newInstance, which
 * stores the listener, activity and initial text on it and keeps a weak static reference to the
 * newest one. onCreateView binds the views, then wires the buttons. OK hands the entered string to
 * the BitmapCallback, and both buttons hide the keyboard and pop the back stack to close the
 * fragment.
 */
package app.ui;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elrirel.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.async.BitmapCallback;
import fragments.FragmentCallbacks;

public class InputTextFragment extends  Fragment implements FragmentCallbacks
{
    public static WeakReference<InputTextFragment> instanceRef = null;
    public BitmapCallback listener;
    public ImageButton cancelButton;
    public ImageButton okButton;
    public EditText inputField;
    public FragmentActivity activity;
    public String initialText="";

    public static InputTextFragment newInstance(FragmentActivity activity,BitmapCallback listener, String initialText) {
        if (instanceRef != null) {
            InputTextFragment fragment = instanceRef.get();
            if(fragment != null){
            }
        }
        // Each call makes a new fragment and replaces the static weak reference; an earlier
        // fragment is never reused.
        InputTextFragment fragment = new InputTextFragment();
        instanceRef = new WeakReference<InputTextFragment>(fragment);
        // These fields are set only here and are not saved, so after the fragment is rebuilt they
        // are null until the activity is taken again from the host in onCreate.
        fragment.listener = listener;
        fragment.activity = activity;
        fragment.initialText = initialText;
        return fragment;
    }

    public static void show(FragmentActivity activity, int containerViewId, String initTxt,BitmapCallback listener) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            InputTextFragment frag = InputTextFragment.newInstance(activity, listener, initTxt);
            // The time-based tag makes each transaction and back stack entry distinct, so
            // popBackStack removes the newest one.
            String tag = "InputTextFragment" + System.currentTimeMillis();
            // The first pair animates the add on commit; the android.R pair plays when the entry
            // is popped.
            fm.beginTransaction().setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right)
                    .add(containerViewId, frag, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    public void setupListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel does nothing while activity is null, since closing needs its fragment
                // manager.
                if(activity != null) {
                    try {
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                    } catch (Exception e) {

                    }

                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets the text before the keyboard hides and the fragment pops; a
                // null listener is skipped.
                if (listener != null) {
                    // The text arrives as a String, empty when nothing was typed.
                    listener.doAction(inputField.getText().toString());
                }
                try {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
                } catch (Exception e) {

                }
                if(activity != null) {
                    activity.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
    public void bindViews(View view){
        cancelButton = (ImageButton) view.findViewById(R.id.btn_cancel);
        okButton = (ImageButton) view.findViewById(R.id.btn_ok);
        inputField = (EditText)view.findViewById(R.id.input);
        inputField.requestFocus();
        inputField.setText(initialText);
        // The cursor is placed after the pre-filled text, at 5 for "hello"; initialText must be
        // non-null or length() throws.
        inputField.setSelection(initialText.length());

        // The one-shot Timer opens the keyboard 300 ms later on the timer's own thread; cancelling
        // in finally ends that thread after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Failures, including a null activity, are caught and only logged, so the
                    // keyboard may simply stay closed.
                    InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(inputField, InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                            InputMethodManager.HIDE_IMPLICIT_ONLY);
                    Log.d("snap0000000", String.valueOf(imm.isActive()));
                } catch (Exception e) {
                    Log.d("snap0000000", e.toString());
                } finally {
                    timer.cancel();
                }
            }
        }, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity given to newInstance takes precedence over the host returned by getActivity.
        if (activity == null) {
            activity = getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.input_text_fragment,container,false);
        // bindViews must run first because setupListeners attaches to the button and field
        // references that bindViews assigns.
        bindViews(view);
        setupListeners();
        return view;
    }
}
