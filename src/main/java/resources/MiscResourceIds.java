/*
 * Holds one int constant, resA, whose value differs from ResourceIds.resA's value.
 */
package resources;

public final class MiscResourceIds {
    public static final int resA = 2131951637;
}
