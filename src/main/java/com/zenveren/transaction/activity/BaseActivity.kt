/*
 * Base for the app's screens. onCreate runs a fixed sequence: screen metrics, status bar theme,
 * then the subclass hooks initParams and initViews. The status bar style follows isTransparentPage
 * and the API level.
 */
package com.zenveren.transaction.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zenveren.transaction.MyLog
import com.zenveren.transaction.utils.ScreenUtils
import com.zenveren.transaction.utils.StatusBarUtil

abstract class BaseActivity : AppCompatActivity() {

    private val simpleNameTag = javaClass.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ScreenUtils.init(this)
        setupTheme()
        // extras is null when the launching intent carried no extras.
        initParams(intent.extras)
        // true when the activity is recreated from saved state, such as after a configuration
        // change or process death.
        initViews(savedInstanceState != null)
    }

    protected open fun isTransparentPage(): Boolean {
        return false
    }

    /**
     * On API 23 and up, light mode alone is used. On API 21 and 22, the status bar is set to white
     * with alpha 80. Below API 21, nothing is changed.
     */
    protected open fun setupTheme() {
        if (isTransparentPage()) {
            StatusBarUtil.setTransparentForWindowAndDarkIcon(this)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setLightModeOnly(this)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StatusBarUtil.setColor(this, Color.parseColor("#FFFFFF"), 80)
            }
        }
    }


    override fun onResume() {
        super.onResume()
        MyLog.e("-----Activity.onResume------$simpleNameTag")
    }

    override fun onPause() {
        super.onPause()
        MyLog.e("-----Activity.onPause------$simpleNameTag")
    }


    override fun onDestroy() {
        super.onDestroy()
        MyLog.e("-----Activity.onDestroy------$simpleNameTag")
    }

    protected abstract fun initParams(extras: Bundle?)


    /**
     * restore意味着是否需要恢复数据，如果true, 意味着，是恢复启动
     *
     */
    protected abstract fun initViews(restore: Boolean)


}
