/*
 * Stores typed settings in a SharedPreferences instance and reads them back with per-key defaults,
 * encoding other objects as JSON strings through Gson. Primitive reads fall back to protected
 * default hooks that subclasses can override. An object read that finds no stored string builds a
 * default once per key, trying createDefaultValue, then a static CREATOR field on the class, then
 * a no-arg constructor, and caches it. Writes made inside withBroadcast also send an Intent
 * broadcast when a subclass supplies an action. All change listeners share one SharedPreferences
 * callback, registered when the first listener is added and removed when the last one goes.
 */
package openlight.co.lib.content;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;

/** SharedPreferences wrapper with type-safe get/set and optional Creator-based default values. */
public class LocalPrefs implements Prefs {
        private static final String TAG = "LocalPrefs";
        private static final String FIELD_NAME_CREATOR = "CREATOR";
        private final SharedPreferences mPrefs;
        /**
         * A set, so registering the same listener twice counts once; its size decides whether the
         * shared callback is attached.
         */
        private final HashSet<OnPreferenceChangeListener> mListeners = new HashSet<>();
        /**
         * One SharedPreferences callback passes each change to every registered listener, with
         * this wrapper as the source. The callback is kept in a field because SharedPreferences
         * holds its listeners weakly. It iterates over a copy, so a listener can register or
         * unregister listeners during its callback.
         */
        private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener = (preferences, key) -> {
            for (OnPreferenceChangeListener listener : new HashSet<>(this.mListeners)) {
                listener.onPreferenceChanged(this, key);
            }
        };
        /**
         * True only while withBroadcast runs its Runnable; every put and remove checks it after
         * writing.
         */
        private boolean mBroadcastingChanges;
        /**
         * One shared Gson instance; each use below synchronizes on it.
         */
        private final Gson mGson = new Gson();
        /**
         * Holds the default object built per key, keyed by key alone, so a later getValue for the
         * same key with a different class receives the first cached object.
         */
        private final Map<String, Object> mDefaultsCache;

