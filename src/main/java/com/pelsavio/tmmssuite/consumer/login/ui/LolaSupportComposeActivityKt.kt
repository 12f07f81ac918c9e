/*
 * Builds a Compose support screen that shows an error message and a list of help links.
 * LolaSupport composes a top bar, a grey-headed section with the error text, and a section of
 * rows. Link rows pass a URL to LolaSupportActions.openUri. The single action row calls
 * onCollectLogRequested. The action row's label and enabled state depend on the log collection
 * state. The composables share state only through the MutableLiveData objects passed in, which
 * they read or observe but never set.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.MutableLiveData
import com.pelsavio.tmmssuite.oemkddi.jp.R

/**
 * Root screen. Strings are resolved through the passed context, not LocalContext, so that context
 * must be able to load these resources. logCollectState defaults to a fresh STOPPED holder when
 * the caller supplies none.
 */
@Composable
fun LolaSupport(
    context: Context,
    actions: LolaSupportActions,
    lolaError: MutableLiveData<String>,
    logCollectState: MutableLiveData<LogCollectStates> = MutableLiveData(LogCollectStates.STOPPED)
) {
    // Subscribes to lolaError, so a new posted message recomposes this screen. A null value
    // (nothing set yet) is rendered as an empty string below.
    val lolaErrorString = lolaError.observeAsState()

    // Only primary and background are overridden. Every other color is inherited from the
    // enclosing MaterialTheme.
    val customColorPalette = MaterialTheme.colors.copy(
        primary = Color(0xFFFF5722),
        background = Color.White
    )

    MaterialTheme(colors = customColorPalette) {
        Column (
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {

            LolaTopBar(context.getString(R.string.lola_support_title), true)
            // Holds two items: the error section, then the solutions section with its links and
            // log action.
            LazyColumn(Modifier) {
                item{
                    LolaSupportSectionTitle(context.getString(R.string.lola_support_getmsg_title))
                    Box(Modifier.background(Color.White).fillMaxSize(), Alignment.TopStart) {
                        // The large padding (75dp vertical, 50dp horizontal) sets the height of
                        // the error block even when the text is empty.
                        Text(
                            modifier = Modifier
                                .testTag("Lola Error String") // Retrieve this node with `onNodeWithTag("Lola Error String")` in Jetpack Compose UI Test
                                .padding(vertical = 75.dp, horizontal = 50.dp),
                            text = lolaErrorString.value?:"",
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Normal,
                        )
                    }
                }
                item {
                    Column (verticalArrangement = Arrangement.SpaceEvenly, horizontalAlignment = Alignment.Start) {
                        LolaSupportSectionTitle(context.getString(R.string.lola_support_solution_title))
                        LolaSupportKBLink(actions, context.getString(R.string.lola_support_faq), context.getString(R.string.lola_support_faq_url))
                        LolaSupportKBLink(actions, context.getString(R.string.lola_support_contact_support), context.getString(R.string.lola_support_contact_support_url))
                        // The value is read directly rather than through observeAsState, so
                        // LolaSupport does not subscribe to logCollectState. A new state shows
                        // only when LolaSupport recomposes for another reason, such as lolaError
                        // changing.
                        var stdout = logCollectState.value
                        when (stdout) {
                            // While collecting, the row offers stop-and-upload with no subtitle,
                            // and it stays clickable through the default holder.
                            LogCollectStates.COLLECTING -> {
                                LolaSupportActionLink(actions, context.getString(R.string.stop_and_upload_log))
                            }
                            // While uploading, the start label is shown, but a new
                            // MutableLiveData(false) turns the row grey and ignores clicks.
                            LogCollectStates.UPLOADING -> {
                                LolaSupportActionLink(actions, context.getString(R.string.start_collect_log), context.getString(R.string.preference_send_log_discription), MutableLiveData(false))
                            }
                            else -> {
                                // STOPPED, null or any other state shows the enabled start row
                                // with its description. All three branches call the same
                                // onCollectLogRequested; only the label and enabled state differ.
                                LolaSupportActionLink(actions, context.getString(R.string.start_collect_log), context.getString(R.string.preference_send_log_discription))
                            }
                        }
                        LolaSupportKBLink(actions, context.getString(R.string.lola_support_maintenance_info), context.getString(R.string.lola_support_maintenance_info_url))
                    }
                }
            }
        }
    }
}


/**
 * Draws the app bar. Both parameters have defaults, so a bare call gives an empty title and no
 * close button.
 */
@Composable
fun LolaTopBar(text: String = "", showCloseButton:Boolean=false) {
    TopAppBar(
        Modifier
    ){
        Box (
            modifier = Modifier.fillMaxSize()
        )
        {
            if (showCloseButton) {
                // The safe cast yields null when the composition's context is not an Activity. In
                // that case the close click does nothing instead of throwing.
                val context = LocalContext.current as? Activity

                IconButton(
                    onClick = {
                        context?.finish()
                    },
                    modifier = Modifier
                        .align(Alignment.CenterStart) // Pin the Icon to the left edge
                        .padding(all = 0.dp) // Apply padding as needed,
                        .testTag("Close Button"), // Able to use onNodeWithTag("Close Button") in Compose UI tests
                    content = { // Content item with a composable lambda
                        Icon(
                            imageVector = Icons.Default.Close,
                            tint = Color.Black,

                            contentDescription = ""
                        )
                    }
                )
            }

            // This full-size box is placed over the whole bar, so the title stays centered whether
            // or not the close button is present.
            Box (
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ){
                Text(
                    text = text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("Title") // Apply the testTag Modifier to test the text content of a composable with `onNodeWithTag("Title")`
                )
            }
        }

    }
}

/**
 * Renders a tappable row with an optional subtitle. The clickable holder decides the enabled
 * state; its default is a new holder set to true.
 */
@Composable
fun LolaSupportActionLink(actions: LolaSupportActions, mainTitle: String = "", subTitle: String = "", clickable: MutableLiveData<Boolean> = MutableLiveData(true)) {
    // Comparing with == true makes a null LiveData value count as not clickable.
    val isReallyClickable = clickable.observeAsState().value == true
    Column(
        modifier = Modifier
            .testTag("Action Link") // Able to use onNodeWithTag("Action Link") in Compose UI tests
            .background(Color.White)
            .fillMaxWidth()
            .padding(vertical = 12.dp, horizontal = 0.dp)
            .clickable(isReallyClickable) { // Add a click event handler through a lambda
                // The same callback fires whatever the title says. Deciding between start and stop
                // is left to the LolaSupportActions implementation.
                actions.onCollectLogRequested()
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            modifier = Modifier
                .testTag("Action Link Title") // Able to retrieve node with `onNodeWithTag("Action Link Title")` for Jetpack Compose UI Test
                .padding(vertical = 4.dp, horizontal = 22.dp),
            text = mainTitle,
            color = if (isReallyClickable) Color.Black else Color.LightGray,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )

        // An empty subtitle drops the second Text entirely rather than leaving a blank line. The
        // COLLECTING row uses this.
        if (subTitle.isNotEmpty()) {
            Text(
                modifier = Modifier
                    .testTag("Action Link Subtitle") // Able to retrieve node with `onNodeWithTag("Action Link Subtitle")` for Jetpack Compose UI Test
                    .padding(vertical = 3.dp, horizontal = 22.dp),
                text = subTitle,
                color = if (isReallyClickable) Color.Black else Color.LightGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal
            )
        }

        Box(
            modifier = Modifier
                .weight(2f)
        )
    }

    // The divider sits outside the clickable Column, so tapping it does not trigger the action.
    Divider(
        color = Color.LightGray,
        thickness = 1.dp
    )
}

/**
 * Renders a row that opens an external link. Every tap forwards url unchanged to openUri,
 * including the empty default.
 */
@Composable
fun LolaSupportKBLink(actions: LolaSupportActions, text: String = "", url: String = "") {
    Row (
        modifier = Modifier
            .testTag("KB Link") // Able to use onNodeWithTag("KB Link") in Compose UI android tests
            .background(Color.White)
            .padding(vertical = 2.dp, horizontal = 0.dp)
            .fillMaxSize()
            .clickable { // Add a click event handler through a lambda
                actions.openUri(url)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 6 and 2 split the row width, so the text takes 6/8 (three quarters) and the icon
        // 2/8.
        Text(
            modifier = Modifier
                .testTag("KB Link Wording") // Able to retrieve node with `onNodeWithTag("KB Link Wording")` in Jetpack Compose UI Test
                .padding(vertical = 25.dp, horizontal = 22.dp)
                .weight(6f),
            text = text,
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,

            )

        // Inside its weighted slot, the icon is pushed to the end edge by CenterEnd alignment.
        Image(
            modifier = Modifier
                .padding(vertical = 25.dp, horizontal = 22.dp)
                .weight(2f),
            painter = painterResource(R.drawable.baseline_open_in_new_24),
            contentDescription = "Localized description",
            alignment = Alignment.CenterEnd
        )
    }

    // Each link draws its own bottom divider, so consecutive links are separated without a shared
    // list divider.
    Divider(
        color = Color.LightGray,
        thickness = 1.dp
    )
}

/**
 * Private header used for both sections of LolaSupport. It fills the width with a grey band behind
 * smaller, normal-weight text.
 */
@Composable
private fun LolaSupportSectionTitle(text: String = "")
{
    Box(Modifier.background(Color(0xEFEFEFEF)).fillMaxSize(), Alignment.TopStart)
    {
        Text(
            modifier = Modifier
                .padding(vertical = 15.dp, horizontal = 10.dp)
            ,
            text = text,
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,

            )
    }
}
