/*
 * Holds an action string; the empty companion object can take companion extensions.
 */
package action2

class ActionWrapper(val action: String) {
    companion object
}
