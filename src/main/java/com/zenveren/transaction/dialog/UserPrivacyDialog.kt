/*
 * Builds a modal dialog whose subtitle holds two clickable titles that each open a web page in
 * PureWebBrowser, plus two buttons. The constructor does all the setup: it inflates the layout,
 * looks up the views, builds the linked text and wires the buttons. Callers then set the two
 * optional actions and call show(). Either button runs its action and then closes the dialog. Back
 * presses and outside touches cannot cancel it, so the buttons are the only way to close it.
 */
package com.zenveren.transaction.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.zenveren.transaction.R
import com.zenveren.transaction.activity.PureWebBrowser
import com.zenveren.transaction.utils.clickWithTrigger

@Suppress("KotlinConstantConditions")
class UserPrivacyDialog(private val context: Context)  {

    /**
     * This is the single dialog instance for the object's whole life. show() and dismiss() both
     * work on it.
     */
    private var mDialog: Dialog = Dialog(context, R.style.WidgetCustomDialog)
    private val dialogContainer: ConstraintLayout
    private val tvSubTitle: TextView
    private val leftButton: TextView
    private val rightButton: TextView
    /**
     * The actions are read when a click happens, so they can be set any time after construction.
     * If an action is null, its button only closes the dialog.
     */
    var leftButtonAction: (() -> Unit)? = null
    var rightButtonAction: (() -> Unit)? = null

    init {
        mDialog.setCancelable(false)
        mDialog.setCanceledOnTouchOutside(false)
        // setContentView must run before the findViewById calls below. Otherwise the lookups find
        // nothing and the non-null vals cannot be assigned.
        mDialog.setContentView(R.layout.dialog_user_privacy)
        dialogContainer = mDialog.findViewById(R.id.dialogContainer)
        tvSubTitle = mDialog.findViewById(R.id.tvSubTitle)
        // This is overwritten further down by LinkMovementMethod, which also scrolls.
        tvSubTitle.movementMethod = ScrollingMovementMethod.getInstance()
        leftButton = mDialog.findViewById(R.id.leftButton)
        rightButton = mDialog.findViewById(R.id.rightButton)

        val stringBuilder = SpannableStringBuilder()

        // 创建可点击的文本
        val clickableText1 = SpannableString("《儿童个人信息保护指引》")
        // 设置点击事件
        val clickableSpan1: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Uses the clicked view's context, so the page opens from the same window as the
                // dialog.
                PureWebBrowser.startWebView(widget.context,"https://agreement.example/service.html")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // 去除下划线
                ds.isUnderlineText = false
            }
        }
        // The span runs from 0 to length, so every character of the title, brackets included,
        // reacts to a tap.
        clickableText1.setSpan(clickableSpan1, 0, clickableText1.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // 创建可点击的文本
        val clickableText2 = SpannableString("《用户隐私政策》")
        // 设置点击事件
        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                PureWebBrowser.startWebView(widget.context,"https://agreement.example/privacy.html")
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // 去除下划线
                ds.isUnderlineText = false
            }
        }
        clickableText2.setSpan(clickableSpan2, 0, clickableText2.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // Appending SpannableStrings keeps their spans. The result is plain prefix, first link,
        // plain connector, second link.
        stringBuilder.append("阅读并同意").append(clickableText1).append("和").append(clickableText2)
        tvSubTitle.text = stringBuilder
        // 让文本可以点击
        tvSubTitle.movementMethod = LinkMovementMethod.getInstance()

        // 设置文本的颜色
        tvSubTitle.setLinkTextColor(ContextCompat.getColor(context, R.color.colorBlue))

        // The action runs before dismiss(), so the callback still sees the dialog showing.
        leftButton.clickWithTrigger {
            leftButtonAction?.invoke()
            dismiss()
        }
        rightButton.clickWithTrigger {
            rightButtonAction?.invoke()
            dismiss()
        }
    }

    fun show() {
        try{
            if (!mDialog.isShowing) {
                // Showing needs a live Activity. With an application or service context, or a
                // finishing or destroyed Activity, the call does nothing. Any exception from
                // show() is swallowed, so a failed show is silent.
                if (context is Activity && !context.isFinishing && !context.isDestroyed) {
                    mDialog.show()
                }
            }
        }catch (_:Exception){

        }
    }

    /**
     * The isShowing guard makes repeated button presses harmless.
     */
    private fun dismiss() {
        if (mDialog.isShowing) {
            mDialog.dismiss()
        }
    }
}
