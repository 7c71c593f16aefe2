package app.publish;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import apiserver.ApiServer;

import com.airbnb.lottie.model.layer.CompositionModel;
import com.airbnb.lottie.model.layer.Layer;
import com.airbnb.lottie.model.layer.ImageLayer;
import com.airbnb.lottie.model.layer.TextLayer;
import com.cropper.CropImageView;
import com.cropper.CropperFragment;
import com.elrirel.R;
import com.google.gson.JsonObject;
import com.sellelix.videoae.MainScreen;
import com.sellelix.videoae.VideoAEMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import layout.ae.ui.EditorActivity;
import layout.ae.ui.EditorImageLayerTest;
import layout.ae.ui.EditorLayerMenuTest;
import layout.ae.ui.EditorTextPanelsTest;
import layout.aftereffects.ui.works.WorksTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Using a template whose picture and text may be replaced (a class of its own: it signs in). */
@RunWith(RobolectricTestRunner.class)
public class TemplateFillInTest {
    @After
    public void close() {
        MainScreen.closeAll();
    }

    /**
     * A template the app's publish made from a work with a picture and a text, both replaceable,
     * and let through review: from the Templates tab, its use page replaces the picture by one
     * from the album and the text by one typed; the work it opens holds both.
     */
    @Test
    public void aPublishedTemplatesPictureAndTextAreReplacedOnItsUsePage() throws Exception {
        ApiServer server = MainScreen.serve();
        File dcim = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dcim");
        MainScreen.installMedia(dcim);
        VideoAEMainActivity main = MainScreen.open();
        EditorActivity made = MainScreen.makeVideo(main);
        EditorImageLayerTest.addPicture(main, made);
        EditorTextPanelsTest.addText(main, made, "Hello");
        WorksTabTest.leave(made, AlertDialog.BUTTON_POSITIVE);
        MainScreen.signInAsMember(main, server);
        JsonObject published = PublishTemplateTest.publish(main, server, "Hello card", "2.00");
        // Let through review, made free (the server's reviewer: only a free template is unlocked).
        published.addProperty("price", 0);
        String resId = published.get("resId").getAsString();
        Files.write(new File(server.dir, "aetemplate/" + resId + ".json").toPath(), published.toString().getBytes(StandardCharsets.UTF_8));
        while (MainScreen.top(main) != null) {
            main.onBackPressed();
            MainScreen.settle();
        }
        // The album's picture is now a blue one, 30x40.
        File blue = new File(dcim, "blue.png");
        Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(blue)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainScreen.installMedia(dcim, blue);

        // Travel lists it; its page's "make" opens the use page with the picture as its one slot.
        TemplateDetailFragment page = TemplateDetailTest.page(main, resId, 3);
        page.binding.make.performClick();
        MainScreen.until(() -> MainScreen.top(main, TemplateFragment.class) != null);
        View use = MainScreen.top(main, TemplateFragment.class).getView();
        MainScreen.until(() -> use.findViewById(R.id.progressBar3).getVisibility() == View.GONE);
        assertEquals(1, ((RecyclerView) use.findViewById(R.id.imagelist)).getAdapter().getItemCount());

        // "Replace image": the album's picture, cropped to the slot.
        use.findViewById(R.id.replace).performClick();
        EditorImageLayerTest.pick(main);
        MainScreen.until(() -> MainScreen.top(main, CropperFragment.class) != null);
        // The crop frame on the 30x40 picture has the slot's shape: that of the 40x30 picture.
        RectF frame = ((CropImageView) ((ViewGroup) MainScreen.top(main, CropperFragment.class).getView()).getChildAt(0)).getWindowRect();
        assertEquals(40f / 30, frame.width() / frame.height(), 0.01f);
        EditorLayerMenuTest.clickText(MainScreen.top(main, CropperFragment.class).getView(), main.getString(android.R.string.ok));
        MainScreen.until(() -> use.findViewById(R.id.crop).getVisibility() == View.VISIBLE);
        // The texts tab: the template's text, typed over.
        use.findViewById(R.id.texts).performClick();
        EditText text = (EditText) ((ViewGroup) ((ViewGroup) use.findViewById(R.id.itemlist)).getChildAt(0)).getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        text.setText("Bye");

        // "Use": the filled template is saved as a work, which opens with the new picture and text.
        use.findViewById(R.id.next).performClick();
        MainScreen.until(() -> MainScreen.top(main, EditorActivity.class) != null && MainScreen.top(main, EditorActivity.class).isReady());
        CompositionModel work = MainScreen.editor(main).getComposition().getActiveComposite();
        assertEquals(30, work.<ImageLayer>zc(Layer.LayerType.Image).get(0).getAudioResource().getResource().getResource().getSource().getRender().getWidth());
        assertEquals("Bye", work.<TextLayer>zc(Layer.LayerType.Text).get(0).kc().text);
    }
}
