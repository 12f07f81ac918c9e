/*
 * Declares an empty final class with no members.
 */
package com.lanretix.android.lola.client.oidc;

public final class OidcHelper {
}
