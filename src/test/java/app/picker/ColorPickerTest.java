package app.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import analytics.AppSetting;
import com.airbnb.lottie.model.content.GradientColor;
import com.elrirel.R;
import com.sellelix.videoae.MainScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour picker that the editor's colour buttons open: a chosen colour reaches the caller and
 * leads the recent colours (five at most, no repeats), which are stored and offered first next time.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    static void idle() {
        MainScreen.idle(300);
    }

    @After
    public void endProcess() {
        MainScreen.closeAll();
    }

    /** Opens the picker at a colour and presses its select button; answers the presets it offered. */
    static int[] pick(FragmentActivity main, int color, List<Integer> chosen) {
        DialogHelper.showColorPicker(main, color, chosen::add);
        idle();
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("color-picker-dialog");
        int[] presets = picker.getArguments().getIntArray("presets");
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return presets;
    }

    @Test
    public void chosenColoursLeadTheRecentOnesWhichAreStored() {
        FragmentActivity main = MainScreen.open();
        List<Integer> chosen = new ArrayList<>();
        pick(main, 0xFF102030, chosen);
        for (int c = 1; c <= 6; c++) {
            pick(main, 0xFF000000 | c, chosen);
        }
        pick(main, 0xFF000003, chosen);
        assertEquals(8, chosen.size());
        assertEquals(0xFF000003, (int) chosen.get(7));

        // The store is closed as before the process ends; the recent colours are read back from it.
        AppSetting.getInstance().notifyCallbacks();
        @SuppressWarnings("unchecked")
        List<Integer> stored = (List<Integer>) AppSetting.getInstance().getObjectValue("k_lastselectedcolors");
        List<Integer> expected = List.of(0xFF000003, 0xFF000006, 0xFF000005, 0xFF000004, 0xFF000002);
        assertEquals(expected, stored);

        // The next picker offers them first.
        int[] next = pick(main, 0xFF000003, chosen);
        assertArrayEquals(new int[]{0xFF000003, 0xFF000006, 0xFF000005, 0xFF000004, 0xFF000002},
                Arrays.copyOf(next, 5));
    }

    @Test
    public void resetInTheGradientPickerGivesWhiteToBlack() {
        FragmentActivity main = MainScreen.open();
        List<GradientColor> applied = new ArrayList<>();
        Dialog dialog = DialogHelper.showGradientPickerDialog(main,
                new GradientColor(new float[]{0, 1}, new int[]{Color.RED, Color.BLUE}),
                new PointF(0, 0), new PointF(0, 1), (color, start, end) -> applied.add(color));
        idle();
        dialog.findViewById(R.id.reset_bt).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertArrayEquals(new int[]{Color.WHITE, Color.BLACK}, applied.get(0).getColors());
    }
}
