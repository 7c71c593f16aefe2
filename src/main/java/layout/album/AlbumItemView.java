/*
 * Shows one phone album as a list item: its name, a media count and one thumbnail, filtered by
 * mediaType. setPhoneAlbum moves changeListener from the old album to the new one and calls
 * refresh, which inflates the layout once and then fills the views. Attaching and detaching
 * re-register the listener and cancel pending thumbnail draws through cancelToken. Album change
 * callbacks reach updateCount, which posts its work to the UI thread.
 */
package layout.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrirel.R;
import com.elrirel.data.album.IAlbumMedia;
import com.elrirel.data.album.PhoneAlbum;

import java.util.List;

import app.util2.CancelToken;
import app.util2.ThreadPools;

public class AlbumItemView extends RelativeLayout {
    public PhoneAlbum phoneAlbum;
    public ImageView thumbImage;
    public TextView nameText;
    // "All", "Pic" or "Video"
    public String mediaType = "All";
    public TextView countText;

    @Override
    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Keeps the count current when the album's picture or video totals change; it is registered
     * and removed in setPhoneAlbum, and while the view is detached it is not registered.
     */
    public PhoneAlbum.IMyHasPicOrVideoChange changeListener = new PhoneAlbum.IMyHasPicOrVideoChange() {
        @Override
        public void onChange(PhoneAlbum album) {
            updateCount();
        }
    };

    /**
     * Set in the two attach callbacks: true while the view is off its window, false once it is
     * attached again.
     */
    public boolean detached = false;
    /**
     * Passed to each drawThumb call; detach cancels it and swaps in a fresh one, so draws started
     * after reattaching are not already cancelled.
     */
    public CancelToken cancelToken = new CancelToken();
    /**
     * Guards against inflating album_item twice, since refresh runs from every constructor and
     * every setPhoneAlbum.
     */
    public boolean inflated = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        if (phoneAlbum != null) {
            // Detach removed the listener, so it is added back here for the album the view still
            // holds.
            phoneAlbum.addiMyHasPicOrVideoChange(changeListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        if (phoneAlbum != null) {
            phoneAlbum.getOrVideoChangeListenerWrapper().remove(changeListener);
        }
        // Cancels the thumbnail draws started with the old token; the new token keeps later
        // refresh calls usable.
        cancelToken.cancel();
        cancelToken = new CancelToken();
    }

    /**
     * Does nothing while phoneAlbum is null, as it is during the constructors, so the layout is
     * first inflated by a setPhoneAlbum call with a non-null album.
     */
    public final void refresh() {
        if (phoneAlbum != null) {
            if (inflated == false) {
                inflate(getContext(), R.layout.album_item, this);
                thumbImage = (ImageView) findViewById(R.id.id_item_image);
                nameText = findViewById(R.id.name);
                countText = findViewById(R.id.count);
                inflated = true;
            }
            nameText.setText(phoneAlbum.getName());
            int count;
            List<IAlbumMedia> photos = phoneAlbum.getAlbumPhotos();
            // With 10 items of which 3 are videos, "Pic" shows 10 - 3 = 7; "Video" subtracts
            // picNumber in the same way.
            if (mediaType.equals("Pic")) {
                count = photos.size() - phoneAlbum.videoNumber;
            } else if (mediaType.equals("Video")) {
                count = photos.size() - phoneAlbum.picNumber;
            } else {
                count = photos.size();
            }
            countText.setText("" + count);
            // Hidden on every refresh so a reused view does not keep the badge from an album it
            // showed earlier.
            TextView lv = findViewById(R.id.textView187);
            lv.setVisibility(View.GONE);
            IAlbumMedia picVideo = null;
            // Picks the first still item for "Pic", the first video for "Video", or the first item
            // of any kind otherwise; no match leaves picVideo null.
            if (mediaType.equals("Pic")) {
                for (IAlbumMedia ia: photos) {
                    if (!ia.isVideo()) {
                        picVideo = ia;
                        break;
                    }
                }
            } else if (mediaType.equals("Video")) {
                for (IAlbumMedia ia: photos) {
                    if (ia.isVideo()) {
                        picVideo = ia;
                        break;
                    }
                }
            } else {
                if (photos.size() > 0) {
                    picVideo = photos.get(0);
                }
            }
            if (picVideo != null) {
                if (picVideo.isVideo()) {
                    picVideo.drawThumb(thumbImage, cancelToken);
                } else {
                    // The badge appears only for a still GIF or WebP that is too big for anything
                    // but a static preview.
                    if (picVideo.onlyShowStaticPreviewBecauseTooBig()) {
                        if (picVideo.isGifOrWebp()) {
                            lv.setVisibility(VISIBLE);
                        }
                    }
                    picVideo.drawThumb(thumbImage, cancelToken);
                }
            } else {
                // Clears the image so a reused view does not keep another album's thumbnail.
                thumbImage.setImageDrawable(null);
            }
        }
    }

    public AlbumItemView(Context context) {
        super(context);
        refresh();
    }

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public AlbumItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refresh();
    }

    /**
     * Counts from getAllPhotoCount rather than the list size used by refresh. The text is set on
     * the UI thread whatever thread the change arrives on, and nothing happens before the first
     * inflation while countText is null.
     */
    public void updateCount() {
        ThreadPools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countText != null) {
                    int photoCount;
                    if (mediaType.equals("Pic")) {
                        photoCount = phoneAlbum.getAllPhotoCount() - phoneAlbum.videoNumber;
                    } else if (mediaType.equals("Video")) {
                        photoCount = phoneAlbum.getAllPhotoCount() - phoneAlbum.picNumber;
                    } else {
                        photoCount = phoneAlbum.getAllPhotoCount();
                    }
                    countText.setText("" + photoCount);
                }
            }
        });
    }

    /**
     * The old album loses the listener first, so it cannot update this view after the switch. A
     * null album only unregisters; refresh then returns early and the views keep their old
     * content.
     */
    public void setPhoneAlbum(PhoneAlbum album, String type) {
        if (this.phoneAlbum != null) {
            this.phoneAlbum.getOrVideoChangeListenerWrapper().remove(this.changeListener);
        }
        this.phoneAlbum = album;
        this.mediaType = type;
        if (this.phoneAlbum != null) {
            this.phoneAlbum.addiMyHasPicOrVideoChange(this.changeListener);
        }
        refresh();
    }
}
