/*
 * An Error that carries the given class name as its message.
 */
package com.pelsavio.tmmssuite.core.error;

public final class TmmsClassUnloadedError extends Error {
    public TmmsClassUnloadedError(String classname) {
        super(classname);
    }

}
