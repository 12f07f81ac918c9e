package app.inject;

import com.google.firebase.inject.Provider;

/**
 * Marker interface extending the provider type.
 */
public interface ScopedProvider<T> extends Provider<T> {}
