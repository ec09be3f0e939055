/*
 * Callback taking one argument and returning nothing, used by runWithLockedState.
 */
package openlight.co.lib.utils;

public interface VoidCallback1<T1> {
    void call(T1 param1);
}
