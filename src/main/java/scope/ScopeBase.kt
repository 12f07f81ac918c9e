package scope

/**
 * The common root of the scope types.
 */
interface ScopeBase
