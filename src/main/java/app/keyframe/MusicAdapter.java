package app.keyframe;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import android.text.format.Formatter;

import layout.ae.ui.cutmp3.MusicInfo;

/**
 * The audio files found on the device, one row each: the title (or the file name when the file
 * has none) and, below it, the artist and the file size. A click on a row hands its file to the
 * listener.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder> {

    public interface OnMusicClickListener {
        void onClick(MusicInfo item);
    }

    public final Context context;
    private SortedList<MusicInfo> musicList;
    private OnMusicClickListener listener;

    public MusicAdapter(Context context, SortedList<MusicInfo> musicList) {
        this.context = context;
        this.musicList = musicList;
    }

    public void setMusicList(SortedList<MusicInfo> musicList) {
        this.musicList = musicList;
        notifyDataSetChanged();
    }

    public void setOnMusicClickListener(OnMusicClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return musicList == null ? 0 : musicList.size();
    }

    @NonNull
    @Override
    public MusicHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new MusicHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MusicHolder holder, int position) {
        final MusicInfo item = musicList.get(position);
        String title = !TextUtils.isEmpty(item.getTitle()) ? item.getTitle() : item.getFilename();
        holder.title.setText(title);
        String size = Formatter.formatShortFileSize(context, item.getFileSize());
        holder.subtitle.setText(TextUtils.isEmpty(item.getArtist()) ? size : item.getArtist() + "  " + size);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(item);
                }
            }
        });
    }

    public static class MusicHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView subtitle;

        public MusicHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}
