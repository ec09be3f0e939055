/*
 * Turns the SDK's CaptureRequest.Key and CaptureResult.Key descriptors into platform camera2 keys
 * by invoking the platform Key(String, Class) constructor through reflection with the descriptor's
 * name and class. Each created key is cached under the identity hash of its descriptor, so later
 * lookups skip reflection. One instance is built when the class loads and is reached through
 * get(). On a reflection failure the error is logged, null is returned and nothing is cached, so
 * the next call tries again.
 */
package openlight.co.lightsdk.camera2;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Internal class used by the sdk to create and cache the platform vendor keys.
 */
class KeyMapperInternal {

    private static final String TAG = "KeyMapperInternal";

    public static KeyMapperInternal get(){return sInstance;}

    private static final KeyMapperInternal sInstance;
    static {
        sInstance = new KeyMapperInternal();
    }

    /**
     * Keyed by System.identityHashCode of the descriptor object rather than by equals; values are
     * platform keys held as Object and cast back to the requested type.
     */
    private final HashMap<Integer,Object> mVendorCaptureRequestKeyMap;
    private final HashMap<Integer,Object> mVendorCaptureResultKeyMap;

    private KeyMapperInternal(){
        mVendorCaptureRequestKeyMap = new HashMap<>();
        mVendorCaptureResultKeyMap = new HashMap<>();
    }

    <T>android.hardware.camera2.CaptureRequest.Key<T> getVendorRequestKey(CaptureRequest.Key<T> key) {
        if(mVendorCaptureRequestKeyMap.containsKey(System.identityHashCode(key))) {
            return (android.hardware.camera2.CaptureRequest.Key<T>) mVendorCaptureRequestKeyMap
                    .get(System.identityHashCode(key));
        }

        try {
            // getConstructor finds only a public constructor; if none matches,
            // NoSuchMethodException lands in the catch below.
            Constructor c = android.hardware.camera2.CaptureRequest.Key.class
                    .getConstructor(String.class, Class.class);
            android.hardware.camera2.CaptureRequest.Key<T> cKey
                    = (android.hardware.camera2.CaptureRequest.Key<T>) c.newInstance(key.mName, key
                    .mClassType);
            mVendorCaptureRequestKeyMap.put(System.identityHashCode(key),cKey);

            return cKey;
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException
                | IllegalAccessException e) {
            Log.d(TAG, "Exception found while creating key: " + e);
        }

        return null;
    }

    <T>android.hardware.camera2.CaptureResult.Key<T> getVendorResultKey(CaptureResult.Key<T> key) {
        // Same caching as the request path but with a separate map, so a request descriptor and a
        // result descriptor never share an entry.
        if(mVendorCaptureResultKeyMap.containsKey(System.identityHashCode(key))) {
            return (android.hardware.camera2.CaptureResult.Key<T>) mVendorCaptureResultKeyMap
                    .get(System.identityHashCode(key));
        }

        try {
            Constructor c = android.hardware.camera2.CaptureResult.Key.class
                    .getConstructor(String.class, Class.class);
            android.hardware.camera2.CaptureResult.Key<T> cKey
                    = (android.hardware.camera2.CaptureResult.Key<T>) c.newInstance(key.mName, key
                    .mClassType);
            mVendorCaptureResultKeyMap.put(System.identityHashCode(key),cKey);
            Log.d(TAG, "Vendor Key: " + cKey);

            return cKey;
        } catch (InstantiationException | InvocationTargetException | NoSuchMethodException
                | IllegalAccessException e) {
            Log.d(TAG, "Exception found while creating key: " + e);
        }

        return null;
    }

}
