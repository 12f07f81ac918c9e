/*
 * Draws the logout screen, showing either a confirmation dialog or a progress spinner depending on
 * the activity's loading flag. The flag is observed as Compose state, so when onLogout sets it to
 * true the screen recomposes to the spinner. The request code picks the texts: 1001 shows
 * unsubscribe texts and an arrow on the confirm button, and any other code shows logout texts. The
 * buttons call back into the activity, and with a null activity they do nothing.
 */
package com.pelsavio.tmmssuite.consumer.main.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.ui.composable.CustomAlertDialog
import com.pelsavio.tmmssuite.ui.composable.DialogButtonParams

@Composable
fun LolaLogoutScreen(
    activity: LolaLogoutActivity?,
    context: Context,
    loadingState: MutableLiveData<Boolean>,
    requestCode: Int
) {
    // The value is nullable, so the check below uses == true and treats null as not loading.
    val isLoading by loadingState.observeAsState()

    // Only the primary and background colors are replaced; the theme's other colors are kept.
    MaterialTheme(
        colors = MaterialTheme.colors.copy(primary = Color(0xFFFF5722), background = Color.White)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (isLoading == true) {
                // The test tags let UI tests find the spinner and the dialog.
                CircularProgressIndicator(
                    modifier = Modifier
                        .width(29.dp)
                        .testTag("Lola logout indicator")
                )
            } else {
                // 1001 is the unsubscribe request, anything else a plain logout
                CustomAlertDialog(modifier = Modifier.testTag("Lola logout dialog"),
                    title = context.getString(
                        if (requestCode != 1001) R.string.auid_logout_dlg_title else R.string.auid_unsubscribe_dlg_title),
                    message = context.getString(
                        if (requestCode != 1001) R.string.auid_logout_dlg_desc else R.string.auid_unsubscribe_dlg_desc),
                    positiveBtnParams = DialogButtonParams(
                        btnText = context.getString(R.string.auid_logout_button_text),
                        onBtnClicked = { activity?.onLogout() }, showArrow = requestCode == 1001),
                    negativeBtnParams = DialogButtonParams(
                        btnText = context.getString(R.string.cancel),
                        onBtnClicked = { activity?.onCancel() }))
            }
        }
    }
}
