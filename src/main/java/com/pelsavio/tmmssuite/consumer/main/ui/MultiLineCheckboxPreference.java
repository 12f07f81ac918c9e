/*
 * A checkbox preference whose title wraps onto several lines instead of being cut off with an
 * ellipsis, and whose checkbox uses a custom button drawable. The checkbox is given a fixed size
 * equal to the intrinsic size of a second, bitmap drawable. The restyling runs every time a row is
 * bound, after the base class has bound it.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class MultiLineCheckboxPreference extends CheckBoxPreference {

    public MultiLineCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MultiLineCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {

        super.onBindViewHolder(holder);

        TextView tv = ((TextView) holder.findViewById(android.R.id.title));
        tv.setSingleLine(false);
        tv.setEllipsize(null);

        // If restyling the checkbox fails, for example because that resource is not a
        // BitmapDrawable, the error is printed and swallowed, so the row still shows with its
        // wrapped title.
        try {
            CheckBox checkBox = (CheckBox) holder.findViewById(android.R.id.checkbox);
            checkBox.setButtonDrawable(R.drawable.cb_common);

            BitmapDrawable bDrawable = (BitmapDrawable) this.getContext().getResources().getDrawable(R.drawable.btn_check_box);

            int height = bDrawable.getIntrinsicHeight();
            int paddingWidth = bDrawable.getIntrinsicWidth();

            // The width and height come from the bitmap's intrinsic size, so the checkbox takes
            // exactly that size in the row's LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(paddingWidth, height);
            checkBox.setLayoutParams(params);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
