/*
 * Three states: stopped, collecting and uploading, with no behaviour of their own.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

enum class LogCollectStates {
    STOPPED,
    COLLECTING,
    UPLOADING
}
