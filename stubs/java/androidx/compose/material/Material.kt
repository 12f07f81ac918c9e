/*
 * Stand-in for androidx.compose.material (Compose Material, not served): the members the app's
 * Compose screens call (MaterialTheme with its colors, Text, Button, ButtonDefaults, TextButton,
 * TopAppBar, Icon, IconButton, Divider, CircularProgressIndicator, AlertDialog), drawn with the
 * served compose foundation, ui and runtime 1.4.3.
 */
package androidx.compose.material

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * The theme colours the screens read and override.
 */
data class Colors(
    val primary: Color,
    val background: Color
)

/**
 * Colors keeps only primary and background, which Material's Colors extends with secondary,
 * surface, error and on- colours; both defaults match Material's light palette.
 */
private val LocalColors = staticCompositionLocalOf { Colors(primary = Color(0xFF6200EE), background = Color.White) }

private val LocalContentColor = staticCompositionLocalOf { Color.Black }

object MaterialTheme {
    val colors: Colors
        @Composable
        @ReadOnlyComposable
        get() = LocalColors.current
}

/**
 * Sets only the colours; Material's MaterialTheme also takes typography and shapes and provides a
 * body1 text style, content alpha and ripple to its content.
 */
@Composable
fun MaterialTheme(colors: Colors = MaterialTheme.colors, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalColors provides colors, content = content)
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null
) {
    BasicText(text = text, modifier = modifier, style = textStyle(color, fontSize, fontWeight))
}

@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    inlineContent: Map<String, InlineTextContent> = mapOf()
) {
    BasicText(
        text = text, modifier = modifier, style = textStyle(color, fontSize, fontWeight),
        inlineContent = inlineContent
    )
}

@Composable
private fun textStyle(color: Color, fontSize: TextUnit, fontWeight: FontWeight?): TextStyle {
    // No theme text style is merged here, so an unset size or weight takes BasicText defaults, not
    // the theme's body1 as in Material's Text.
    val textColor = if (color != Color.Unspecified) color else LocalContentColor.current
    return TextStyle(color = textColor, fontSize = fontSize, fontWeight = fontWeight)
}

/**
 * The background and content colours of a button.
 */
class ButtonColors(val backgroundColor: Color, val contentColor: Color)

object ButtonDefaults {
    /**
     * Content defaults to white here, where Material uses contentColorFor the background, and no
     * disabled colours are taken.
     */
    @Composable
    fun buttonColors(
        backgroundColor: Color = MaterialTheme.colors.primary,
        contentColor: Color = Color.White
    ): ButtonColors = ButtonColors(backgroundColor, contentColor)
}

/**
 * Defaults to a square shape with no elevation or minimum size, unlike Material's Button with its
 * small rounded shape and 64 by 36 dp minimum.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RectangleShape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    content: @Composable RowScope.() -> Unit
) {
    val background = if (enabled) colors.backgroundColor else colors.backgroundColor.copy(alpha = 0.12f)
    CompositionLocalProvider(LocalContentColor provides colors.contentColor) {
        Row(
            modifier = modifier
                .clip(shape)
                .background(background, shape)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.primary) {
        Row(
            modifier = modifier
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}

@Composable
fun TopAppBar(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Material's TopAppBar fills with primarySurface and adds 4dp elevation; this one uses the
    // theme background.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(MaterialTheme.colors.background)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

@Composable
fun IconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current
) {
    Image(
        painter = rememberVectorPainter(imageVector),
        contentDescription = contentDescription,
        modifier = modifier.size(24.dp),
        colorFilter = if (tint != Color.Unspecified) ColorFilter.tint(tint) else null
    )
}

/**
 * Material's Divider defaults to onSurface at 12% alpha rather than light grey.
 */
@Composable
fun Divider(
    modifier: Modifier = Modifier,
    color: Color = Color.LightGray,
    thickness: Dp = 1.dp
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(thickness)
            .background(color)
    )
}

/**
 * A ring in the primary colour, drawn still.
 */
@Composable
fun CircularProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colors.primary,
    strokeWidth: Dp = 4.dp
) {
    Canvas(modifier = modifier.size(40.dp)) {
        val stroke = strokeWidth.toPx()
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 270f,
            useCenter = false,
            style = Stroke(width = stroke)
        )
    }
}

@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null
) {
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = modifier
                .background(Color.White)
                .padding(24.dp)
        ) {
            title?.invoke()
            text?.let {
                Box(modifier = Modifier.padding(top = 16.dp, bottom = 16.dp)) { it() }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                dismissButton?.invoke()
                confirmButton()
            }
        }
    }
}
