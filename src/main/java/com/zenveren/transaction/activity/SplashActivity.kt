/*
 * Entry screen that shows a splash image and then routes by consent. If consent was already given,
 * it waits one second, opens the home page in MyWebActivity and finishes. Otherwise it shows the
 * privacy dialog: declining exits the app, and agreeing stores consent and continues at once.
 */
package com.zenveren.transaction.activity

import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.zenveren.transaction.ActivityStack
import com.zenveren.transaction.AppInfoHolder.mIsAgree
import com.zenveren.transaction.Constant
import com.zenveren.transaction.Constant.KEY_IS_AGREE
import com.zenveren.transaction.Constant.KEY_IS_DEBUG
import com.zenveren.transaction.R
import com.zenveren.transaction.dialog.UserPrivacyDialog
import com.zenveren.transaction.ext.getSharedPreference
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {

    private var checkStartMainJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate already calls initViews before the layout is set here, so initViews must
        // not look up views.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The local placeholder shows until the remote image loads.
        Glide.with(this).load("https://m.sample-store.example/matter/app-start.png")
            .placeholder(R.mipmap.ic_splash_bg).into(findViewById<ImageView>(R.id.ivSplash))
    }

    override fun initParams(extras: Bundle?) {}

    override fun initViews(restore: Boolean) {
        ImmersionBar.with(this).statusBarDarkFont(true).transparentStatusBar().init()
        if (mIsAgree) {
            startCheckMainJob()
        } else {
            showUserPrivacyDialog()
        }
    }

    private fun startCheckMainJob() {
        // Cancels any earlier job so the home page cannot be opened twice.
        checkStartMainJob?.cancel()
        // lifecycleScope cancels the job when the activity is destroyed.
        checkStartMainJob = lifecycleScope.launch {
            delay(1000)
            // Skips navigation if the user already left the screen during the delay.
            if (!isFinishing && isActive) {
                checkGoToMain()
            }
        }
    }

    private fun checkGoToMain() {
        val isDebug = getSharedPreference().getBoolean(KEY_IS_DEBUG, false)
        val homePageUrl = if (isDebug) {
            Constant.homePageUrlTest
        } else {
            Constant.homePageUrl
        }
        MyWebActivity.openNewWebActivity(this, homePageUrl)
        // Finishing removes the splash, so Back from the home page does not return here.
        finish()
    }

    private fun showUserPrivacyDialog() {
        val userPrivacyDialog = UserPrivacyDialog(this)
        userPrivacyDialog.leftButtonAction = {
            ActivityStack.appExit()
        }
        // Stores consent before setting mIsAgree, so later resume and pause callbacks report
        // analytics. Navigation then happens immediately, without the one-second delay.
        userPrivacyDialog.rightButtonAction = {
            getSharedPreference().edit().putBoolean(KEY_IS_AGREE, true).apply()
            mIsAgree = true
            initConfig()
            checkGoToMain()
        }
        userPrivacyDialog.show()
    }

    private fun initConfig() {
    }

    companion object {
        const val TAG = "SplashActivity"
    }
}
