/*
 * An empty final holder class with no members and no behavior.
 */
package com.pelsavio.billingsecurity.common;

public final class BillingFlags {
}
