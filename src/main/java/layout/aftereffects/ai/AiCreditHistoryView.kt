/*
 * Shows billing history entries from a JSON array as a vertical list, skipping any entry
 * BillingFormatter cannot describe. Describable entries are collected first, so the empty-state
 * label appears only when none remain. Each entry becomes a padded column holding its description,
 * an optional split caption and a formatted timestamp.
 */
package layout.aftereffects.ai

import layout.aftereffects.ai.AiBillingChecks.readString
import android.content.Context
import android.widget.LinearLayout
import com.google.gson.JsonArray

internal class AiCreditHistoryView(
    context: Context,
    items: JsonArray
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        val entries = buildList {
            for (entryValue in items) {
                // asJsonObject throws when an element is not a JSON object.
                val entry = entryValue.asJsonObject
                val description = BillingFormatter.describeEntry(entry) ?: continue
                add(entry to description)
            }
        }
        if (entries.isEmpty()) {
            addView(AiEditorDialogs.createLabel(context, "暂无消费或购买记录", secondary = true))
        }
        for ((entry, description) in entries) {
            addView(AiEditorDialogs.createColumn(context).apply {
                setPadding(0, AiEditorDialogs.dp(context, 8), 0, AiEditorDialogs.dp(context, 12))
                addView(AiEditorDialogs.createLabel(context, description))
                BillingFormatter.describeMixedSplit(entry)?.let {
                    addView(AiEditorDialogs.createCaption(context, it, 12f, true))
                }
                // readString reads atUtc from each entry that is shown.
                addView(AiEditorDialogs.createCaption(context, BillingFormatter.formatTimestamp(readString(entry, "atUtc")), 12f, true))
            }, LayoutParams(-1, -2))
        }
    }
}
