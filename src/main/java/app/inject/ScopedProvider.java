package app.inject;

import javax.inject.Provider;

/**
 * Marker interface extending the provider type.
 */
public interface ScopedProvider<T> extends Provider<T> {}
