/*
 * Cancel finishes only this prompt, so the screen that opened it shows again. Confirm uses
 * finishAffinity, which also finishes the screens below it in the task that share its affinity.
 */
package com.module.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.module.R

/**
 * Asks before leaving the app: confirm closes every screen of the task, cancel returns.
 */
class ExitActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exit)
        findViewById<TextView>(R.id.tvOk).setOnClickListener { finishAffinity() }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
    }
}
