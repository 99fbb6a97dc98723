/*
 * Shows an error message passed in through the intent extra and closes itself either when the
 * close button is tapped or after four seconds.
 */
package com.bradetor.pos_peripheral_bridge

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ErrorOverlayActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_MESSAGE = "error_message"
        private const val AUTO_DISMISS_MS = 4000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.error_overlay)

        val message = intent.getStringExtra(EXTRA_MESSAGE)
        // With no message there is nothing to show, so the activity finishes before any view is
        // wired.
        if (message == null) {
            finish()
            return
        }

        findViewById<TextView>(R.id.error_message).text = message

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        Handler(Looper.getMainLooper()).postDelayed({ finish() }, AUTO_DISMISS_MS)
    }
}
