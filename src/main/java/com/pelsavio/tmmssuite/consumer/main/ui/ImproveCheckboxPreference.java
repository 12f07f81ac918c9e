/*
 * CheckBoxPreference whose bind step lets the title wrap, writes and then hides the summary, and
 * swaps the checkbox drawable, sized to the intrinsic size of the btn_check_box bitmap.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import app.util2.LinkTouchMethod;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Customized CheckBoxPreference with a multi-line title, a hidden summary
 * and a customized checkbox drawable.
 */
public class ImproveCheckboxPreference extends CheckBoxPreference {
    /**
     * Applied on bind only when greater than zero; the initial -1 means no resource.
     */
    private int summaryResId = -1;
    private CharSequence summaryText = null;

    public ImproveCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImproveCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Kept in a field so that onBindViewHolder can write it again after the superclass binds.
     */
    public void setSummaryText(CharSequence summary) {
        summaryText = summary;
        super.setSummary(summary);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        title.setSingleLine(false);
        title.setEllipsize(null);

        TextView summaryTextView = (TextView) holder.findViewById(android.R.id.summary);
        // When both are set, summaryText is written last and wins over the resource.
        if (summaryResId > 0) {
            summaryTextView.setText(summaryResId);
        }
        if (summaryText != null) {
            summaryTextView.setText(summaryText);
        }

        // Link handling and a no-op click listener are attached before the summary is hidden with
        // GONE.
        summaryTextView.setMovementMethod(LinkTouchMethod.getInstance());
        summaryTextView.setClickable(true);
        summaryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not do anything to disable the default behavior
            }
        });
        // Hide the summary no matter it is null or not.
        summaryTextView.setVisibility(View.GONE);

        // The cast to BitmapDrawable throws if that resource is not a bitmap. Any exception is
        // only printed, and the steps after the failing one are skipped.
        try {
            CheckBox checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
            // customized drawable for the checkbox
            checkBox.setButtonDrawable(R.drawable.cb_common);
            checkBox.setClickable(true);

            BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.btn_check_box);

            int checkBoxHeight = drawable.getIntrinsicHeight();
            int checkBoxWidth = drawable.getIntrinsicWidth();
            // LinearLayout params replace the checkbox's existing layout params, with the bitmap's
            // intrinsic width and height in pixels.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(checkBoxWidth, checkBoxHeight);
            checkBox.setLayoutParams(layoutParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
