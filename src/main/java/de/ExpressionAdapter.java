package de;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Ready-made phrases laid out in rows of a fixed number of columns; tapping one hands the
 * phrase and its index to the item click listener.
 */
public class ExpressionAdapter extends RecyclerView.Adapter<ExpressionAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(String value, int position);
    }

    private final Context context;
    private final List<String> expressions;
    private int columns = 1;
    private int textColor = 0xFF000000;
    private float textSizeSp = 14;
    private int horizontalSpacingDp;
    private int verticalSpacingDp;
    private int paddingDp;
    private ItemClickListener itemClickListener;

    public ExpressionAdapter(Context context, List<String> expressions) {
        this.context = context;
        this.expressions = expressions == null ? new ArrayList<>() : expressions;
    }

    public void setTextColor(int color) {
        textColor = color;
        notifyDataSetChanged();
    }

    public void setTextSize(float sp) {
        textSizeSp = sp;
        notifyDataSetChanged();
    }

    /**
     * Phrases per row (at least 1).
     */
    public void setColumns(int columns) {
        this.columns = Math.max(1, columns);
        notifyDataSetChanged();
    }

    /**
     * Space in dp between phrases of a row, between rows, and around each phrase's text.
     */
    public void setSpacing(int horizontalDp, int verticalDp, int paddingDp) {
        this.horizontalSpacingDp = horizontalDp;
        this.verticalSpacingDp = verticalDp;
        this.paddingDp = paddingDp;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return (expressions.size() + columns - 1) / columns;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RowHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int rowIndex) {
        LinearLayout row = holder.row;
        row.removeAllViews();
        row.setPadding(0, dp(verticalSpacingDp) / 2, 0, dp(verticalSpacingDp) / 2);
        for (int column = 0; column < columns; column++) {
            final int index = rowIndex * columns + column;
            TextView cell = new TextView(row.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(dp(horizontalSpacingDp) / 2, 0, dp(horizontalSpacingDp) / 2, 0);
            cell.setLayoutParams(params);
            if (index < expressions.size()) {
                final String value = expressions.get(index);
                cell.setText(value);
                cell.setTextColor(textColor);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
                cell.setGravity(Gravity.CENTER);
                cell.setSingleLine(true);
                cell.setPadding(dp(paddingDp), dp(paddingDp), dp(paddingDp), dp(paddingDp));
                cell.setOnClickListener(v -> {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(value, index);
                    }
                });
            }
            row.addView(cell);
        }
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;

        RowHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }
}
