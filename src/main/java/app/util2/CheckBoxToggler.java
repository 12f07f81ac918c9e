/*
 * Makes a whole row layout act as the click area for its checkbox. bindToggleClick builds a
 * listener that flips the checkbox, and setClickListener attaches it to the row layout.
 */
package app.util2;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class CheckBoxToggler {
    private CheckBox checkBox;
    private final LinearLayout fallbackTarget = null;
    private RelativeLayout target;

    public CheckBoxToggler(RelativeLayout target, CheckBox checkBox) {
        this.target = target;
        this.checkBox = checkBox;
    }

    /**
     * Tapping anywhere on the row inverts the checkbox's current checked state.
     */
    public void bindToggleClick() {
        setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        // Without a checkbox or a listener, nothing is attached.
        if (this.checkBox == null || onClickListener == null) {
            return;
        }
        RelativeLayout relativeLayout = this.target;
        // The RelativeLayout target takes precedence; the LinearLayout is consulted only when the
        // target is null.
        if (relativeLayout == null) {
            LinearLayout linearLayout = this.fallbackTarget;
            if (linearLayout == null) {
                return;
            }
            linearLayout.setOnClickListener(onClickListener);
            return;
        }
        relativeLayout.setOnClickListener(onClickListener);
    }
}
