/*
 * Template base for the app's screens. onCreate sets the layout from getLayoutId, stores the
 * Application as Globals, shows the up arrow when isMenu is true, and only then calls init, so
 * subclasses can use globals and their views there.
 */
package com.zalnetor.inspection.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.zalnetor.inspection.common.Globals

/**
 * 画面の基底アクティビティ
 */
abstract class BaseActivity : AppCompatActivity() {

    var globals: Globals? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // The cast throws unless the running Application is a Globals.
        globals = application as Globals
        // メニューありの画面は戻る矢印を表示する
        supportActionBar?.setDisplayHomeAsUpEnabled(isMenu())
        init(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 戻る矢印で画面を閉じる
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    abstract fun getLayoutId(): Int

    abstract fun init(savedInstanceState: Bundle?)

    open fun isMenu(): Boolean {
        return false
    }
}
