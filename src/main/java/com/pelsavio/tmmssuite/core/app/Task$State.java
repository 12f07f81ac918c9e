package com.pelsavio.tmmssuite.core.app;

/**
 * Ordinals follow declaration order: Standby is 0 and Error is 5.
 */
public enum Task$State {
    Standby,
    Running,
    Canceling,
    Cancelled,
    Done,
    Error
}
