/*
 * An empty public final class with no members besides its default constructor.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

public final class EmptyStubSix {

}
