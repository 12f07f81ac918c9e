/*
 * Builds the Compose sign-in screen for the Lola login flow, driven entirely by LiveData flags
 * that the caller owns and updates. LolaLoginScreen observes versionUpdated, lolaError and
 * mustRestartOnError and picks one of three views: an upgrade dialog, an error dialog, or the
 * sign-in column with logo, auth button, description, support button and settings link. Each
 * helper composable observes its own LiveData, so each part shows or hides on its own as its value
 * changes. Clicks go back to the activity, as LolaSupportCallbacks or through LolaLoginActivity
 * methods, or start other activities with the given context.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Process
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.MutableLiveData
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.pelsavio.tmmssuite.consumer.main.ui.LolaErrorSettingActivity
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.service.LicensePreferences
import com.pelsavio.tmmssuite.ui.composable.CustomAlertDialog
import com.pelsavio.tmmssuite.ui.composable.DialogButtonParams

/**
 * Draws the sign-in banner, using the app_name string from the SDK module as its content
 * description so accessibility services announce the app name.
 */
@Composable
private fun ProductLogo(context: Context, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.banner_lola_sign_in),
        contentDescription = context.getString(com.pelsavio.mars.marssdk.R.string.app_name),
        modifier = modifier
    )
}

/**
 * Shows a spinner while loadingState is true; otherwise shows a button whose only content is
 * imageBtnDrawable, and a click calls actions.onClose. A LiveData with no value yet takes the else
 * branch, but enabled requires an explicit false, so the button is drawn disabled until
 * loadingState is set. When actions is null, the click does nothing.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ToggleAuthButton(
    actions: LolaSupportCallbacks?,
    loadingState: MutableLiveData<Boolean>,
    imageBtnDrawable: Drawable?
) {
    val isLoading = loadingState.observeAsState()
    if (isLoading.value == true) {
        CircularProgressIndicator(
            modifier = Modifier
                .width(29.dp)
                .testTag("Lola Loading Indicator")
        )
    } else {
        Button(onClick = { actions?.onClose() },
            modifier = Modifier
                .semantics {
                    // Exposes the testTag below as a resource id, so UI automation tools outside
                    // Compose tests can find the button.
                    testTagsAsResourceId = true
                }
                .height(29.dp)
                .padding(0.dp)
                .testTag("Lola Auth Button"),
            enabled = isLoading.value == false,
            shape = RectangleShape,
            contentPadding = PaddingValues(
                horizontal = 0.dp,
                vertical = 0.dp
            )) {
            // Fixed at 200 by 29 dp with ContentScale.Fit, so the drawable is scaled to fit inside
            // that box without cropping.
            Image(
                painter = rememberDrawablePainter(imageBtnDrawable),
                contentDescription = null,
                modifier = Modifier
                    .width(200.dp)
                    .height(29.dp)
                    .padding(0.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Draws the button only when showSupportButtonData holds true; false or no value draws nothing.
 * getLogToken runs at click time, so the token sent is current when the support screen opens.
 */
@Composable
fun ToggleSupportButton(
    context: Context,
    actions: LolaSupportCallbacks?,
    showSupportButtonData: MutableLiveData<Boolean>
) {
    if (showSupportButtonData.observeAsState().value == true) {
        Button(onClick = {
            val intent = Intent(context, LolaSupportComposeActivity::class.java).apply {
                // When actions is null, the safe call yields null and the extra is stored as null.
                putExtra("lola_error_string", actions?.getLogToken())
            }
            context.startActivity(intent)
        },
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp)
                .testTag("Lola Support Button"),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = Color(0xFFFF5722),
                contentColor = Color.White
            )) {
            Text(
                text = context.getString(R.string.lola_support),
                modifier = Modifier
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }
}

/**
 * Shows the link only when showVelroVoConfig holds true. ClickableText passes the character offset
 * of the tap to clickAction, and the default ignores it.
 */
@Composable
fun ToggleVelroVoLink(
    context: Context,
    showVelroVoConfig: MutableLiveData<Boolean>,
    clickAction: (Int) -> Unit = {},
) {
    if (showVelroVoConfig.observeAsState().value == true) {
        ClickableText(
            buildAnnotatedString {
                withStyle(
                    style = SpanStyle(
                        color = Color.Blue,
                        textDecoration = TextDecoration.Underline
                    )
                )
                {
                    // The whole label is one styled span, so a tap at any offset reaches
                    // clickAction.
                    append(context.getString(R.string.LOLa_error_title))
                }
            },
            modifier = Modifier
                .testTag("Fake Lola Setting Link")
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
            onClick = clickAction
        )
    }
}

/**
 * The caller supplies every LiveData, so it alone decides which view shows. showVelroVoConfig
 * defaults to a fresh false LiveData, which keeps the settings link hidden unless a LiveData is
 * passed in.
 */
