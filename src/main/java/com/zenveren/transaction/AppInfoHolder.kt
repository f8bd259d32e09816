/*
 * Holds process-wide state: the consent and login flags, which are read and written directly, and
 * the application, version code and name set through init.
 */
package com.zenveren.transaction

import android.app.Application

object AppInfoHolder {


    /**
     * 是否点击了同意按钮
     */
    var mIsAgree = false

    /**
     * 是否已登录 app存活期间会变更
     */
    var mIsLogin = false
    private var mApplication: Application? = null

    private var mVersionCode: Int? = 1000

    private var mVersionName: String? = ""
    fun init(application: Application, versionCode: Int?, versionName: String?) {
        mApplication = application
        mVersionCode = versionCode
        mVersionName = versionName
    }

    fun getVersionCode(): Int? {
        return mVersionCode
    }

    fun getVersionName(): String? {
        return mVersionName
    }

    @JvmStatic
    fun getApplication(): Application {
        // Throws if init has not run yet.
        return mApplication!!
    }

    fun setIsLogin(isLogin: Boolean) {
        mIsLogin = isLogin
    }
}
