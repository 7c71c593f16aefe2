package com.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import pl.droidsonroids.gif.FrameSource;

/**
 * Entry to the cropper: a builder opens a {@link CropperFragment} over an image (a frame source or
 * an image file) in a container of the activity; the result comes back to a listener.
 */
public final class CropImage {
    /** Intent extra holding an {@link ActivityResult}. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /** Told the outcome of cropping a frame source. */
    public interface CropListener {
        /** The crop was reset: the whole image is to be used. */
        void onCropReset();

        /**
         * The crop window was confirmed: its corners in image pixels, the rotation, the aspect
         * ratio settings, the flips, and the size of the crop box in the view.
         */
        void onCropDone(FragmentActivity activity, float[] cropPoints, int rotateDegree, boolean fixAspectRatio,
                        int aspectRatioX, int aspectRatioY, boolean flipHorizontally, boolean flipVertically,
                        int boxHeight, int boxWidth);
    }

    /** Told the cropped image file of an image-file crop. */
    public interface d_2 {
        void onCropResult(ActivityResult result);
    }

    /** Crops a frame source; the outcome goes to the listener. */
    public static Builder builder(FrameSource drawable, CropListener listener) {
        return new Builder(drawable, null, listener, null);
    }

    /** Crops an image file; the cropped file goes to the listener. */
    public static Builder builder(Uri uri, d_2 listener) {
        return new Builder(null, uri, null, listener);
    }

    /** The result an activity got back in an intent, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data == null ? null : (ActivityResult) data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT);
    }

    public static final class Builder {
        final FrameSource drawable;
        final Uri uri;
        final CropListener cropListener;
        final d_2 resultListener;
        CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        int aspectRatioX = 1;
        int aspectRatioY = 1;
        boolean fixAspectRatio;
        boolean rotateEnabled = true;
        boolean flipEnabled = true;
        boolean autoZoomEnabled = true;
        boolean multiTouchEnabled;
        Rect initialCropRect;
        Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;

        private Builder(FrameSource drawable, Uri uri, CropListener cropListener, d_2 resultListener) {
            this.drawable = drawable;
            this.uri = uri;
            this.cropListener = cropListener;
            this.resultListener = resultListener;
        }

        public Builder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public Builder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            if (aspectRatioX <= 0 || aspectRatioY <= 0) {
                throw new IllegalArgumentException("aspect ratio must be positive: " + aspectRatioX + ":" + aspectRatioY);
            }
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        public Builder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public Builder setRotateEnabled(boolean enabled) {
            this.rotateEnabled = enabled;
            return this;
        }

        public Builder setFlipEnabled(boolean enabled) {
            this.flipEnabled = enabled;
            return this;
        }

        public Builder setAutoZoomEnabled(boolean enabled) {
            this.autoZoomEnabled = enabled;
            return this;
        }

        public Builder setMultiTouchEnabled(boolean enabled) {
            this.multiTouchEnabled = enabled;
            return this;
        }

        /** The crop window to start with, in image pixels. */
        public Builder setInitialCropRect(Rect rect) {
            this.initialCropRect = rect;
            return this;
        }

        public Builder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.outputCompressFormat = format;
            return this;
        }

        /** Opens the cropper in the container, on the back stack. */
        public CropperFragment start(FragmentActivity activity, int containerId) {
            CropperFragment fragment = new CropperFragment();
            fragment.options = this;
            String tag = "cropper" + System.currentTimeMillis();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(containerId, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
            return fragment;
        }
    }

    /** The outcome of an image-file crop. */
    public static final class ActivityResult extends CropImageView.CropResult implements Parcelable {
        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                Uri uri = in.readParcelable(Uri.class.getClassLoader());
                Exception error = (Exception) in.readSerializable();
                float[] points = in.createFloatArray();
                return new ActivityResult(uri, error, points, in.readInt());
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };

        public ActivityResult(Uri uri, Exception error, float[] cropPoints, int rotation) {
            super(uri, error, cropPoints, rotation);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(getUri(), flags);
            dest.writeSerializable(getError());
            dest.writeFloatArray(getCropPoints());
            dest.writeInt(getRotation());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
