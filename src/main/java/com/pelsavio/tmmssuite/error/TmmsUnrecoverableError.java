/*
 * Unchecked Error type that carries a message for failures the app cannot recover from.
 */
package com.pelsavio.tmmssuite.error;

public final class TmmsUnrecoverableError extends Error {

	public TmmsUnrecoverableError(final String detailMessage) {
		super(detailMessage);
	}
}
