/*
 * Scope and its nested Reader2 both extend ScopeBase; Reader2 does not extend Scope.
 */
package scope

interface Scope : ScopeBase {
    interface Reader2: ScopeBase
}
