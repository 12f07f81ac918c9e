/*
 * Shows a settings screen that hosts a preference fragment built from an XML resource, with an up
 * arrow that closes the activity. While the activity is resumed it listens to the default shared
 * preferences and logs each changed key with its string value. The listener is added in onResume
 * and removed in onPause, so changes made while the screen is paused are not logged.
 */
package com.pelsavio.tmmssuite.consumer.main.ui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.util2.LogTag
import com.pelsavio.tmmssuite.oemkddi.jp.R

class FakeLocalRobinSettingsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    companion object {
        private val TAG = LogTag.buildTag(FakeLocalRobinSettingsActivity::class.java)
    }

    @SuppressLint("CommitTransaction")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "onCreate()")
        setContentView(R.layout.fake_local_robin_settings)
        supportActionBar?.title = getString(R.string.fake_local_robin_settings_title)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Add the fragment only on first creation. After recreation the fragment manager restores
        // the existing fragment, and replacing it again would throw away its restored state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.setting_fragment_container, FakeLocalRobinSettingsFragment())
                .commit()
        }
    }

    class FakeLocalRobinSettingsFragment: PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.local_robin_preferences, rootKey)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This id is the up arrow enabled in onCreate; it finishes the activity and returns to the
        // caller.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG,"onPause()")
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        sp.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
        // A null preferences object or key is ignored, so nothing is logged for it.
        if (sp != null && key != null) {
            try {
                // A missing key logs the empty default. getString throws ClassCastException when
                // the stored value is not a String, for example a boolean, so the catch logs an
                // error instead of crashing.
                Log.d(TAG, "Preference key $key value updated to ${sp.getString(key, "")}")
            } catch (e: ClassCastException) {
                Log.e(TAG, "Preference key $key value is not String type")
            }
        }
    }
}
