/*
 * Relays the extras that launched this activity to SMTPNActionReceiver through an explicit
 * broadcast, then finishes at once, so the activity never shows a screen of its own.
 */
package com.pritanor.android

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.SMTPNActionReceiver

class SMTDeeplinkActivity : AppCompatActivity() {
    private val tag = SMTDeeplinkActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val bundle = intent.extras
            val actionClickedIntent = Intent(this, SMTPNActionReceiver::class.java)
            // Extras may be absent; the broadcast is still sent, only without extras.
            if (bundle != null) {
                actionClickedIntent.putExtras(bundle)
            }
            sendBroadcast(actionClickedIntent)
            finish()
        } catch (e: Exception) {
            SMTLogger.e(tag, e.message.toString())
        }
    }
}
