/*
 * Shared Kotlin extensions and helpers for the app's Android code. They cover a coroutine handler
 * that logs uncaught errors, and preferences kept in one private file named "default" whose edits
 * are committed synchronously. Fragment transactions are committed at once even after state is
 * saved. Other helpers walk a wrapped Context back to its Activity and start activities by reified
 * type. A final check tells whether the current process is the app's main process.
 */
package com.zenveren.transaction.ext

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Process

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.zenveren.transaction.MyLog

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Catch exceptions from coroutines.
 * When a coroutine threw an uncaught exception and no [CoroutineExceptionHandler] is in [CoroutineScope],
 * the app will crash.
 *
 * Use this handler to catch all uncaught exceptions and avoid crashes.
 */
val coroutineExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key), CoroutineExceptionHandler {
    // It only logs and prints the stack trace. Nothing is rethrown, so the exception does not
    // crash the process.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        MyLog.e("Crash in coroutine, $exception")
        exception.printStackTrace()
    }
}

fun Context.getSharedPreference(): SharedPreferences {
    // Every caller shares the same file, so keys from unrelated features must not collide.
    return this.getSharedPreferences("default", Context.MODE_PRIVATE)
}

fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    // this.edit() resolves to the member with no arguments, not to this extension. commit() writes
    // synchronously on the calling thread, and its success flag is discarded.
    val editor = this.edit()
    action.invoke(editor)
    editor.commit()
}

/**
 * commitNowAllowingStateLoss applies the change immediately and does not throw after
 * onSaveInstanceState. That change can be lost on restore, and addToBackStack cannot be used with
 * commitNow.
 */
fun FragmentManager.transact(action: FragmentTransaction.() -> Unit) {
    this.beginTransaction().apply {
        action()
    }.commitNowAllowingStateLoss()
}

fun AppCompatActivity.replaceFragmentInActivity(fragment: Fragment, frameId: Int) {
    supportFragmentManager.transact {
        replace(frameId, fragment)
    }
}

fun AppCompatActivity.addFragmentToActivity(id: Int, fragment: Fragment, tag: String) {
    supportFragmentManager.transact {
        add(id, fragment, tag)
    }
}

/**
 * Unwraps baseContext until an Activity appears. For example, a ContextThemeWrapper around an
 * Activity yields that Activity, while an Application context ends at a non-wrapper base and
 * yields null.
 */
fun Context.findActivityContext(): Activity? {
    var context = this
    while (true) {
        when (context) {
            is Activity -> {
                return context
            }
            is ContextWrapper -> {
                context = context.baseContext
            }
            else -> {
                return null
            }
        }
    }
}

/**
 * The reified T lets callers write startActivity<Target>(bundle). Extras are copied only when a
 * bundle is given.
 */
inline fun <reified T : AppCompatActivity> AppCompatActivity.startActivity(bundle: Bundle? = null) {
    val intent = Intent(this, T::class.java)
    bundle?.let { intent.putExtras(it) }
    startActivity(intent)
}

inline fun <reified T : AppCompatActivity> AppCompatActivity.startActivityForResult(requestCode: Int, bundle: Bundle? = null) {
    val intent = Intent(this, T::class.java)
    bundle?.let { intent.putExtras(it) }
    startActivityForResult(intent, requestCode)
}

inline fun <reified T : AppCompatActivity> Fragment.startActivity(bundle: Bundle? = null) {
    // this.context is null while the fragment is detached.
    val intent = Intent(this.context, T::class.java)
    bundle?.let { intent.putExtras(it) }
    startActivity(intent)
}

inline fun <reified T : AppCompatActivity> Fragment.startActivityForResult(requestCode: Int, bundle: Bundle? = null) {
    val intent = Intent(this.context, T::class.java)
    bundle?.let { intent.putExtras(it) }
    startActivityForResult(intent, requestCode)
}

// For someone like an application context
inline fun <reified T : AppCompatActivity> Context.startActivity(bundle: Bundle? = null) {
    val intent = Intent(this.applicationContext, T::class.java)
    bundle?.let { intent.putExtras(it) }
    // FLAG_ACTIVITY_NEW_TASK is needed because a non-Activity context has no task. Starting an
    // activity from one without this flag throws.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * Finds the entry for this pid and compares its name with the package name. A secondary process
 * such as "pkg:remote" therefore gives false. A null list or a missing pid also gives false.
 */
fun isDefaultProcess(context: Application): Boolean {
    val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val appProcesses = mActivityManager.runningAppProcesses
    if (appProcesses != null) {
        for (appProcess in appProcesses) {
            if (appProcess != null) {
                if (appProcess.pid == Process.myPid()) {
                    return appProcess.processName == context.applicationInfo.packageName
                }
            }
        }
    }
    return false
}
