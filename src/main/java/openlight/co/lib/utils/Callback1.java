package openlight.co.lib.utils;

public interface Callback1<R,T> {
    // used as a type safe runnable with result
    R call(T t);
}
