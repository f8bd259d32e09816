/*
 * Keeps a process-wide list of live activities in creation order, so the last entry is the newest.
 * MyApplication's lifecycle callbacks append each activity when it is created and remove it when
 * it is destroyed. Lookups scan from the front and return the first match. The finish helpers call
 * finish() and drop entries at once, without waiting for the destroy callback. appExit finishes
 * everything and then ends the process.
 */
package com.zenveren.transaction

import android.app.Activity
import android.text.TextUtils
import kotlin.system.exitProcess

object ActivityStack {
    /**
     * The list is created on first access. It is a plain ArrayList, so it assumes all callers are
     * on the main thread.
     */
    val activitys: MutableList<Activity> by lazy {
        ArrayList()
    }

    fun addActivity(activity: Activity) {
        activitys.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activitys.remove(activity)
    }

    fun getActivity(className: String): Activity? {
        for (activity in activitys) {
            // Compares simple class names only, so two classes with the same short name in
            // different packages both match. TextUtils.equals also accepts null.
            if (TextUtils.equals(activity.javaClass.simpleName, className)) {
                return activity
            }
        }
        return null
    }

    fun getActivity(cls: Class<*>): Activity? {
        for (activity in activitys) {
            if (activity.javaClass == cls) {
                return activity
            }
        }
        return null
    }

    fun getTopActivity(): Activity? {
        if (activitys.isEmpty()) {
            return null
        }
        // The last element is the most recently created activity that has not yet been destroyed
        // or removed.
        return activitys[activitys.size - 1]
    }

    /**
     * 结束指定的Activity
     *
     * @param cls 要结束的Activity类
     */
    @JvmStatic
    fun finishActivity(cls: Class<*>) {
        for (activity in activitys) {
            if (activity.javaClass == cls) {
                // Only the first instance of the class is finished, because of the break below.
                finishActivity(activity)
                break
            }
        }
    }

    /**
     * 关闭指定的Activity
     *
     * @param activity 要关闭的Activity
     */
    @JvmStatic
    fun finishActivity(activity: Activity?) {
        if (activity != null) {
            // Removing here means the later onActivityDestroyed removal finds nothing.
            activitys.remove(activity)
            activity.finish()
        }
    }

    /**
     * activity退出
     */
    @JvmStatic
    fun finishAll() {
        MyLog.e("activity stack ：" + activitys.size)
        try {
            for (activity in activitys) {
                activity.finish()
            }
            // finish() only schedules destruction, so the list is cleared explicitly rather than
            // emptied through the destroy callbacks.
            activitys.clear()
        } catch (e: Exception) {
            MyLog.e("-----finishAll异常--------$e")
        }
    }

    /**
     * 结束所有Activity，指定的Activity不结束
     *
     * @param excludeCls 不结束的Activity类
     */
    @JvmStatic
    fun finishAllActivity(excludeCls: Class<*>?) {
        var excludeActivity: Activity? = null
        for (i in 0 until activitys.size) {
            if (activitys[i] != null) {
                if (excludeCls != null) {
                    if (activitys[i].javaClass != excludeCls) {
                        activitys[i].finish()
                    } else {
                        // If several instances share excludeCls, each match overwrites this, so
                        // only the last one is kept in the list.
                        excludeActivity = activitys[i]
                    }
                } else {
                    activitys[i].finish()
                }
            }
        }
        // The list is rebuilt with at most the one excluded activity.
        activitys.clear()
        if (excludeActivity != null) {
            activitys.add(excludeActivity)
        }
    }

    /**
     * 退出应用程序
     */
    @JvmStatic
    fun appExit() {
        try {
            finishAll()
        } catch (e: Exception) {
            MyLog.e("-----appExit异常--------$e")
        } finally {
            // The process exits whether or not finishing succeeded.
            exitProcess(0)
        }
    }
}
