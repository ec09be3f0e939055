package openlight.co.camera.utils;

/** Lazy lookup of a value, usually a singleton's get(). */
@FunctionalInterface
public interface Provider<T> {
    T get();
}
