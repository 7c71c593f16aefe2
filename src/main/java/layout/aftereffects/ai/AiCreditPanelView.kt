/*
 * Builds a vertical panel that shows AI credit status. From top to bottom it stacks a usage row
 * with two stat values, a message row with an optional spinner, an actions column and a note
 * caption. Callers switch states with showUsage, showMessage, showPending and showPurchasing. Each
 * of these writes through the message setter, which hides the spinner, so any step that shows the
 * spinner must run after that write.
 */
package layout.aftereffects.ai

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.JsonObject
import com.elrirel.R

class AiCreditPanelView(context: Context) : LinearLayout(context) {
    /**
     * Shown until the first state call, because the message row starts visible.
     */
    private val messageText = AiEditorDialogs.createLabel(context, "正在查询 AI 额度…", secondary = true)
    /**
     * Starts hidden and only showPurchasing reveals it.
     */
    private val progressBar = ProgressBar(ContextThemeWrapper(context, R.style.AiEditorDialogTheme), null, android.R.attr.progressBarStyleSmall).apply {
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(0xFFED638D.toInt())
        visibility = GONE
    }
    private val messageRow = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(progressBar, LayoutParams(dp(20), dp(20)).apply { marginEnd = dp(8) })
        addView(messageText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }
    /**
     * Hidden until showUsage runs. It must be declared before giftText and paidText because
     * addStatRow adds children to it during construction, and Kotlin runs property initializers in
     * declaration order.
     */
    private val usageRow = LinearLayout(context).apply {
        background = AiEditorDialogs.createPanelBackground(context)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        visibility = GONE
    }
    /**
     * Both stat rows use weight 1 with zero width, so they split the usage row evenly, and the
     * gift value sits first because it is added first.
     */
    private val giftText = addStatRow("赠送指令（预估）", 18f)
    private val paidText = addStatRow("已购额度", 22f)
    /**
     * Public so callers can add their own views; addActionButton and addOptionCard append here in
     * call order.
     */
    val actions = AiEditorDialogs.createColumn(context)
    private val noteText = AiEditorDialogs.createCaption(context, "", 12f, true).apply { visibility = GONE }

    init {
        orientation = VERTICAL
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and the add order fixes the vertical
        // stacking.
        addView(usageRow, LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        addView(messageRow, LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        addView(actions, LayoutParams(-1, -2))
        addView(noteText, LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    // Setting a message hides the progress spinner; a blank message hides the whole row.
    var message: CharSequence
        get() = messageText.text
        set(value) {
            progressBar.visibility = GONE
            messageText.text = value
            messageRow.visibility = if (value.isNotBlank()) VISIBLE else GONE
        }

    fun addActionButton(label: String, onClick: () -> Unit): View =
        AiEditorDialogs.createButton(context, label).also { button ->
            button.setOnClickListener { onClick() }
            actions.addView(button, LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }

    /**
     * The card is returned so a caller can disable it, and the listener checks isEnabled before
     * running onClick.
     */
    fun addOptionCard(display: AiCreditPackagePresentation, onClick: () -> Unit): View {
        val card = AiEditorDialogs.createColumn(context).apply {
            background = AiEditorDialogs.createCardBackground(context, display.recommended)
            setPadding(dp(12), dp(12), dp(12), dp(12))
            isClickable = true
            isFocusable = true
            contentDescription = display.label
            // Taps are ignored while the card is disabled.
            setOnClickListener { if (isEnabled) onClick() }
        }
        card.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(AiEditorDialogs.createLabel(context, display.title, 14f).apply { setTypeface(typeface, Typeface.BOLD) }, LayoutParams(0, -2, 1f))
            if (display.recommended) {
                addView(AiEditorDialogs.createLabel(context, "推荐", 11f).apply {
                    setTextColor(0xFFFFB3CB.toInt())
                    setPadding(dp(8), 0, dp(8), 0)
                })
            }
            addView(AiEditorDialogs.createLabel(context, display.price, 18f).apply { setTypeface(typeface, Typeface.BOLD) })
        }, LayoutParams(-1, -2))
        card.addView(AiEditorDialogs.createLabel(context, display.estimate, 13f).apply { setPadding(0, dp(6), 0, 0) }, LayoutParams(-1, -2))
        // The saving caption is left out entirely when the text is blank, so such cards are
        // shorter.
        if (display.saving.isNotBlank()) {
            card.addView(AiEditorDialogs.createCaption(context, display.saving, 12f, true).apply { setPadding(0, dp(4), 0, 0) }, LayoutParams(-1, -2))
        }
        actions.addView(card, LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        return card
    }

    /**
     * Fills both stats, reveals the usage row, then sets the message, which also hides any spinner
     * left from a purchase.
     */
    fun showUsage(giftMicros: Long, paidMicros: Long, estimate: JsonObject?) {
        giftText.text = BillingFormatter.formatEstimate(giftMicros, estimate)
        paidText.text = "¥${MoneyFormatter.formatMicros(paidMicros)}"
        usageRow.visibility = VISIBLE
        message = "赠送优先使用；次数仅为估算，复杂指令用量更高。"
    }

    fun showNote() {
        noteText.text = "次数仅为估算，复杂指令用量更高，按实际额度扣除。"
        noteText.visibility = VISIBLE
    }

    /**
     * Hides the usage row, and a blank value also hides the message row, leaving only actions and
     * note visible.
     */
    fun showMessage(value: CharSequence) {
        usageRow.visibility = GONE
        message = value
    }

    /**
     * A zero or negative amount leaves the current message untouched.
     */
    fun showPending(pendingMicros: Long) {
        if (pendingMicros > 0) message = "其中 ¥${MoneyFormatter.formatMicros(pendingMicros)} 正在处理中，结算后更新。"
    }

    /**
     * The spinner is shown last because showMessage goes through the message setter, which would
     * otherwise hide it again.
     */
    fun showPurchasing() {
        showMessage("购买中…")
        noteText.visibility = GONE
        progressBar.visibility = VISIBLE
    }

    /**
     * Returns the bold value label, which starts as a dash, so callers can update the text later.
     */
    private fun addStatRow(label: String, valueSize: Float): TextView {
        val row = AiEditorDialogs.createColumn(context)
        row.addView(AiEditorDialogs.createCaption(context, label, 12f, true))
        val value = AiEditorDialogs.createLabel(context, "—", valueSize).apply { setTypeface(typeface, Typeface.BOLD) }
        row.addView(value, LayoutParams(-1, -2).apply { topMargin = dp(4) })
        usageRow.addView(row, LayoutParams(0, -2, 1f))
        return value
    }

    private fun dp(value: Int) = AiEditorDialogs.dp(context, value)
}
