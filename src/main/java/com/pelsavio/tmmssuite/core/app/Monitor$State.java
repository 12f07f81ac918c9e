package com.pelsavio.tmmssuite.core.app;

/**
 * Unknown is declared first, so its ordinal is 0.
 */
public enum Monitor$State {
    Unknown,
    Standby,
    Starting,
    Running,
    Stopping,
}
