/*
 * Label, click action (default no-op) and arrow flag for one dialog button.
 */
package com.pelsavio.tmmssuite.ui.composable

data class DialogButtonParams(
    val btnText: String,
    val onBtnClicked: () -> Unit = {},
    val showArrow: Boolean = false
)
