/*
 * Shows the activity_policy layout and nothing more: it reads no extras and keeps no state.
 */
package com.elritec.hd

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class PolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
    }
}
