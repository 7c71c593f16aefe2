package app.keyframe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elrirel.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import layout.ae.ui.view.OperateNameItemLayout;

/**
 * The name column of the keyframe editor, beside the KeyFrameAdapter rows: one row per animatable
 * property with its name, an edit button and a keyframe button that shows whether the property is
 * animated. A property panel's bindLayer marks the animated rows by their position in the names.
 */
public class KeyframeBuilder extends RecyclerView.Adapter<KeyframeBuilder.NameHolder> {

    /** onOperate type: the keyframe button; checked asks for the property to become animated. */
    public static final int OPERATE_KEYFRAME = 0;
    /** onOperate type: open the property's editor. */
    public static final int OPERATE_EDIT = 1;

    public interface OperateNameListener {
        void onOperate(int type, String kind, boolean checked);
    }

    public final Context context;
    public final List<String> names = new ArrayList<>();
    public final Set<Integer> animatedRows = new HashSet<>();
    public OperateNameListener listener;

    public KeyframeBuilder(Context context, List<String> names) {
        this.context = context;
        this.names.addAll(names);
    }

    public void setNames(List<String> names) {
        this.names.clear();
        this.names.addAll(names);
        animatedRows.clear();
        notifyDataSetChanged();
    }

    public void setListener(OperateNameListener listener) {
        this.listener = listener;
    }

    /** Clears every animated mark before a panel binds its properties again. */
    public void reset() {
        animatedRows.clear();
        notifyDataSetChanged();
    }

    public void markAnimated(int index) {
        if (animatedRows.add(index)) {
            notifyItemChanged(index);
        }
    }

    public void markNotAnimated(int index) {
        if (animatedRows.remove(index)) {
            notifyItemChanged(index);
        }
    }

    public boolean isAnimated(int index) {
        return animatedRows.contains(index);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @NonNull
    @Override
    public NameHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        OperateNameItemLayout row = new OperateNameItemLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new NameHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull NameHolder holder, int position) {
        final String name = names.get(position);
        final boolean animated = isAnimated(position);
        holder.row.textView.setText(name);
        holder.row.imageView.setImageResource(animated ? R.drawable.rhombus_selected : R.drawable.rhombus);
        holder.row.imageView.setSelected(animated);
        holder.row.imageView.setOnClickListener(v -> operate(OPERATE_KEYFRAME, name, !animated));
        View.OnClickListener edit = v -> operate(OPERATE_EDIT, name, animated);
        holder.row.editButton.setOnClickListener(edit);
        holder.row.textView.setOnClickListener(edit);
    }

    private void operate(int type, String name, boolean checked) {
        if (listener != null) {
            listener.onOperate(type, name, checked);
        }
    }

    public static class NameHolder extends RecyclerView.ViewHolder {
        public final OperateNameItemLayout row;

        public NameHolder(@NonNull OperateNameItemLayout row) {
            super(row);
            this.row = row;
        }
    }
}
