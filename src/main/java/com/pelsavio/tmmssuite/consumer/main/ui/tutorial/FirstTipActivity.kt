/*
 * Shows a dimmed overlay with a transparent hole around a target view, plus a hand indicator near
 * the hole's bottom edge. start packs the target's position, size and action type into intent
 * extras, and onCreate and onNewIntent pass them to showHighlight. attachTouchListener then ends
 * the tutorial when the user taps inside the hole. The shared finishPending flag is armed on the
 * first onResume and cleared by every deliberate exit, so a later resume closes the screen by
 * itself.
 */
package com.pelsavio.tmmssuite.consumer.main.ui.tutorial

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.tmmssuite.consumer.main.ui.DropDownView
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.tracker.FireBaseTracker
import highlight.HighlightRect
import app.util2.LogTag
import app.util2.UiUtils

class FirstTipActivity : AppCompatActivity() {
    private lateinit var ivHand: FrameLayout
    private lateinit var handLayoutParam: ViewGroup.MarginLayoutParams
    private lateinit var bgView: BackgroundTransparencyView
    private lateinit var nextBtn: Button
    /**
     * Set before each deliberate finish so that onUserLeaveHint does not log a second close for
     * the same exit.
     */
    private var isFinishing = false
    private lateinit var actionType: DropDownView.ACTION_TYPE

    companion object {
        @JvmField
        var finishPending: Boolean = false

        private val tag = LogTag.buildTag(FirstTipActivity::class.java)

        @JvmStatic
        fun start(context: Context, actionType: DropDownView.ACTION_TYPE, x: Int, y: Int, h: Int, w: Int) {
            val intent = Intent(context, FirstTipActivity::class.java)
            intent.putExtra("key.target.coordinate.x.px", x)
            intent.putExtra("key.target.coordinate.y.px", y)
            intent.putExtra("key.target.view.height.px", h)
            intent.putExtra("key.target.action.type", actionType)
            intent.putExtra("key.target.view.width.px", w)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            Log.d(tag, "FirstTipActivity launch: ($x, $y, $w, $h)")
            context.startActivity(intent)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun attachTouchListener() {
        bgView.setOnTouchListener { view, event -> handleBackgroundTouch(view, event) }
    }

    private fun handleBackgroundTouch(view: View?, event: MotionEvent): Boolean {
        // A tap inside the hole is consumed and closes the screen, first opening the permission
        // request screen when the action type is MISSING_PERMISSIONS; any other touch goes to the
        // overlay's own handling.
        if (bgView.isTouchInHoleRect(event)) {
            when (actionType) {
                DropDownView.ACTION_TYPE.MISSING_PERMISSIONS -> {
                    val intent = Intent(this, PermissionRequestActivity::class.java)
                    intent.putExtra("KEY_FROM", "from_main_ui_action_card")
                    intent.putExtra("KEY_REQUEST_TITLE", getString(R.string.request_permissions_message))
                    startActivity(intent)
                }
                else -> {}
            }
            Log.d(tag, "Finish now since highlight tapped")
            finishPending = false
            FireBaseTracker.getInstance(this).logTutorialHereTapped()
            isFinishing = true
            finish()
            return true
        } else {
            return bgView.onTouchEvent(event)
        }
    }

    private fun showHighlight(type: DropDownView.ACTION_TYPE, x: Int, y: Int, h: Int, w: Int) {
        actionType = type
        ivHand = this.findViewById<FrameLayout>(R.id.iv_hand)
        handLayoutParam = ivHand.layoutParams as ViewGroup.MarginLayoutParams
        bgView = this.findViewById<BackgroundTransparencyView>(R.id.v_background)
        bgView.setMaskAlpha(0.65f)
        bgView.setExpansion(true, UiUtils.dpToPxSafe(this, 4f))
        nextBtn = this.findViewById<Button>(R.id.btn_tips_next)
        nextBtn.setOnClickListener { view -> onNextClicked(view) }
        // The hole is widened around the target: at 2 px per dp, a target at x=100, y=200 and
        // w=200 gives left 90, top 208 and width 220, and the height grows by 3.2 dp.
        val holeRect = HighlightRect().apply {
            left = x - UiUtils.dpToPxSafe(this@FirstTipActivity, 5f)
            top = y + UiUtils.dpToPxSafe(this@FirstTipActivity, 4f)
            width = w + UiUtils.dpToPxSafe(this@FirstTipActivity, 10f)
            height = h + UiUtils.dpToPxSafe(this@FirstTipActivity, 3.2f)
        }
        bgView.setHoleRect(holeRect)
        bgView.requestLayout()
        Log.d(tag, "HoleRect: ($holeRect)")
        // The hand's top sits 0.35 of 59 dp above the hole's bottom, and its left is 7% of the
        // hole width in; for the hole above, leftMargin is 90 + 15.4, truncated to 105.
        handLayoutParam.topMargin = (holeRect.top + holeRect.height - UiUtils.dpToPxSafe(this, 59f) * 0.35).toInt()
        handLayoutParam.leftMargin = (holeRect.left + holeRect.width * 0.07f).toInt()
        ivHand.setLayoutParams(handLayoutParam)
    }

    private fun onNextClicked(view: View?) {
        finishPending = false
        FireBaseTracker.getInstance(this).logTutorialCloseTapped()
        isFinishing = true
        finish()
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        super.onBackPressed()
        finishPending = false
        Log.d(tag, "Finish now since back button tapped")
        FireBaseTracker.getInstance(this).logTutorialClosed()
        isFinishing = true
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(tag, "onCreate()")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.first_tips)
        // start always supplies the action type; integer extras that are absent fall back to 0.
        val actionType = intent.getSerializableExtra("key.target.action.type") as DropDownView.ACTION_TYPE
        showHighlight(
            actionType,
            intent.getIntExtra("key.target.coordinate.x.px", 0),
            intent.getIntExtra("key.target.coordinate.y.px", 0),
            intent.getIntExtra("key.target.view.height.px", 0),
            intent.getIntExtra("key.target.view.width.px", 0),
        )
        // Must follow showHighlight, because the listener reads bgView, which showHighlight
        // assigns.
        attachTouchListener()
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(tag, "onNewIntent()")
        super.onNewIntent(intent)

        if (intent == null) {
            return
        }
        val actionType = intent.getSerializableExtra("key.target.action.type") as DropDownView.ACTION_TYPE
        showHighlight(
            actionType,
            intent.getIntExtra("key.target.coordinate.x.px", 0),
            intent.getIntExtra("key.target.coordinate.y.px", 0),
            intent.getIntExtra("key.target.view.height.px", 0),
            intent.getIntExtra("key.target.view.width.px", 0),
        )
    }

    override fun onResume() {
        Log.d(tag, "onResume()")
        super.onResume()

        // The first resume arms the flag; the next resume, after the user has left and returned,
        // logs a close and finishes.
        if (finishPending) {
            Log.d(tag, "FirstTipActivity Finish now")
            FireBaseTracker.getInstance(this).logTutorialClosed()
            finishPending = false
            finish()
        } else {
            finishPending = true
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Deliberate exits set isFinishing, so only leaving by other means, such as the home key,
        // is logged here.
        if (!isFinishing) {
            Log.d(tag, "User left activity")
            FireBaseTracker.getInstance(this).logTutorialClosed()
        }
    }
}
