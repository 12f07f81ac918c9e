/*
 * Shows a debug screen that chooses the results a fake Lola should return and which Robin server
 * type to use, and stores each choice in preferences. onCreate loads the two preference objects,
 * then initViews wires the fake switch, eight result spinners and the Robin spinner, and every
 * spinner reports to this activity's onItemSelected. onItemSelected writes the chosen item's text
 * to preferences, then calls updateViewStates, which shows either each spinner or the text view
 * that stands in for it. onResume reads the stored strings back, reselects the matching items and
 * refreshes the view states.
 */
package com.pelsavio.tmmssuite.consumer.main.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import app.util2.LogTag

import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.service.LolaErrorSettingPreference
import com.pelsavio.tmmssuite.service.RobinConfigurationPreference
import com.pelsavio.tmmssuite.util.FakeRobinSettingWebViewActivity
import com.pelsavio.tmmssuite.util.RobinUtils

import java.util.Locale

/**
 * Debug screen for choosing the results returned by the fake Lola and the Robin server type.
 */
class LolaErrorSettingActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    /**
     * Mirrors prefs.useVelroVo. When it is off, updateViewStates hides every result spinner and
     * shows its text view instead.
     */
    private lateinit var mUseVelroVoSwitch: SwitchCompat

    /*
     * Spinners and text views for changing the return values of the Lola fake.
     */
    private lateinit var mInitValueLolaSpinner: Spinner
    /**
     * Each spinner below is paired with a text view. In every branch of updateViewStates, exactly
     * one of each pair is visible.
     */
    private lateinit var mTVInit: TextView

    private lateinit var mRequestAuthSyncSpinner: Spinner
    private lateinit var mTVRequestAuthSync: TextView

    private lateinit var mRequestAuthAsyncSpinner: Spinner
    private lateinit var mTVRequestAuthAsync: TextView

    private lateinit var mGetAuthSyncSpinner: Spinner
    private lateinit var mTVGetAuthSync: TextView

    private lateinit var mGetAuthAsyncSpinner: Spinner
    private lateinit var mTVGetAuthAsync: TextView

    private lateinit var mRefreshAuthSyncSpinner: Spinner
    private lateinit var mTVRefreshAuthSync: TextView

    private lateinit var mRefreshAuthAsyncSpinner: Spinner
    private lateinit var mTVRefreshAuthAsync: TextView

    private lateinit var mStoreSecureStringSpinner: Spinner
    private lateinit var mTVStoreSecureString: TextView

    /**
     * Not in mSpinnerMap. Its selection is stored through mRobinPrefs.fakeRobinType rather than
     * prefs.
     */
    private lateinit var mRobinUrlsSpinner: Spinner
    /**
     * Visible only while the Robin spinner's item, lowercased, matches one of the fake keys
     * checked in onItemSelected.
     */
    private lateinit var mOpenRobinServerSettingButton: Button

    /**
     * Maps each spinner's view ID to its preference key. Used to store the
     * selected value and to restore every spinner in onResume.
     */
    private lateinit var mSpinnerMap: Map<Int, String>
    /**
     * Must be set before initViews runs, because initViews reads useVelroVo from it.
     */
    private lateinit var prefs: LolaErrorSettingPreference
    private lateinit var mRobinPrefs: RobinConfigurationPreference

    /**
     * The keys are also the spinners' view IDs, so onResume can find each spinner with
     * findViewById(key) and look up the stored value with the same entry.
     */
    private fun initSpinnerMap() {
        mSpinnerMap = mapOf(
            // Map the Spinner view ID to the preference key
            R.id.init_value_lola to "test.init.value.lola",
            R.id.request_auth_sync to "test.request.auth.sync",
            R.id.request_auth_async to "test.request.auth.async",
            R.id.get_auth_sync to "test.get.auth.sync",
            R.id.get_auth_async to "test.get.auth.async",
            R.id.refresh_auth_sync to "test.refresh.auth.sync",
            R.id.refresh_auth_async to "test.refresh.auth.async",
            R.id.store_secure_string to "test.store.secure.string"
        )
    }

    private fun initViews() {
        mUseVelroVoSwitch = findViewById(R.id.use_fake_lola)
        // The checked state is set before the listener is attached. The initial value is therefore
        // not written back, and LolaManager.init is not called during setup.
        mUseVelroVoSwitch.isChecked = prefs.useVelroVo
        mUseVelroVoSwitch.setOnCheckedChangeListener { _, checked ->
            prefs.useVelroVo = checked
            // The view states are refreshed first so the screen reflects the new switch value, and
            // only then is Lola re-initialized.
            updateViewStates()

            // Re-initialize Lola
            LolaManager.init()
        }

        mInitValueLolaSpinner = findViewById(R.id.init_value_lola)
        // All spinners share this activity as their listener, and onItemSelected tells them apart
        // by the parent's view ID.
        mInitValueLolaSpinner.onItemSelectedListener = this
        // Items come from a string array resource. The exact item text is what gets stored, and it
        // is what onResume later passes to getPosition.
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_init,
            R.layout.spinner_item_multi_line
        ).also { mInitValueLolaSpinner.adapter = it }

        mRequestAuthSyncSpinner = findViewById(R.id.request_auth_sync)
        mRequestAuthSyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_request_auth_sync,
            R.layout.spinner_item_multi_line
        ).also { mRequestAuthSyncSpinner.adapter = it }

        mRequestAuthAsyncSpinner = findViewById(R.id.request_auth_async)
        mRequestAuthAsyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_request_auth_async,
            R.layout.spinner_item_multi_line
        ).also { mRequestAuthAsyncSpinner.adapter = it }

        mGetAuthSyncSpinner = findViewById(R.id.get_auth_sync)
        mGetAuthSyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_get_auth_sync,
            R.layout.spinner_item_multi_line
        ).also { mGetAuthSyncSpinner.adapter = it }

        mGetAuthAsyncSpinner = findViewById(R.id.get_auth_async)
        mGetAuthAsyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_get_auth_async,
            R.layout.spinner_item_multi_line
        ).also { mGetAuthAsyncSpinner.adapter = it }

        mRefreshAuthSyncSpinner = findViewById(R.id.refresh_auth_sync)
        mRefreshAuthSyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_refresh_auth_sync,
            R.layout.spinner_item_multi_line
        ).also { mRefreshAuthSyncSpinner.adapter = it }

        mRefreshAuthAsyncSpinner = findViewById(R.id.refresh_auth_async)
        mRefreshAuthAsyncSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_refresh_auth_async,
            R.layout.spinner_item_multi_line
        ).also { mRefreshAuthAsyncSpinner.adapter = it }

        mStoreSecureStringSpinner = findViewById(R.id.store_secure_string)
        mStoreSecureStringSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_store_secure_string,
            R.layout.spinner_item_multi_line
        ).also { mStoreSecureStringSpinner.adapter = it }

        mTVInit = findViewById(R.id.tv_init)
        mTVRequestAuthSync = findViewById(R.id.tv_request_auth_sync)
        mTVRequestAuthAsync = findViewById(R.id.tv_request_auth_async)
        mTVGetAuthSync = findViewById(R.id.tv_get_auth_sync)
        mTVGetAuthAsync = findViewById(R.id.tv_get_auth_async)
        mTVRefreshAuthSync = findViewById(R.id.tv_refresh_auth_sync)
        mTVRefreshAuthAsync = findViewById(R.id.tv_refresh_auth_async)
        mTVStoreSecureString = findViewById(R.id.tv_store_secure_string)


        mRobinUrlsSpinner = findViewById(R.id.robin_server_type)
        mRobinUrlsSpinner.onItemSelectedListener = this
        ArrayAdapter.createFromResource(
            this,
            R.array.spinner_item_robin_urls,
            R.layout.spinner_item_multi_line
        ).also { mRobinUrlsSpinner.adapter = it }
        // Its visibility is controlled in onItemSelected, and its click handler branches on the
        // stored Robin type.
        mOpenRobinServerSettingButton =
            findViewById(R.id.btn_open_robin_config_page)
        mOpenRobinServerSettingButton.setOnClickListener {
            // The type is compared exactly with "fake", case included. onItemSelected stores the
            // item text in its original case.
            val rTypeStr = RobinConfigurationPreference.getInstance(this).fakeRobinType
            if (rTypeStr == "fake") {
                // The URL is the string returned by RobinUtils.getSelectedItemName with "setting"
                // appended, passed to the web view activity as the "url" extra.
                val uri = Uri.parse(
                    RobinUtils.getSelectedItemName(this) + "setting"
                )
                try {
                    startActivity(
                        Intent(this, FakeRobinSettingWebViewActivity::class.java)
                            .putExtra("url", uri.toString())
                    )
                } catch (e: ActivityNotFoundException) {
                    // If no activity can handle the intent, the stack trace is logged and a short
                    // toast is shown instead of crashing.
                    e.printStackTrace()
                    Toast.makeText(
                        this,
                        R.string.toast_error_message_for_no_browser,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } else {
                // Any other stored type opens the local settings screen. FLAG_ACTIVITY_CLEAR_TOP
                // reuses an existing instance in the task and removes the activities above it.
                startActivity(
                    Intent(this, FakeLocalRobinSettingsActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            }
        }
    }

    /**
     * Shows or hides the spinners and their text views depending on the
     * "Use fake Lola" switch. When it is off, the text views show the
     * default text instead of the spinners.
     */
    private fun updateViewStates() {
        // Switch on: the sync and init spinners are shown, and each async spinner is shown only if
        // its sync partner currently selects LOLA_RESULT_NO_ERROR(0).
        if (mUseVelroVoSwitch.isChecked) {
            mInitValueLolaSpinner.isEnabled = true
            mInitValueLolaSpinner.visibility =
                View.VISIBLE
            mTVInit.visibility =
                GONE_VISIBILITY
            mRequestAuthSyncSpinner.isEnabled = true
            mRequestAuthSyncSpinner.visibility =
                View.VISIBLE
            mTVRequestAuthSync.visibility =
                GONE_VISIBILITY

            /*
             * The async spinner is only available when the matching sync
             * method returns no error.
             */
            if (mRequestAuthSyncSpinner.selectedItem == "LOLA_RESULT_NO_ERROR(0)") {
                mRequestAuthAsyncSpinner.isEnabled = true
                mRequestAuthAsyncSpinner.visibility =
                    View.VISIBLE
                mTVRequestAuthAsync.visibility =
                    GONE_VISIBILITY
            } else {
                mRequestAuthAsyncSpinner.isEnabled = false
                mRequestAuthAsyncSpinner.visibility =
                    GONE_VISIBILITY
                mTVRequestAuthAsync.visibility =
                    View.VISIBLE
                mTVRequestAuthAsync.text = getString(R.string.lola_na)
            }
            mGetAuthSyncSpinner.isEnabled = true
            mGetAuthSyncSpinner.visibility =
                View.VISIBLE
            mTVGetAuthSync.visibility = GONE_VISIBILITY
            // Same rule for the get-auth pair.
            if (mGetAuthSyncSpinner.selectedItem == "LOLA_RESULT_NO_ERROR(0)") {
                mGetAuthAsyncSpinner.isEnabled = true
                mGetAuthAsyncSpinner.visibility =
                    View.VISIBLE
                mTVGetAuthAsync.visibility = GONE_VISIBILITY
            } else {
                mGetAuthAsyncSpinner.isEnabled = false
                mGetAuthAsyncSpinner.visibility =
                    GONE_VISIBILITY
                mTVGetAuthAsync.visibility =
                    View.VISIBLE
                mTVGetAuthAsync.text = getString(R.string.lola_na)
            }
            mRefreshAuthSyncSpinner.isEnabled = true
            mRefreshAuthSyncSpinner.visibility =
                View.VISIBLE
            mTVRefreshAuthSync.visibility =
                GONE_VISIBILITY
            // Same rule for the refresh-auth pair. Store-secure-string and init have no async
            // partner.
            if (mRefreshAuthSyncSpinner.selectedItem == "LOLA_RESULT_NO_ERROR(0)") {
                mRefreshAuthAsyncSpinner.isEnabled = true
                mRefreshAuthAsyncSpinner.visibility =
                    View.VISIBLE
                mTVRefreshAuthAsync.visibility =
                    GONE_VISIBILITY
            } else {
                mRefreshAuthAsyncSpinner.isEnabled = false
                mRefreshAuthAsyncSpinner.visibility =
                    GONE_VISIBILITY
                mTVRefreshAuthAsync.visibility =
                    View.VISIBLE
                mTVRefreshAuthAsync.text = getString(R.string.lola_na)
            }
            mStoreSecureStringSpinner.isEnabled = true
            mStoreSecureStringSpinner.visibility =
                View.VISIBLE
            mTVStoreSecureString.visibility =
                GONE_VISIBILITY
            // This check runs after the async checks above. For example, if init is set to a
            // failure, the four sync spinners are moved to IllegalStateException(1000). A
            // selection change then comes back through onItemSelected, which stores it and calls
            // this method again, and on that pass the async spinners hide and show lola_na.
            if (mInitValueLolaSpinner.selectedItem != "LOLA_RESULT_NO_ERROR(0)") {
                // When init fails, the sync methods all select IllegalStateException(1000)
                val pos = (mRequestAuthSyncSpinner.adapter as ArrayAdapter<String>)
                    .getPosition("IllegalStateException(1000)")
                // The position is looked up once, in the request-auth-sync adapter, and that same
                // index is applied to all four sync spinners.
                mRequestAuthSyncSpinner.setSelection(pos)
                mGetAuthSyncSpinner.setSelection(pos)
                mRefreshAuthSyncSpinner.setSelection(pos)
                mStoreSecureStringSpinner.setSelection(pos)
            }
        } else {
            // Switch off: every spinner is disabled and hidden. Only the three async text views
            // get their text set here, to lola_default; the other text views keep whatever text
            // they already hold.
            mInitValueLolaSpinner.isEnabled = false
            mInitValueLolaSpinner.visibility =
                GONE_VISIBILITY
            mTVInit.visibility = View.VISIBLE
            mRequestAuthSyncSpinner.isEnabled = false
            mRequestAuthSyncSpinner.visibility =
                GONE_VISIBILITY
            mTVRequestAuthSync.visibility =
                View.VISIBLE
            mRequestAuthAsyncSpinner.isEnabled = false
            mRequestAuthAsyncSpinner.visibility =
                GONE_VISIBILITY
            mTVRequestAuthAsync.visibility =
                View.VISIBLE
            mTVRequestAuthAsync.text = getString(R.string.lola_default)
            mGetAuthSyncSpinner.isEnabled = false
            mGetAuthSyncSpinner.visibility =
                GONE_VISIBILITY
            mTVGetAuthSync.visibility =
                View.VISIBLE
            mGetAuthAsyncSpinner.isEnabled = false
            mGetAuthAsyncSpinner.visibility =
                GONE_VISIBILITY
            mTVGetAuthAsync.visibility =
                View.VISIBLE
            mTVGetAuthAsync.text = getString(R.string.lola_default)
            mRefreshAuthSyncSpinner.isEnabled = false
            mRefreshAuthSyncSpinner.visibility =
                GONE_VISIBILITY
            mTVRefreshAuthSync.visibility =
                View.VISIBLE
            mRefreshAuthAsyncSpinner.isEnabled = false
            mRefreshAuthAsyncSpinner.visibility =
                GONE_VISIBILITY
            mTVRefreshAuthAsync.visibility =
                View.VISIBLE
            mTVRefreshAuthAsync.text = getString(R.string.lola_default)
            mStoreSecureStringSpinner.isEnabled = false
            mStoreSecureStringSpinner.visibility =
                GONE_VISIBILITY
            mTVStoreSecureString.visibility =
                View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        setContentView(R.layout.activity_lolaerror_setting)
        supportActionBar?.title = getString(R.string.LOLa_error_title)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setIcon(R.drawable.ico_action_bar_tball)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Both preferences are loaded before initViews, which reads useVelroVo and sets the
        // button's click handler.
        prefs = LolaErrorSettingPreference.getInstance(this)
        mRobinPrefs =
            RobinConfigurationPreference.getInstance(this)
        initViews()
        // Filled after initViews but before any onResume, which iterates this map.
        initSpinnerMap()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
    }

    /**
     * Every selection, including ones made by setSelection in onResume or updateViewStates, ends
     * here. Each one is persisted, then updateViewStates runs.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val parentId = parent?.id
        // True for the eight Lola result spinners, i.e. those listed in mSpinnerMap.
        val isLolaText = (
                parentId == mInitValueLolaSpinner.id ||
                        parentId == mRequestAuthSyncSpinner.id ||
                        parentId == mRequestAuthAsyncSpinner.id ||
                        parentId == mGetAuthSyncSpinner.id ||
                        parentId == mGetAuthAsyncSpinner.id ||
                        parentId == mRefreshAuthSyncSpinner.id ||
                        parentId == mRefreshAuthAsyncSpinner.id ||
                        parentId == mStoreSecureStringSpinner.id
                )

        if (isLolaText) {
            val selectedVal = parent!!.selectedItem.toString()
            // The item text is stored under that spinner's key. For example, choosing SUCCESS on
            // the get-auth-async spinner writes it under "test.get.auth.async".
            prefs.setPreferenceString(selectedVal, mSpinnerMap[parent.id].toString())
        } else if (parentId == mRobinUrlsSpinner.id) {
            val selectedVal = parent!!.selectedItem.toString()
            val keys = listOf(
                RobinConfigurationPreference.getFakeKey(),
                RobinConfigurationPreference.getFakeLocalKey()
            )
            // The match is case-insensitive here only. The stored value below keeps the item's
            // original case.
            if (keys.contains(selectedVal.lowercase(Locale.ROOT))) {
                mOpenRobinServerSettingButton.visibility = View.VISIBLE
            } else {
                mOpenRobinServerSettingButton.visibility =
                    GONE_VISIBILITY
            }
            mRobinPrefs.fakeRobinType = selectedVal
            Log.d(TAG, "setRobinServerType: $selectedVal")
        }
        updateViewStates()
    }

    /**
     * Clearing the selection stores nothing and leaves the view states as they are.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up arrow enabled in onCreate simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // For each Lola spinner, the stored string is read under its key and the matching item is
        // selected.
        for ((key, _) in mSpinnerMap) {
            var value = prefs.getPreferenceString(mSpinnerMap[key].toString())
            // If nothing is stored, keys containing "async" fall back to SUCCESS and the others to
            // LOLA_RESULT_NO_ERROR(0). For example, an empty "test.refresh.auth.sync" selects
            // LOLA_RESULT_NO_ERROR(0).
            if (value == null) {
                value = if (mSpinnerMap[key].toString().contains("async")) {
                    "SUCCESS"
                } else {
                    "LOLA_RESULT_NO_ERROR(0)"
                }
            }

            // Leave the spinner unchanged for DEFAULT
            if (value != "DEFAULT") {
                // getPosition returns -1 for text that is not in the array, and that case selects
                // the first item.
                findViewById<Spinner>(key).also {
                    val pos = (it.adapter as ArrayAdapter<String>).getPosition(value)
                    it.setSelection(if (pos >= 0) pos else 0)
                }
            }
        }
        // The Robin spinner is restored the same way, falling back to its first item when the
        // stored type is not among its items.
        val type = mRobinPrefs.fakeRobinType
        findViewById<Spinner>(R.id.robin_server_type).also {
            val typePos = (it.adapter as ArrayAdapter<String>).getPosition(type)
            it.setSelection(if (typePos >= 0) typePos else 0)
        }
        // Runs after all selections are restored, so visibility follows the restored values rather
        // than the adapters' initial items.
        updateViewStates()
    }

    companion object {
        /**
         * Tag for this activity's Log.d calls, built by LogTag from the class.
         */
        private val TAG: String = LogTag.buildTag(LolaErrorSettingActivity::class.java)

        /**
         * Alias for View.GONE, used wherever updateViewStates or onItemSelected hides a view.
         */
        private const val GONE_VISIBILITY = View.GONE
    }
}
