/*
 * Caps a ListView's measured height at a percentage of the screen height, read from a styleable
 * attribute. The constructors convert that attribute into a pixel limit once. onMeasure then
 * shrinks the incoming height spec to that limit while keeping its mode.
 */
package com.pelsavio.tmmssuite.wtp.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ListView
import resources.ListViewStyleable
import app.util2.LogTag
import app.util2.UiUtils

class ListViewWithMaxHeight : ListView {
    private val defaultHeightPercent = 85
    private val logTag = LogTag.buildTag(ListViewWithMaxHeight::class.java)
    /**
     * Holds -1 after reading when the attribute is absent, which selects defaultHeightPercent.
     */
    private var maxHeightPercent = 0 // [0, 100]
    private var maxHeight = 0 // in pixel

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (isInEditMode) return
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        if (isInEditMode) return
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        attrs?.let {
            val a =
                context.obtainStyledAttributes(attrs, ListViewStyleable.ListViewWithMaxHeight)
            maxHeightPercent =
                a.getInteger(ListViewStyleable.ListViewWithMaxHeightMaxHeightPercent, -1)
            a.recycle()
            // Example on an 800dp-tall screen: with the attribute absent, 85 * 800 / 100 = 680dp.
            // A value of 120 is first clamped to 100, giving 800dp.
            val maxHeightDp =
                if (maxHeightPercent < 0) (defaultHeightPercent * resources.configuration.screenHeightDp)
                    .toFloat() / 100.0f else {
                    if (maxHeightPercent > 100)
                        maxHeightPercent = 100
                    (maxHeightPercent * resources.configuration.screenHeightDp)
                        .toFloat() / 100.0f }
            // In edit mode or with null attrs this line is never reached, and maxHeight stays 0.
            maxHeight = UiUtils.dpToPxSafe(context, maxHeightDp)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        /**
         * Re-assgin heightMeasureSpec if maxHeight is legal
         */
        val middleHeightMeasureSpec: Int
        if (maxHeight >= 0) {
            // Takes the smaller of maxHeight and the parent's offered size, so AT_MOST 1200 with
            // maxHeight 900 becomes AT_MOST 900. While maxHeight is still 0, the size passed on is
            // 0.
            middleHeightMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(maxHeight.coerceAtMost(MeasureSpec.getSize(
                    heightMeasureSpec)),
                        View.MeasureSpec.getMode(heightMeasureSpec))
        } else {
            /**
             * maxHeight is illegal, use original value
             */
            middleHeightMeasureSpec = heightMeasureSpec
        }

        super.onMeasure(widthMeasureSpec, middleHeightMeasureSpec)
    }
}
