/*
 * Extension helpers for Android views and handlers. They cover posting that swallows scheduling
 * exceptions, a lambda-based TextWatcher, rendering a view to a bitmap, single-side padding
 * setters, click throttling, a press-scale animation and soft keyboard control. Click throttling
 * keeps its last-click time and delay as view tags. So clickWithTrigger and
 * respondClickWithTrigger on one view share a single throttle state, and every check records its
 * own time.
 */
package com.zenveren.transaction.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.hjq.toast.ToastUtils
import com.zenveren.transaction.MyLog
import com.zenveren.transaction.R

/**
 * 仅作为短时间延迟处理，在 destroy 的时候， 不会移除这个事件。需要主动调用 removeCallbacks 来 向 destroy 时候一样处理
 */
fun View.postDelay(delay: Long, action: () -> Unit) {
    try {
        // Only failures while scheduling are caught here; an exception thrown by action later runs
        // on the looper thread outside this try.
        postDelayed({ action() }, delay)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Handler.postDelay(delay: Long, action: () -> Unit) {
    try {
        postDelayed({ action() }, delay)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun View.safePost(action: () -> Unit) {
    try {
        this.post { action() }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Handler.safePost(action: () -> Unit) {
    try {
        this.post { action() }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Each call registers a new TextWatcher that is never removed, so calling it twice on one EditText
 * makes both watchers fire.
 */
fun EditText.addTextWatcher(watcher: TextChangeListener.() -> Unit) {

    val listener = TextChangeListener()

    // The caller's block runs once, before registration, to choose which callbacks the watcher
    // will forward to.
    watcher(listener)

    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            listener.actionAfterTextChanged?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            listener.actionBeforeTextChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            listener.actionOnTextChanged?.invoke(s, start, before, count)
        }
    })
}


fun getTextWithoutSpace(s: String?): String? {
    // Only the plain space character is removed; tabs and other whitespace stay.
    return s?.replace(" ", "")
}

fun View?.toBitmap(needAlpha: Boolean = false): Bitmap? {
    // A view that has not been laid out has zero size, and createBitmap would reject that, so null
    // is returned.
    if (this == null || this.width == 0 || this.height == 0) return null
    val bitmap =
        Bitmap.createBitmap(
            this.width,
            this.height,
            if (needAlpha) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        )
    val canvas = Canvas(bitmap)
    // RGB_565 has no alpha channel, so a white fill first makes transparent areas of the view come
    // out white.
    if (!needAlpha) {
        canvas.drawColor(Color.WHITE)
    }
    this.draw(canvas)
    return bitmap
}


fun View.setPaddingTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

/**
 * Adds to the current value, e.g. paddingTop 8 with top 4 gives 12.
 */
fun View.setPaddingTopBy(top: Int) = setPadding(paddingLeft, paddingTop + top, paddingRight, paddingBottom)

fun View.setPaddingLeft(left: Int) = setPadding(left, paddingTop, paddingRight, paddingBottom)

fun View.setPaddingRight(right: Int) = setPadding(paddingLeft, paddingTop, right, paddingBottom)

fun View.setPaddingBottom(bottom: Int) = setPadding(paddingLeft, paddingTop, paddingRight, bottom)


private var <T : View> T.triggerLastTime: Long
    get() = if (getTag(R.id.utils_triggerLastTimeKey) != null)
        /**
         * A missing tag reads as 0, so the first click on a view always passes.
         */
        getTag(R.id.utils_triggerLastTimeKey) as Long
    else
        0
    set(value) {
        setTag(R.id.utils_triggerLastTimeKey, value)
    }

private var <T : View> T.triggerDelay: Long
    get() = if (getTag(R.id.utils_triggerDelayKey) != null)
        /**
         * A missing tag reads as -1, so any time gap passes until a delay is stored.
         */
        getTag(R.id.utils_triggerDelayKey) as Long
    else
        -1
    set(value) {
        setTag(R.id.utils_triggerDelayKey, value)
    }

private fun <T : View> T.clickEnable(): Boolean {
    var flag = false
    val currentClickTime = System.currentTimeMillis()
    if (currentClickTime - triggerLastTime >= triggerDelay) {
        flag = true
        MyLog.e("测试点击","clickEnable = OK")
    } else {
        MyLog.e("测试点击","clickEnable = NO")
    }
    // The time is stored even for rejected clicks, so steady tapping extends the lockout. For
    // example, with delay 500: a click at 1000 passes, 1300 is rejected, and 1700 is also rejected
    // because only 400 ms passed since 1300.
    triggerLastTime = currentClickTime
    return flag
}
fun <T : View> T.clickWithTrigger(delay: Long = 500, toastText: String? = "点击太快了，请休息一下", block: T.() -> Unit) {
    // The delay is stored once at setup; setOnClickListener replaces any earlier click listener.
    triggerDelay = delay
    this.setOnClickListener {
        if (clickEnable()) {
            block(this)
        } else {
            // Passing null for toastText silences rejected clicks.
            toastText?.let { ToastUtils.show(it) }
        }
    }
}

fun View.addClickScale(scale: Float = 0.90f, duration: Long = 150) {
    // The listener closure shares this local, so each press overwrites it.
    var pressTime = System.currentTimeMillis()
    this.setOnTouchListener { v, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressTime = System.currentTimeMillis()
                this.animate().scaleX(scale).scaleY(scale).setDuration(duration).start()
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
                -> {
                // The 150 ms is fixed and does not follow duration. A release after 60 ms waits
                // the remaining 90 ms before scaling back, so the shrink is visible.
                if (System.currentTimeMillis() - pressTime > 150) {
                    this.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration).start()
                } else {
                    var waiting = (150) - (System.currentTimeMillis() - pressTime)
                    if (waiting < 0) {
                        waiting = 0
                    }
                    this.postDelay(waiting) {
                        this.animate().scaleX(1.0f).scaleY(1.0f).setDuration(duration).start()
                    }
                }
            }
        }
        // Returning the view's own onTouchEvent result keeps normal click handling working, since
        // this listener replaces any earlier touch listener.
        this.onTouchEvent(event)
    }
}

fun <T : View> T.respondClickWithTrigger(delay: Long = 500, toastText: String?  = "点击太快了，请休息一下", block: T.() -> Unit) {
    // This overwrites the delay tag that clickWithTrigger set on the same view.
    triggerDelay = delay
    // Checks immediately rather than registering a listener, so it is meant to be called from
    // inside an existing click handler.
    if (clickEnable()) {
        block(this)
    } else {
        toastText?.let { ToastUtils.show(it) }
    }
}


// 显示软键盘
fun showSoftInput(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
        showSoftInput(view, InputMethodManager.SHOW_FORCED)
    }
}

// 隐藏软键盘
fun hideSoftInput(context: Context, view: View) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
        hideSoftInputFromWindow(view.windowToken, 0) //强制隐藏键盘
    }
}
