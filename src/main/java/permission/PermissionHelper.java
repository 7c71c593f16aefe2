package permission;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrirel.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * While the system asks for permissions, shows at the top of the screen what each requested
 * permission is used for; dismissed when the answer comes back.
 */
public class PermissionHelper {
    private View overlay;

    /**
     * Shows one title and description per kind of permission in permissions (storage, camera,
     * microphone, location, phone, other), replacing an overlay already shown.
     */
    public void show(Activity activity, String[] permissions) {
        dismiss();
        if (activity == null || activity.isFinishing() || permissions == null || permissions.length == 0) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        Set<Integer> kinds = new LinkedHashSet<>();
        for (String permission : permissions) {
            kinds.add(kindOf(permission));
        }
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        LinearLayout root = new LinearLayout(activity);
        root.setId(R.id.permission_purpose_overlay_root);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);
        root.setElevation(8 * density);
        for (int kind : kinds) {
            TextView title = new TextView(activity);
            title.setId(R.id.permission_purpose_title);
            title.setText(TITLES[kind]);
            title.setTextColor(Color.BLACK);
            title.setTextSize(16);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
            TextView desc = new TextView(activity);
            desc.setId(R.id.permission_purpose_desc);
            desc.setText(DESCRIPTIONS[kind]);
            desc.setTextColor(Color.DKGRAY);
            desc.setTextSize(14);
            desc.setPadding(0, (int) (4 * density), 0, (int) (8 * density));
            root.addView(desc);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        content.addView(root, params);
        overlay = root;
    }

    /**
     * Removes the overlay; does nothing when none is shown.
     */
    public void dismiss() {
        if (overlay != null) {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
            overlay = null;
        }
    }

    private static final int STORAGE = 0;
    private static final int CAMERA = 1;
    private static final int MICROPHONE = 2;
    private static final int LOCATION = 3;
    private static final int PHONE = 4;
    private static final int OTHER = 5;

    private static final int[] TITLES = {
            R.string.permission_purpose_storage_title,
            R.string.permission_purpose_camera_title,
            R.string.permission_purpose_microphone_title,
            R.string.permission_purpose_location_title,
            R.string.permission_purpose_phone_title,
            R.string.permission_purpose_other_title,
    };

    private static final int[] DESCRIPTIONS = {
            R.string.permission_purpose_storage_desc,
            R.string.permission_purpose_camera_desc,
            R.string.permission_purpose_microphone_desc,
            R.string.permission_purpose_location_desc,
            R.string.permission_purpose_phone_desc,
            R.string.permission_purpose_other_desc,
    };

    private static int kindOf(String permission) {
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case "android.permission.READ_MEDIA_IMAGES":
            case "android.permission.READ_MEDIA_VIDEO":
            case "android.permission.READ_MEDIA_AUDIO":
                return STORAGE;
            case Manifest.permission.CAMERA:
                return CAMERA;
            case Manifest.permission.RECORD_AUDIO:
                return MICROPHONE;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return LOCATION;
            case Manifest.permission.READ_PHONE_STATE:
                return PHONE;
            default:
                return OTHER;
        }
    }
}
