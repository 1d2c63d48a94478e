/*
 * Hosts the inbox screen: the activity sets its layout, then adds an InboxFragment tagged "InBox"
 * into its container.
 */
package com.pritanor.android.inbox.carousel.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pritanor.android.R
import com.pritanor.android.inbox.view.InboxFragment

class InboxActivity : AppCompatActivity() {
    private fun showInboxFragment() {
        val inboxFragment = InboxFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(R.id.inapp_fragment_container, inboxFragment, "InBox")
        // commitAllowingStateLoss lets the commit go ahead even after state has been saved, at the
        // risk that this add is not kept on restore.
        transaction.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.smt_activity_inbox)
        showInboxFragment()
    }
}
