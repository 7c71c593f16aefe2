package com.cropper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen opened by {@link CropImage.Builder#start}: the image in a {@link CropImageView}
 * with cancel, turn, mirror and done buttons. A frame-source crop reports the crop window to its
 * {@link CropImage.CropListener} (cancel reports a reset); an image-file crop writes the cropped
 * image to a file and hands it to its listener, then closes.
 */
public class CropperFragment extends Fragment {
    private static final String TAG = "CropperFragment";

    CropImage.Builder options;
    private CropImageView cropView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);
        root.setClickable(true);
        cropView = new CropImageView(inflater.getContext());
        root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button cancel = new Button(inflater.getContext());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> cancel());
        bar.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (options != null && options.rotateEnabled) {
            ImageButton rotate = new ImageButton(inflater.getContext());
            rotate.setImageResource(android.R.drawable.ic_menu_rotate);
            rotate.setOnClickListener(v -> cropView.rotateImage());
            bar.addView(rotate);
        }
        if (options != null && options.flipEnabled) {
            Button flip = new Button(inflater.getContext());
            flip.setText("\u21c6");
            flip.setOnClickListener(v -> cropView.flipImageHorizontally());
            bar.addView(flip);
        }
        Button done = new Button(inflater.getContext());
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> done());
        bar.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (options == null) {
            // recreated by the system without the crop it was opened for
            close();
            return;
        }
        Bitmap bitmap;
        try {
            bitmap = loadImage();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't load the image to crop", e);
            deliverError(e);
            return;
        }
        cropView.setGuidelines(options.guidelines);
        cropView.setAspectRatio(options.aspectRatioX, options.aspectRatioY, options.fixAspectRatio);
        cropView.setAutoZoomEnabled(options.autoZoomEnabled);
        cropView.setMultiTouchEnabled(options.multiTouchEnabled);
        cropView.setImageBitmap(bitmap, options.initialCropRect);
    }

    private Bitmap loadImage() throws IOException {
        if (options.drawable != null) {
            int width = options.drawable.getWidth();
            int height = options.drawable.getHeight();
            if (width <= 0 || height <= 0) throw new IOException("empty image: " + width + "x" + height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, options.drawable.o());
            options.drawable.j(bitmap, 0);
            return bitmap;
        }
        try (InputStream in = requireContext().getContentResolver().openInputStream(options.uri)) {
            if (in == null) throw new IOException("can't open " + options.uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) throw new IOException("not an image: " + options.uri);
            return bitmap;
        }
    }

    private void cancel() {
        if (options != null && options.cropListener != null) {
            options.cropListener.onCropReset();
        } else {
            close();
        }
    }

    private void done() {
        if (options == null) {
            close();
            return;
        }
        FragmentActivity activity = requireActivity();
        float[] points = cropView.getCropPoints();
        if (options.cropListener != null) {
            RectF box = cropView.getWindowRect();
            options.cropListener.onCropDone(activity, points, cropView.getRotatedDegrees(), options.fixAspectRatio,
                    options.aspectRatioX, options.aspectRatioY, cropView.isFlippedHorizontally(), false,
                    Math.round(box.height()), Math.round(box.width()));
            return;
        }
        CropImage.ActivityResult result;
        try {
            File file = writeCropped(cropView.getCroppedImage());
            result = new CropImage.ActivityResult(Uri.fromFile(file), null, points, cropView.getRotatedDegrees());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't write the cropped image", e);
            result = new CropImage.ActivityResult(null, e, points, cropView.getRotatedDegrees());
        }
        if (options.resultListener != null) options.resultListener.onCropResult(result);
        close();
    }

    private File writeCropped(Bitmap cropped) throws IOException {
        String ext = options.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png"
                : options.outputCompressFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File file = File.createTempFile("cropped", ext, requireContext().getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(options.outputCompressFormat, 90, out)) {
                throw new IOException("can't encode the cropped image");
            }
        }
        return file;
    }

    private void deliverError(Exception error) {
        if (options.cropListener != null) {
            options.cropListener.onCropReset();
            return;
        }
        if (options.resultListener != null) {
            options.resultListener.onCropResult(new CropImage.ActivityResult(null, error, null, 0));
        }
        close();
    }

    private void close() {
        if (isAdded()) getParentFragmentManager().popBackStack();
    }
}
