package app.inject;

import g6.a_2;

/**
 * Marker interface extending the provider type.
 */
public interface ScopedProvider<T> extends a_2<T> {}
