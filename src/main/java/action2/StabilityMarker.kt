/*
 * Declares a marker type with no members or state.
 */
package action2

class StabilityMarker
