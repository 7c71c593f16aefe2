package anim;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Cross-fades the main screen's tab pages when the selected tab changes: a page is fully opaque
 * when it is the current one and fades out as it moves a page width away.
 */
public class TabPageTransformer implements ViewPager2.PageTransformer {
    @Override
    public void transformPage(@NonNull View page, float position) {
        float distance = Math.abs(position);
        page.setAlpha(distance >= 1f ? 0f : 1f - distance);
    }
}
