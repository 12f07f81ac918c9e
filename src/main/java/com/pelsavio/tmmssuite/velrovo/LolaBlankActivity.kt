/*
 * Shows the activity_lola_blank layout; its only wired control is a back button that closes the
 * activity.
 */
package com.pelsavio.tmmssuite.velrovo

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import resources.LayoutIds
import resources.ViewIds

class LolaBlankActivity : AppCompatActivity() {
    // fields --------------------------------------------------------------------------------------
    private lateinit var backButton: Button
    // ---------------------------------------------------------------------------------------------


    // for activity lifecycle ----------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before findViewById, or the back button lookup fails.
        setContentView(LayoutIds.activity_lola_blank)

        // set up back button --------------------------------------------------
        backButton = findViewById(ViewIds.bt_back)
        // The listener only forwards the click to onBackClicked, so the back behaviour is kept in
        // one method.
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackClicked(view)
            }
        })
    }

    private fun onBackClicked(view: View) {
        // finish closes this activity and returns to the previous screen on the back stack.
        finish()
    }
}
