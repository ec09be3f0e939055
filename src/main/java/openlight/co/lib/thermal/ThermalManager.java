package openlight.co.lib.thermal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import openlight.co.lib.utils.LogUtil;
import openlight.co.lib.utils.Utils;
import openlight.co.thermalmonitor.IThermalMonitorService;
import openlight.co.thermalmonitor.ThermalIntent;

/**
 * Tracks the thermal level reported by the Thermal Monitor service and notifies listeners.
 * This is a singleton class.
 */
public class ThermalManager {
    private static final String TAG = ThermalManager.class.getSimpleName();
    private static final ThermalManager sInstance = new ThermalManager();

    public static ThermalManager get(){
        return sInstance;
    }

    /**
     * List of listeners to this manager
     */
    private  final List<ThermalStateListener> mThermalStateListeners = new ArrayList<>();

    /**
     * Latest level update from thermal monitor service
     */
    private volatile ThermalIntent.Level mCurrentTemperature = ThermalIntent.Level.SAFE;

    /**
     * Receiver to read temperature levels from Thermal Monitor Service
     */
    private final BroadcastReceiver mThermalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "Received intent " + intent);
            ThermalIntent.Level level = null;
            if (mServiceBound) {
                level = readLevelFromService();
            }
            if (level == null) {
                Object extra = intent.getSerializableExtra("extra_thermal_level");
                if (extra instanceof ThermalIntent.Level) {
                    level = (ThermalIntent.Level) extra;
                }
            }
            if (level == null) {
                LogUtil.e(TAG, "Ignoring thermal update without a valid level");
                return;
            }
            mCurrentTemperature = level;

            LogUtil.d(TAG, "Got Temperature Update: " + mCurrentTemperature);
            notifyListeners();
        }
    };

    /**
     * Reference to the remote service; mServiceBound tells whether it is currently bound, and
     * mBindRequested whether a binding is held, connected or not, until unbindService.
     */
    private IThermalMonitorService mThermalMonitorService;
    private volatile boolean mServiceBound;
    private boolean mBindRequested;

    private ThermalManager(){
    }

    /**
     * Reads the current level from the bound thermal monitor service.
     * @return the level, or null if it could not be read
     */
    private ThermalIntent.Level readLevelFromService() {
        IThermalMonitorService service = mThermalMonitorService;
        if (service == null) {
            return null;
        }
        try {
            return ThermalIntent.Level.valueOf(service.getCurrentLevel());
        } catch (RemoteException | IllegalArgumentException | NullPointerException e) {
            LogUtil.e(TAG, "Cannot read level from Thermal Monitor Service", e);
            return null;
        }
    }

    /**
     * Connect to the remote thermal monitor service if not already bound.
     */
    private synchronized void init() {
        if (!mServiceBound) {
            LogUtil.i(TAG, "Attempting to bind to ThermalMonitorService");
            Intent i = new Intent("openlight.co.thermalmonitor.ThermalService");
            i.setPackage("openlight.co.thermalmonitor");
            mBindRequested = Utils.getApp().bindService(i, mRemoteServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Disconnect from the remote thermal monitor service.
     */
    private void release() {
        if (mBindRequested) {
            Utils.getApp().unbindService(mRemoteServiceConnection);
            mBindRequested = false;
            mServiceBound = false;
            LogUtil.i(TAG, "Disconnected from remote ThermalMonitorService");
        } else {
            LogUtil.i(TAG, "ThermalMonitorService not bound to release");
        }
    }

    /**
     * For polling the level.
     * @return the latest known thermal level
     */
    public ThermalIntent.Level getCurrentLevel(){
        return mCurrentTemperature;
    }

    public synchronized void registerThermalStateListener(ThermalStateListener listener) {
        mThermalStateListeners.add(listener);

        // first start
        this.init();

        // If this is the first listener, then register for the system events
        if (mThermalStateListeners.size() == 1)
            Utils.getApp().registerReceiver(mThermalBroadcastReceiver,
                    new IntentFilter("light_lens_modules_thermal_level_changed"));

        // Until the service answers, the level is only the default; onServiceConnected tells it.
        if (mServiceBound) {
            listener.onTemperatureChange(mCurrentTemperature);
        }
    }

    public synchronized void unregisterThermalStateListener(ThermalStateListener listener) {
        mThermalStateListeners.remove(listener);

        // If no more listeners, stop the service and receiver.
        if (mThermalStateListeners.size() == 0) {
            Utils.getApp().unregisterReceiver(mThermalBroadcastReceiver);
            release();
        }
    }

    public interface ThermalStateListener {
        void onTemperatureChange(ThermalIntent.Level level);
    }

    private synchronized void notifyListeners(){
        LogUtil.v(TAG, "Temperature Change: " + mCurrentTemperature +
                " Number of listeners: " + mThermalStateListeners.size());
        for (ThermalStateListener thermalStateListener : mThermalStateListeners)
            thermalStateListener.onTemperatureChange(mCurrentTemperature);
    }

    private final ServiceConnection mRemoteServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThermalMonitorService = IThermalMonitorService.Stub.asInterface(service);
            LogUtil.i(TAG, "Connected to Thermal Monitor Service");
            mServiceBound = true;
            mCurrentTemperature = getCurrentLevelFromRemote();
            LogUtil.d(TAG, "Current Temperature: " + mCurrentTemperature);
            notifyListeners();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.e(TAG, "Disconnection from Thermal Monitor Service");
            mServiceBound = false;
        }

        private ThermalIntent.Level getCurrentLevelFromRemote() {
            ThermalIntent.Level level = ThermalIntent.Level.SAFE;
            if (mServiceBound) {
                try {
                    level = ThermalIntent.Level.valueOf(mThermalMonitorService.getCurrentLevel());
                } catch (RemoteException | IllegalArgumentException | NullPointerException e) {
                    LogUtil.e(TAG, "Cannot read level from Thermal Monitor Service, assuming safe", e);
                }
            }
            return level;
        }
    };
}