        public LocalPrefs(SharedPreferences preferences) {
            this.mDefaultsCache = Collections.synchronizedMap(new HashMap<>());
            this.mPrefs = preferences;
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background;
         * the broadcast follows the write.
         */
        public void putValue(String key, String value) {
            this.mPrefs.edit().putString(key, value).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, value);
            }

        }

        public void putValue(String key, int value) {
            this.mPrefs.edit().putInt(key, value).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, value);
            }

        }

        public void putValue(String key, long value) {
            this.mPrefs.edit().putLong(key, value).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, value);
            }

        }

        public void putValue(String key, float value) {
            this.mPrefs.edit().putFloat(key, value).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, value);
            }

        }

        public void putValue(String key, boolean value) {
            this.mPrefs.edit().putBoolean(key, value).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, value);
            }

        }

        /**
         * Gson turns the object into JSON, which goes through the String overload, so inside
         * withBroadcast the broadcast carries the JSON text rather than the object.
         */
        public void putValue(String key, Object value) {
            String json;
            synchronized(this.mGson) {
                json = this.mGson.toJson(value);
            }

            this.putValue(key, json);
        }

        /**
         * The default is computed first and used only when the key has no stored value.
         */
        public String getStringValue(String key) {
            String defaultValue = this.getDefaultStringValue(key);
            return this.mPrefs.getString(key, defaultValue);
        }

        public int getIntValue(String key) {
            int defaultValue = this.getDefaultIntValue(key);
            return this.mPrefs.getInt(key, defaultValue);
        }

        public long getLongValue(String key) {
            long defaultValue = this.getDefaultLongValue(key);
            return this.mPrefs.getLong(key, defaultValue);
        }

        public float getFloatValue(String key) {
            float defaultValue = this.getDefaultFloatValue(key);
            return this.mPrefs.getFloat(key, defaultValue);
        }

        public boolean getBooleanValue(String key) {
            boolean defaultValue = this.getDefaultBooleanValue(key);
            return this.mPrefs.getBoolean(key, defaultValue);
        }

        /**
         * An empty or null string counts as no stored object: an unset unknown key yields the
         * default "", and "locked_names" yields null, so both reach getDefaultValue instead of
         * Gson.
         */
        public <T> T getValue(String key, Class<T> clazz) {
            String json = this.getStringValue(key);
            if(TextUtils.isEmpty(json)) {
                return this.getDefaultValue(key, clazz);
            } else {
                synchronized(this.mGson) {
                    return this.mGson.fromJson(json, clazz);
                }
            }
        }

        /**
         * Removal is broadcast with a null value.
         */
        public void removeValue(String key) {
            this.mPrefs.edit().remove(key).apply();
            if(this.mBroadcastingChanges) {
                this.broadcastPrefChanged(key, null);
            }

        }

        /**
         * add() returns false for a duplicate, so only the change from zero to one listener
         * attaches the shared callback.
         */
        public void registerChangeListener(OnPreferenceChangeListener listener) {
            if(this.mListeners.add(listener) && this.mListeners.size() == 1) {
                this.mPrefs.registerOnSharedPreferenceChangeListener(this.mSharedPrefsListener);
            }

        }

        /**
         * Only removing the last listener detaches the shared callback; removing an unknown
         * listener does nothing.
         */
        public void unregisterChangeListener(OnPreferenceChangeListener listener) {
            if(this.mListeners.remove(listener) && this.mListeners.isEmpty()) {
                this.mPrefs.unregisterOnSharedPreferenceChangeListener(this.mSharedPrefsListener);
            }

        }

        /**
         * The finally block clears the flag even if the Runnable throws.
         */
        public void withBroadcast(Runnable runnable) {
            try {
                this.mBroadcastingChanges = true;
                runnable.run();
            } finally {
                this.mBroadcastingChanges = false;
            }

        }

        /**
         * Unlisted keys default to an empty string, which getValue treats as missing.
         */
        protected String getDefaultStringValue(String key) {
            switch(key) {
                case "device_haptic_setting":
                    return "normal";
                case "qualityFtuState":
                    return "start";
                case "locked_names":
                    return null;
                case "dream_processing_setting":
                    return "on";
                case "image_encryption_setting":
                    return "off";
                default:
                    return "";
            }
        }

        /**
         * A null result is cached as well, so a key whose default could not be built keeps
         * returning null without retrying.
         */
        protected <T> T getDefaultValue(String key, Class<T> clazz) {
            if(this.mDefaultsCache.containsKey(key)) {
                return (T) this.mDefaultsCache.get(key);
            } else {
                Object object = this.createDefaultValue(key);
                if(object == null) {
                    try {
                        // getDeclaredField sees only fields declared on clazz itself, not
                        // inherited ones.
                        Field creator = clazz.getDeclaredField(FIELD_NAME_CREATOR);
                        // The field must be static, and its declared type must be Creator or a
                        // supertype of it, so the cast below holds.
                        if(Modifier.isStatic(creator.getModifiers())
                                && creator.getType().isAssignableFrom(Creator.class)) {
                            object = ((Creator) creator.get(null)).createForKey(key);
                        }
                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        // A missing or inaccessible CREATOR is logged and the constructor fallback
                        // is tried next.
                        LogUtil.w(TAG, "Couldn't access CREATOR field", e);
                    }
                }

                if(object == null) {
                    try {
                        // Needs an accessible no-argument constructor; failure is logged and
                        // leaves the default null.
                        object = clazz.newInstance();
                    } catch (IllegalAccessException | InstantiationException e) {
                        LogUtil.w(TAG, "Couldn't call newInstance()", e);
                    }
                }

                this.mDefaultsCache.put(key, object);
                return (T) object;
            }
        }

        protected float getDefaultFloatValue(String key) {
            return 0.0F;
        }

        protected int getDefaultIntValue(String key) {
            return 0;
        }

        protected long getDefaultLongValue(String key) {
            return 0L;
        }

        protected boolean getDefaultBooleanValue(String key) {
            // All listed keys, and any other key, default to false.
            switch(key) {
                case "gallery_show_tutorial":
                case "ftu_edit_user":
                case "use_metric_units":
                    return false;
                default:
                    return false;
            }
        }

        /**
         * Returning null here sends getDefaultValue on to the CREATOR field and then the
         * constructor.
         */
        protected <T> T createDefaultValue(String key) {
            return null;
        }

        /**
         * A null action turns off broadcasting, even inside withBroadcast.
         */
        protected String getActionPrefChanged() {
            return null;
        }

        /**
         * With null, sendBroadcast asks receivers for no permission.
         */
        protected String getPermissionPrefChanged() {
            return null;
        }

        protected String tag() {
            return TAG;
        }

        /**
         * Primitive values arrive boxed, such as Integer, which is Serializable, so one extra type
         * covers every overload.
         */
        private void broadcastPrefChanged(String key, Serializable value) {
            String action = this.getActionPrefChanged();
            if(action != null) {
                Intent intent = new Intent();
                intent.setAction(action);
                // Lets receivers in stopped packages receive the change.
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("cam_pref_key", key);
                intent.putExtra("cam_pref_value", value);
                Utils.getApp().sendBroadcast(intent, this.getPermissionPrefChanged());
                LogUtil.d(this.tag(), "Send Broadcast Event called with action: " + action + " " + key + " -> " + value);
            }

        }

        /**
         * A value class can expose a static CREATOR of this type to supply a per-key default when
         * nothing is stored.
         */
        public interface Creator<T> {
            T createForKey(String key);
        }
}
