/*
 * Renders a Material alert dialog with a title, a message, a required confirm button and an
 * optional dismiss button, each set up by a DialogButtonParams. The confirm button can show its
 * label followed by a tinted arrow image. buildArrowText appends an inline-content marker under
 * the "arrowImage" key, and the inlineContent map under that same key supplies the 16sp
 * placeholder that draws the image.
 */
package com.pelsavio.tmmssuite.ui.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import resources.DrawableIds

@Composable
fun CustomAlertDialog(
    modifier: Modifier,
    title: String,
    message: String,
    positiveBtnParams: DialogButtonParams,
    negativeBtnParams: DialogButtonParams? = null
) {
    // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog open;
    // the caller must stop showing it from a button callback.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            val buttonModifier = Modifier.testTag("custom dialog Ok button")
            TextButton(
                onClick = positiveBtnParams.onBtnClicked,
                modifier = buttonModifier
            ) {
                if (positiveBtnParams.showArrow) {
                    // The arrow icon is drawn in the placeholder that buildArrowText appends after the text
                    val inlineContent = mapOf(
                        "arrowImage" to InlineTextContent(
                            Placeholder(
                                width = 16.sp,
                                height = 16.sp,
                                placeholderVerticalAlign = PlaceholderVerticalAlign.TextBottom
                            )
                        ) {
                            // The image is tinted with the theme's primary color so that the arrow
                            // matches the button text.
                            Image(
                                painter = painterResource(DrawableIds.arrowIcon),
                                contentDescription = "Arrow icon",
                                colorFilter = ColorFilter.tint(MaterialTheme.colors.primary),
                            )
                        }
                    )
                    Text(buildArrowText(positiveBtnParams.btnText), inlineContent = inlineContent)
                } else {
                    Text(text = positiveBtnParams.btnText)
                }
            }
        },
        modifier = modifier,
        dismissButton = negativeBtnParams?.let {
            // When negativeBtnParams is null, let yields null and the dialog has no dismiss
            // button.
            @Composable {
                // Test tags let UI tests find the Ok and Cancel buttons by name.
                val buttonModifier = Modifier.testTag("custom dialog Cancel button")
                TextButton(
                    onClick = negativeBtnParams.onBtnClicked,
                    modifier = buttonModifier
                ) {
                    Text(text = negativeBtnParams.btnText)
                }
            }
        },
        title = {
            Text(text = title)
        },
        text = {
            Text(text = message)
        }
    )
}

fun buildArrowText(text: String): AnnotatedString =
    buildAnnotatedString {
        append(text)
        // This key must equal the key in the inlineContent map, or no arrow is drawn.
        appendInlineContent("arrowImage")
    }