@Composable
fun LolaLoginScreen(
    activity: LolaLoginActivity?,
    context: Context,
    imageBtnDrawable: Drawable?,
    versionUpdated: MutableLiveData<Boolean>,
    loadingState: MutableLiveData<Boolean>,
    lolaError: MutableLiveData<String>,
    showSupportButtonData: MutableLiveData<Boolean>,
    mustRestartOnError: MutableLiveData<Boolean>,
    showVelroVoConfig: MutableLiveData<Boolean> = MutableLiveData(false)
) {
    // Observed once at the top, so a change to any of these three recomposes the whole screen. The
    // click lambda below reads restartOnError.value when tapped, so it sees the latest value, not
    // the one at composition.
    val versionUpdatedState = versionUpdated.observeAsState()
    val lolaErrorString = lolaError.observeAsState()
    val restartOnError = mustRestartOnError.observeAsState()
    // Copies the current theme colors and overrides only primary and background; the other colors
    // are kept.
    MaterialTheme(
        colors = MaterialTheme.colors.copy(
            primary = Color(0xFFFF5722),
            background = Color.White,
            )
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LolaTopBar(
                context.getString(R.string.sign_in),
                false
            )
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Order of precedence: a pending version update hides everything else, even an
                // error. An error hides the sign-in controls only when no update is pending.
                if (versionUpdatedState.value == true) {
                    // Upgrade Dialog
                    CustomAlertDialog(
                        modifier = Modifier.testTag("Lola Upgrade Dialog"),
                        title = context.getString(R.string.lola_login_upgrade_dlg_title),
                        message = context.getString(
                            R.string.lola_login_upgrade_dlg_desc,
                            context.getString(com.pelsavio.mars.marssdk.R.string.app_name)
                        ),
                        positiveBtnParams = DialogButtonParams(
                            btnText = context.getString(R.string.close),
                            onBtnClicked = { activity?.markVersionUpdateSeen() }
                        )
                    )
                    // Reset auspass
                    LicensePreferences.getInstance(context).run {
                        // This runs during composition, not in a click handler. It therefore
                        // repeats on every recomposition while versionUpdated stays true, not just
                        // once.
                        resetAuspassLatestEcTime()
                        resetAuspassLatestEcSuccessTime()
                    }
                } else {
                    // Both null and "" count as no error and show the sign-in controls. Any other
                    // string, such as "E01", opens the error dialog instead.
                    if (lolaErrorString.value.isNullOrEmpty()) {
                        Column(
                            modifier = Modifier
                                .testTag("Lola Login Operations"),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ProductLogo(context, modifier = Modifier.size(100.dp))
                            Spacer(modifier = Modifier.height(40.dp))
                            // The activity is passed as the LolaSupportCallbacks, so the auth button
                            // click calls its onClose.
                            ToggleAuthButton(activity, loadingState, imageBtnDrawable)
                            Text(
                                text = context.getString(
                                    R.string.lola_siginin_desc,
                                    context.getString(com.pelsavio.mars.marssdk.R.string.app_name)
                                ),
                                modifier = Modifier
                                    .padding(horizontal = 57.dp, vertical = 25.dp)
                                    .testTag("Lola Description"),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Normal
                            )
                            Spacer(modifier = Modifier.height(100.dp))
                            // The activity is passed as the callbacks here too, so the support
                            // button gets its log token from the activity.
                            ToggleSupportButton(context, activity, showSupportButtonData)
                            // The lambda ignores the tap offset and always opens
                            // LolaErrorSettingActivity with the screen's context.
                            ToggleVelroVoLink(
                                context,
                                showVelroVoConfig,
                                { context.startActivity(
                                    Intent(context, LolaErrorSettingActivity::class.java))
                                })
                        }
                    } else {
                        // The error text fills the placeholder in the dialog description string,
                        // so the user sees the raw value held in lolaError.
                        CustomAlertDialog(
                            modifier = Modifier.testTag("Lola Error Dialog"),
                            title = context.getString(R.string.lola_login_error_dlg_title),
                            message = context.getString(R.string.lola_login_error_dlg_desc, lolaErrorString.value),
                            positiveBtnParams = DialogButtonParams(
                                btnText = context.getString(R.string.ok),
                                onBtnClicked = {
                                    if (restartOnError.value == true) {
                                        // Restart required: close the task and end the process
                                        activity?.finishAndRemoveTask()
                                        // finishAndRemoveTask runs first to close the task.
                                        // Killing the process ends it at once, so nothing in this
                                        // lambda after this line takes effect.
                                        Process.killProcess(Process.myPid())
                                    } else {
                                        // On this path the process stays alive and control goes
                                        // back to the activity, which turns progress on before
                                        // clearing the error message. When activity is null, both
                                        // calls are skipped and the dialog stays as long as
                                        // lolaError is unchanged.
                                        activity?.setShowProgress(true)
                                        activity?.clearErrorMessage()
                                    }
                                  },
                            ),
                        )
                    }
                }
            }
        }
    }
}
