/*
 * Drives one settings row that shows the user's phone binding status and opens phone management on
 * click. refresh hides the row when phone login is disallowed; otherwise it shows a loading text
 * and starts PhoneAuthApi.fetchPhoneStatus, cancelling any earlier fetch. Each fetch captures a
 * serial number, the user id and the API revision. onStatusChanged drops any result whose snapshot
 * no longer matches, so only the latest request for the same user updates the row. The owner must
 * call dispose to stop pending work and unregister the settings observer.
 */
package phoneauth

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import analytics.AppSetting
import analytics.NotificationCenter
import com.elrirel.R
import com.elrirel.mode.EmojiDataLayer
import layout.user.phone.PhoneAuthError
import layout.user.phone.PhoneStatus

/** 登录状态行管理 */
class LoginStatusRow(
    private val fragment: Fragment,
    private val row: View,
    private val value: TextView,
    private val container: Int
) {
    /**
     * Captured before any error color is applied, so later calls can restore the original colors.
     */
    private val defaultTextColors: ColorStateList?

    private var disposed: Boolean = false
    private var pendingTask: Cancellable? = null
    private var requestSerial: Long = 0
    /**
     * True only after a fetch returned a status without an error; it decides whether a click opens
     * management or retries.
     */
    private var statusValid: Boolean = false

    /**
     * A change to the phone login setting reruns refresh, which also shows or hides the row.
     */
    private val settingListener = NotificationCenter.NamedObserver {
        _, _ -> refresh()
    }

    init {
        defaultTextColors = value.textColors
        NotificationCenter.observe("PhoneLoginSettingChanged", settingListener)
        row.visibility = if (AppSetting.getInstance().isPhoneLoginAllowed)
            View.VISIBLE else View.GONE
        row.setOnClickListener { onRowClicked(it) }
    }

    fun dispose() {
        disposed = true
        // Bumping the serial makes any in-flight callback fail the serial check in
        // onStatusChanged.
        requestSerial++
        pendingTask?.cancel()
        pendingTask = null
        NotificationCenter.removeObserver(settingListener)
    }

    fun refresh() {
        if (disposed) return
        val oldTask = pendingTask
        oldTask?.cancel()
        requestSerial++
        val currentSerial = requestSerial
        // Cleared while loading, so a click during the fetch retries instead of opening
        // management.
        statusValid = false
        row.visibility = if (AppSetting.getInstance().isPhoneLoginAllowed)
            View.VISIBLE else View.GONE
        if (row.visibility == View.GONE) {
            value.text = ""
            pendingTask = null
            return
        }
        val uid = EmojiDataLayer.getInstance().userInfo?.userId
        val revision = PhoneAuthApi.currentRevision()
        value.setTextColor(defaultTextColors)
        value.setText(R.string.phone_loading)
        pendingTask = PhoneAuthApi.fetchPhoneStatus { status, error ->
            onStatusChanged(currentSerial, uid, revision, status, error)
        }
    }

    private fun retry() {
        refresh()
    }

    private fun onRowClicked(row: View) {
        if (AppSetting.getInstance().isPhoneLoginAllowed && statusValid) {
            PhoneAuthFragment
                .showForManage(container, fragment.getParentFragmentManager()) {
                    retry()
                }
            return
        }
        retry()
    }

    private fun onStatusChanged(serial: Long, uid: String?, revision: Long,
                                 status: PhoneStatus?, error: PhoneAuthError?) {
        // Checked before the staleness tests; refresh then hides the row, and it returns at once
        // if the row is disposed.
        if (!AppSetting.getInstance().isPhoneLoginAllowed) {
            refresh()
            return
        }
        // A null fragment view means the view was destroyed, so the row's widgets must not be
        // touched.
        if (disposed || serial != requestSerial || fragment.getView() == null) return
        val currentUid = EmojiDataLayer.getInstance().userInfo?.userId
        // A result fetched for another user or an older API revision is dropped.
        if (uid != currentUid || revision != PhoneAuthApi.currentRevision()) return
        statusValid = status != null && error == null
        if (statusValid) {
            value.setTextColor(defaultTextColors)
        } else {
            value.setTextColor(
                ContextCompat.getColor(value.getContext(), R.color.phone_error)
            )
        }
        val text: String
        if (status == null || !statusValid) {
            text = fragment.getString(R.string.phone_status_retry)
        } else if (!status.bound) {
            text = fragment.getString(R.string.phone_bind)
        } else {
            val sb = StringBuilder()
            // A bound number shows as the masked phone, plus " · " and the unbind label when
            // unbinding is allowed; a null masked phone gives an empty prefix.
            sb.append(status.maskedPhone ?: "")
            if (status.canUnbind) {
                sb.append(" \u00B7 ").append(fragment.getString(R.string.phone_unbind))
            }
            text = sb.toString()
        }
        value.setText(text)
    }
}
