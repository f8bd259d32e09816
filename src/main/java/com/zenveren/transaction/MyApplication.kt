/*
 * Application entry point. It starts activity tracking, then loads the stored consent flag and
 * initializes components that depend on it. A single set of lifecycle callbacks feeds
 * ActivityStack, logs each transition, counts started activities, and reports resume and pause to
 * MobclickAgent only after the user has agreed.
 */
package com.zenveren.transaction

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.hjq.toast.ToastUtils
import com.zenveren.transaction.AppInfoHolder.mIsAgree
import com.zenveren.transaction.Constant.KEY_IS_AGREE
import com.zenveren.transaction.ext.getSharedPreference
import com.umeng.analytics.MobclickAgent

class MyApplication : Application() {


    companion object {
        var channel = ""

        const val TAG = "MyApplication"
    }

    override fun onCreate() {
        super.onCreate()
        // Registered first so the very first activity is added to ActivityStack.
        registerLifeCycleCallback()
        // The value defaults to false until the privacy dialog's agree button stores true. It is
        // mirrored into AppInfoHolder.mIsAgree, which SplashActivity and these callbacks read.
        val isAgree = getSharedPreference().getBoolean(KEY_IS_AGREE, false)
        mIsAgree = isAgree
        componentInit(isAgree)

    }


    private fun componentInit(isAgree: Boolean) {
        // Toasts are available regardless of consent, while the push SDK starts only once consent
        // exists.
        ToastUtils.init(this)
        if (isAgree) {
            initPushSDK()
        }
    }


    private fun initPushSDK() {
        // 推送SDK初始化入口，目前为空

    }


    /**
     * Goes up in onStart and down in onStop. For example, after A starts, B starts and A stops,
     * the count is 1.
     */
    private var activityCount = 0
    private fun registerLifeCycleCallback() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                ActivityStack.addActivity(activity)
                MyLog.e("生命周期", "onActivityCreated:" + activity.localClassName)
            }

            override fun onActivityStarted(activity: Activity) {
                MyLog.e("生命周期", "onActivityStarted:" + activity.localClassName)
                activityCount++
            }

            override fun onActivityResumed(activity: Activity) {
                // mIsAgree is read on each call, so agreeing later in SplashActivity turns on
                // reporting for every following resume and pause.
                if (mIsAgree) {
                    MobclickAgent.onResume(activity)
                }
                MyLog.e("生命周期", "onActivityResumed:" + activity.localClassName)
            }

            override fun onActivityPaused(activity: Activity) {
                if (mIsAgree) {
                    MobclickAgent.onPause(activity)
                }
                MyLog.e("生命周期", "onActivityPaused:" + activity.localClassName)
            }

            override fun onActivityStopped(activity: Activity) {
                MyLog.e("生命周期", "onActivityStopped:" + activity.localClassName)
                activityCount--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                ActivityStack.removeActivity(activity)
                MyLog.e("生命周期", "onActivityDestroyed:" + activity.localClassName)
            }
        })


    }

}
