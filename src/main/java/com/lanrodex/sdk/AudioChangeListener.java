/*
 * Keeps the native audio engine informed of the device's usable outputs and applies routing
 * requests to the system AudioManager. setContext must run first: it stores the Context and
 * AudioManager, creates a Bluetooth SCO manager when the Bluetooth permission is held, and pushes
 * a downmix-for-speakerphone flag to native code, derived from app meta-data and the device's
 * Build strings. Registering route listeners installs system callbacks, a permission-polling timer
 * on API 31+ and a communication-device listener. Route events end in
 * checkAudioRouteAndApplyChanges, which builds the list of usable outputs and passes it to the
 * native layer. setCommunicationDevice records an intended device; a 7-second watchdog and the
 * system callback compare it with the actual device, re-running the route check up to three times
 * before clearing it.
 */
package com.lanrodex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lanrodex.sdk.jni.SWIGTYPE_p_VxaRenderRoute;
import com.lanrodex.sdk.jni.VxaAudioProcessingMode;
import com.lanrodex.sdk.jni.VxaRenderRoute;
import com.lanrodex.sdk.jni.androidsdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Interface to listen for changes to audio settings and notify Lanrodex UMP
 */
public class AudioChangeListener {

    /**
     * The JVM initializes this nested class only when getInstance first reads sInstance, and class
     * initialization runs once, so a single instance is created lazily without explicit locking.
     */
    private static final class AudioChangeListenerHolder {
        private static final AudioChangeListener sInstance = new AudioChangeListener();
    }

    /**
     * Private so the holder's instance is the only one; callers go through getInstance.
     */
    private AudioChangeListener() {
    }

    /**
     * Must run before the other instance methods, which dereference mContext and mAudioManager
     * without null checks (registerOnCommunicationDeviceChangedListener is the exception, as it
     * checks mAudioManager).
     */
    void setContext(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIsBTPermissionGranted = hasBluetoothPermission();
        if(mIsBTPermissionGranted) {
            // Without the permission no SCO manager exists here, so connectBluetoothSCO returns
            // false until updateBluetoothState creates one after the permission is granted.
            mBluetoothScoManager = new BluetoothScoManager(mContext);
        }
        applyDownmixForSpeakerphoneConfig();
    }

    /**
     * Resolves a true/false setting from meta-data, flips it once if any listed substring occurs
     * in "brand model device" for this device, and hands the result to the native layer. It reads
     * mContext, so it depends on setContext having stored it.
     */
    void applyDownmixForSpeakerphoneConfig() {
        // True by default.
        // Reverse the default for these devices.
        String downmixReversalModels = "oculus,meta,miramar,hollywood,eureka";
        // Stays true when there is no meta-data, no matching key, a malformed value, or an
        // exception; in those cases the built-in reversal list above still applies.
        boolean downmixConfig = true;

        try {
            ApplicationInfo application_info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle app_metadata = application_info.metaData;

            if (app_metadata == null) {
                Log.i(TAG, "Lanrodex did not find any optional meta-data to check for configurations.");
                // No meta-data exists. Use defaults.
            }
            else {
                String vc = app_metadata.getString("com.lanrodex.sdk.downmix_speakerphone_enabled");
                boolean errorCase = false;

                if (vc == null) {
                    Log.i(TAG, "No app meta-data was relevant to Lanrodex configurations.");
                }
                else {
                    vc = vc.toLowerCase();
                    // Limit 2 splits only at the first comma, so vca[0] holds the true/false word
                    // and vca[1], if present, the rest of the list. Example: "FALSE, Brand_A
                    // Model_B , dev_c " lowercases to "false, brand_a model_b , dev_c " and splits
                    // to ["false", "brand_a model_b , dev_c "].
                    String[] vca = vc.split("\\s*,\\s*", 2);
                    vca[0] = vca[0].trim();

                    if (vca[0].equals("true")) {
                        downmixConfig = true;
                    }
                    else if (vca[0].equals("false")) {
                        downmixConfig = false;
                    }
                    else {
                        // Any other word, such as "yes", is a syntax error: downmixConfig keeps
                        // its default of true and the built-in reversal list is kept.
                        errorCase = true;
                    }

                    if (errorCase) {
                        Log.e(TAG, "'com.lanrodex.sdk.downmix_speakerphone_enabled' meta-data string has syntax errors. See Lanrodex documentation. Examples of valid strings: \"true\" or \"false\" or " +
                            "\"true,brand,brand_two model,model_two\" or \"false,model_three device,device_two\" " +
                            "(where those brands, models, and devices are replaced with values that are retrieved by android.os.Build.* strings). " +
                            "This string is case-insensitive. The list of substrings specifies exceptions to the true/false rule. " +
                            "Substrings are checked if they are found within '\"BRAND MODEL DEVICE\" for the current device.");
                    }
                    else {
                        if (vca.length > 1) {
                            // Removes whitespace around the remaining commas: "brand_a model_b ,
                            // dev_c " becomes "brand_a model_b,dev_c ", with the trailing space
                            // removed later by the trim of the last entry. Spaces inside an entry
                            // are kept, so "brand_a model_b" must appear exactly as written in the
                            // device string.
                            downmixReversalModels = vca[1].replaceAll("\\s*,\\s*", ",");
                        }
                        else {
                            // A bare "true" or "false" replaces the built-in list with nothing, so
                            // no device reverses the setting; splitting the empty string yields
                            // one empty entry, which the loop skips.
                            downmixReversalModels = "";
                        }
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Lanrodex could not access this application's info through PackageManager to check for relevant meta-data.");
            e.printStackTrace();
        }
        catch (Exception e) {
            Log.e(TAG, "Unexpected exception.");
            e.printStackTrace();
        }
        
        String[] modelsToCheck = downmixReversalModels.split(",");
        // split always returns at least one element, so len-1 is a valid index. Only the last
        // entry needs trimming, because inner entries were already normalized at the replaceAll.
        if (modelsToCheck.length > 0) {
            int len = modelsToCheck.length;
            modelsToCheck[len-1] = modelsToCheck[len-1].trim();
        }

        // Example: BRAND "Brand_A", MODEL "Model_B", DEVICE "dev_c" gives "brand_a model_b dev_c";
        // the entry "model_b" matches as a substring, and an entry may also span fields since they
        // are joined by single spaces.
        String devicemodel = (Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE).toLowerCase();
        
        for (String model : modelsToCheck) { // array of specific models/devices that should reverse the default config
            if (!model.equals("") && devicemodel.contains(model)) {
                downmixConfig = !downmixConfig; // reverse
                // Stopping at the first match flips the value at most once. With config false and
                // entries "brand_a,model_b" both matching, the result is true, not flipped back to
                // false.
                break;
            }
        }
        
        Log.i(TAG, "Setting 'com.lanrodex.sdk.downmix_speakerphone_enabled' to " + downmixConfig + " for this device.");
        // Runs on every setContext call, so the native flag is refreshed each time a context is
        // supplied.
        androidsdk.vxa_set_downmix_for_speakerphone_enabled(downmixConfig);
    }

    public static AudioChangeListener getInstance() {
        return AudioChangeListenerHolder.sInstance;
    }

    // Variables related to audio route change
    private VxaAudioChangeBroadcastReceiver mVxaAudioChangeBroadcastReceiver = null;
    private VxaAudioDeviceCallback mVxaAudioDeviceCallback = null;
    private VxaAudioRecordingCallback mVxaAudioRecordingCallback = null;
    private Context mContext = null;
    private AudioManager mAudioManager = null;
    private BluetoothScoManager mBluetoothScoManager = null;
    CallsAudioInterruptionListener mCallsAudioInterruptionListener = null;

    private static final String TAG = "Lanrodex AudioChangeListnr";


    /**
     * Static and null while no polling is active; registration creates it and unregistration
     * cancels and clears it.
     */
    private static Timer mBluetoothPermissionTimer = null;
    /**
     * Last known permission result; compared by the polling task with a fresh check and refreshed
     * by each route check.
     */
    private boolean mIsBTPermissionGranted = false;

    /* On API 31+ the BLUETOOTH_CONNECT permission is checked instead of BLUETOOTH. */
    private boolean hasBluetoothPermission() {
        // Chooses the permission by API level, then asks mContext whether the caller or this
        // process holds it, which needs setContext to have run.
        String perm = Manifest.permission.BLUETOOTH;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            perm = Manifest.permission.BLUETOOTH_CONNECT;
        }

        int btPermission = mContext.checkCallingOrSelfPermission(perm);
        return btPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Keeps the SCO manager's existence in step with the permission and mirrors any change into
     * the interruption listener. Nothing happens when the state already matches, so the repeated
     * calls from every route check don't recreate the manager.
     */
    private void updateBluetoothState(boolean permissionGranted) {
        if (permissionGranted) {
            if (mBluetoothScoManager == null) {
                mBluetoothScoManager = new BluetoothScoManager(mContext);
                if (mCallsAudioInterruptionListener != null) {
                    mCallsAudioInterruptionListener.setBluetoothScoManager(mBluetoothScoManager);
                }
            }
        } else {
            if (mBluetoothScoManager != null) {
                mBluetoothScoManager = null;
                if (mCallsAudioInterruptionListener != null) {
                    mCallsAudioInterruptionListener.setBluetoothScoManager(null);
                }
            }
        }
    }

    public void registerAudioRouteChangeListeners() {
        // A non-null receiver or device callback means listeners are already registered, so
        // repeated calls return without registering twice.
        if (mVxaAudioChangeBroadcastReceiver != null || mVxaAudioDeviceCallback != null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this.mVxaAudioRecordingCallback = new VxaAudioRecordingCallback();
            mAudioManager.registerAudioRecordingCallback(this.mVxaAudioRecordingCallback, null);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On API 23+ the device callback replaces the headset-plug broadcast, so exactly one
            // of the two fields becomes non-null; unregistration uses the same API test to choose
            // which one to remove.
            this.mVxaAudioDeviceCallback = new VxaAudioDeviceCallback(this);
            mAudioManager.registerAudioDeviceCallback(this.mVxaAudioDeviceCallback, null);
        } else {
            this.mVxaAudioChangeBroadcastReceiver = new VxaAudioChangeBroadcastReceiver(this);
            mContext.registerReceiver(this.mVxaAudioChangeBroadcastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }

        /* Create a timer to detect when the user grants BT permission. */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Created once; the task first runs after 1 s and then every 5 s. It runs the route
            // check only when the cached flag differs from a fresh check, and that check refreshes
            // mIsBTPermissionGranted, so further runs stay idle until the permission changes
            // again.
            if (mBluetoothPermissionTimer == null) {
                mBluetoothPermissionTimer = new Timer(true); // Runs as daemon thread.
                TimerTask task = new TimerTask() {
                    public void run() {
                        if (mIsBTPermissionGranted != hasBluetoothPermission()) {
                            checkAudioRouteAndApplyChanges();
                        }
                    }
                };
                mBluetoothPermissionTimer.scheduleAtFixedRate(task, 1_000, 5_000);
            }
        }

        // Check the current audio route on a separate thread.
        class CheckAudioRouteAndApplyChangesRunnable implements Runnable {
            public void run() {
                // Resetting the counter gives a fresh registration its full three retries. The
                // check runs on a new thread, so this method returns before the native layer is
                // notified.
                mNumberOfCommunicationDeviceRetries = 0;
                checkAudioRouteAndApplyChanges();
            }
        }
        new Thread(new CheckAudioRouteAndApplyChangesRunnable()).start();

        // Below API 31 this only logs an error.
        registerOnCommunicationDeviceChangedListener();
    }

    public void unregisterAudioRouteChangeListeners() {
        // Mirrors the registration guard: with neither field set, nothing was registered and there
        // is nothing to remove.
        if (mVxaAudioChangeBroadcastReceiver == null && mVxaAudioDeviceCallback == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (mBluetoothPermissionTimer != null) {
                // A cancelled Timer can't be reused, so the field is cleared and the next
                // registration builds a new one.
                mBluetoothPermissionTimer.cancel();
                mBluetoothPermissionTimer = null;
            }
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if(this.mVxaAudioRecordingCallback != null) {
                mAudioManager.unregisterAudioRecordingCallback(this.mVxaAudioRecordingCallback);
                this.mVxaAudioRecordingCallback = null;
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mAudioManager.unregisterAudioDeviceCallback(this.mVxaAudioDeviceCallback);
            this.mVxaAudioDeviceCallback = null;
        } else {
            mContext.unregisterReceiver(this.mVxaAudioChangeBroadcastReceiver);
            this.mVxaAudioChangeBroadcastReceiver = null;
        }

        unregisterOnCommunicationDeviceChangedListener();
    }

    /* for API 31+ */
    private AudioManager.OnCommunicationDeviceChangedListener mOnCommunicationDeviceChangedListener = null;
    /**
     * TYPE_UNKNOWN means no intended device; the value is written only at the end of
     * setCommunicationDevice and read by the callback and the mismatch check.
     */
    private int mIntendedCommunicationDevice = AudioDeviceInfo.TYPE_UNKNOWN;
    /**
     * Runs the communication-device callbacks; a non-null value also marks the listener as
     * registered.
     */
    private ScheduledExecutorService mHandleOnCommunicationDeviceChangedExecutor = null;

    private void registerOnCommunicationDeviceChangedListener() {
        if (mAudioManager == null) {
            Log.e(TAG, "Audio manager is not initialized (Audio Manager is null)");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (mHandleOnCommunicationDeviceChangedExecutor != null) {
                return;
            }

            mHandleOnCommunicationDeviceChangedExecutor = Executors.newSingleThreadScheduledExecutor();
            try {
                mOnCommunicationDeviceChangedListener = new AudioManager.OnCommunicationDeviceChangedListener() {

                    // Runs on the single-thread executor. The watchdog is cancelled when no device
                    // is intended, or when the reported device differs from the intended one and
                    // is not the earpiece; a report of the intended device or the earpiece leaves
                    // a pending watchdog running. Example: intended TYPE_BLUETOOTH_SCO, reported
                    // TYPE_BUILTIN_SPEAKER, so the watchdog is cancelled and the check counts
                    // retry 1.
                    @Override
                    public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                        int deviceType = getDeviceType(device);
                        Log.i(TAG, "AudioManager.onCommunicationDeviceChanged callback, intended communication device type is " +
                            mIntendedCommunicationDevice + ", callback communication device type is " + deviceType);
                        if ((mIntendedCommunicationDevice == AudioDeviceInfo.TYPE_UNKNOWN)
                            || ((mIntendedCommunicationDevice != deviceType) &&
                            (deviceType != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))) {
                            cancelCommunicationDeviceWatchdog();
                        }
                        // Check intended communication device and apply changes.
                        checkIntendedCommunicationDevice(deviceType,/* fromCallback = */ true);
                    }
                };
                mAudioManager.addOnCommunicationDeviceChangedListener(
                    mHandleOnCommunicationDeviceChangedExecutor,
                    mOnCommunicationDeviceChangedListener
                );
            } catch (RejectedExecutionException rejectedException) {
                // Clearing the field lets a later registration try again, and makes unregistration
                // return early.
                mHandleOnCommunicationDeviceChangedExecutor = null;
                Log.e(TAG, "Unable to schedule a task to handle OnCommunicationDeviceChangedListener.", rejectedException);
            }
        } else {
            Log.e(TAG, "OnCommunicationDeviceChangedListener is only supported for API level 31 and later.");
        }
    }

    private void unregisterOnCommunicationDeviceChangedListener() {
        if (mHandleOnCommunicationDeviceChangedExecutor == null) {
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Unregistering also clears any communication device chosen through
            // setCommunicationDevice, so routing goes back to the system's choice.
            mAudioManager.clearCommunicationDevice();
            mAudioManager.removeOnCommunicationDeviceChangedListener(mOnCommunicationDeviceChangedListener);
        }
        // shutdownNow interrupts a running callback and drops queued ones; the fields are then
        // cleared so registration can start over.
        mHandleOnCommunicationDeviceChangedExecutor.shutdownNow();
        mOnCommunicationDeviceChangedListener = null;
        mHandleOnCommunicationDeviceChangedExecutor = null;

        // Stops a pending 7-second check from running after teardown.
        cancelCommunicationDeviceWatchdog();
    }

    public void registerAudioInterruptionListener() {
        // Lifecycle callbacks are enabled on every call, even when the interruption listener
        // already exists.
        LanrodexActivityLifecycleCallbacks.getInstance().setEnabled(true);
        if (mCallsAudioInterruptionListener!= null) {
            return;
        }

        // Make sure that any calls to setSpeakerphone or setAudiomanagerMode is persisted
        // when there are interruptions (think an incoming call interrupting the input device)
        mCallsAudioInterruptionListener = new CallsAudioInterruptionListener(mAudioManager);
        // The SCO manager is handed over only if one exists; later permission changes reach the
        // listener through updateBluetoothState.
        if (mBluetoothScoManager != null) {
            mCallsAudioInterruptionListener.setBluetoothScoManager(mBluetoothScoManager);
        }
        mCallsAudioInterruptionListener.registerAudioInterruptionListener(mContext);
    }

    public void unregisterAudioInterruptionListener() {
        // Disabled before the null check, matching registration.
        LanrodexActivityLifecycleCallbacks.getInstance().setEnabled(false);
        if (mCallsAudioInterruptionListener == null) {
            return;
        }

        mCallsAudioInterruptionListener.unregisterAudioInterruptionListener(mContext);
        // Cleared so a later registration creates a fresh listener.
        mCallsAudioInterruptionListener = null;
    }

    /**
     * Starts Bluetooth SCO. Only performed below API 31; returns false otherwise.
     */
    public boolean connectBluetoothSCO() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            // True only when a manager exists and its start reports STARTED; without the Bluetooth
            // permission the manager is null and nothing is attempted.
            return mBluetoothScoManager != null && (mBluetoothScoManager.startBluetoothSco() == BluetoothScoManager.State.STARTED);
        }
        return false;
    }
    public void disconnectBluetoothSCO() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            if (mBluetoothScoManager != null) { mBluetoothScoManager.stopBluetoothSco(); }
        }
    }

    public void setAudioManagerMode(VxaAudioProcessingMode vxaAudioProcessingMode) {
        // Normal maps to MODE_NORMAL and Voice to MODE_IN_COMMUNICATION; any other value,
        // including null, is logged and returns without touching the listener or AudioManager.
        int audioManagerMode = 0;
        if (VxaAudioProcessingMode.Normal.equals(vxaAudioProcessingMode)) {
            audioManagerMode = AudioManager.MODE_NORMAL;
        } else if (VxaAudioProcessingMode.Voice.equals(vxaAudioProcessingMode)) {
            audioManagerMode = AudioManager.MODE_IN_COMMUNICATION;
        } else {
            Log.e(TAG, "Unknown VxaAudioProcessingMode enum value.");
            return;
        }

        if (mCallsAudioInterruptionListener != null) {
            // The intended mode is recorded even when AudioManager is already in that mode, so the
            // listener always holds the latest request.
            mCallsAudioInterruptionListener.setIntendedAudioMode(audioManagerMode);
        }
        if (mAudioManager.getMode() != audioManagerMode) { mAudioManager.setMode(audioManagerMode); }
    }

    // NOTE: The speakerphone is only toggled directly below API 31.
    public void setSpeakerphoneEnabled(boolean enable) {

        // On API 31+ the enable argument does not affect the recorded state: it is read from
        // whether the current communication device is the built-in speaker, and nothing is
        // toggled. Example: API 33, communication device earpiece, enable true, so false is
        // recorded. Below API 31 the request itself is recorded.
        if (mCallsAudioInterruptionListener != null) {
            // if API < 31 and enabled, OR if API >=31 and type is speakerphone
            boolean isSpeakerphoneOn = ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S && enable) ||
                                        (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S && getDeviceType(mAudioManager.getCommunicationDevice()) == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
            mCallsAudioInterruptionListener.setIntendedSpeakerphoneState(isSpeakerphoneOn);
        }

        // Below API 31 the speakerphone is toggled only when its current state differs from the
        // request.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S &&
            mAudioManager.isSpeakerphoneOn() != enable) {
            mAudioManager.setSpeakerphoneOn(enable);
        }
    }

    private boolean isRouteBluetooth(VxaRenderRoute vxaRenderRoute) {
        // A2DP counts as Bluetooth here, but the route check still admits it without the Bluetooth
        // permission.
        return vxaRenderRoute == VxaRenderRoute.BluetoothA2DP ||
               vxaRenderRoute == VxaRenderRoute.BluetoothSCO ||
               vxaRenderRoute == VxaRenderRoute.BLEHeadset || 
               vxaRenderRoute == VxaRenderRoute.BLEHeadphone;
    }

    /* for API 31+ */
    private int mNumberOfCommunicationDeviceRetries = 0;

    /**
     * Counts mismatches between the intended and effective device: counts 1 to 3 re-run the route
     * check, count 4 clears the communication device, and later counts do nothing until a match or
     * a new registration resets the counter. Nothing is counted when no device is intended, or
     * when a callback reports the earpiece. Example: intended SCO while the watchdog sees the
     * speaker four times gives three route checks, then a clear.
     */
    private void checkIntendedCommunicationDevice(int effectiveCommunicationDeviceType, boolean fromCallback) {
        Log.i(TAG, "Intended communication device is " + mIntendedCommunicationDevice +
            ", effective communication device type is " + effectiveCommunicationDeviceType +
                ", communication device retry number " + mNumberOfCommunicationDeviceRetries);

        if ((mIntendedCommunicationDevice != AudioDeviceInfo.TYPE_UNKNOWN)
                && ((mIntendedCommunicationDevice != effectiveCommunicationDeviceType) && !(fromCallback && effectiveCommunicationDeviceType==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))) {
            mNumberOfCommunicationDeviceRetries++;
            // Try setting the requested communication device again,
            // in process this will also check if the current communication
            // device is the default audio route's device, and apply as needed.
            if (mNumberOfCommunicationDeviceRetries <= 3) {
                Log.i(TAG, "Check audio route and apply changes invoked.");
                checkAudioRouteAndApplyChanges();
            } else if (mNumberOfCommunicationDeviceRetries == 4) {
                // still doesn't match; clear communication device to sync with the route determined by AudioManager
                Log.i(TAG, "Clear communication device.");
                mAudioManager.clearCommunicationDevice();
            }
        } else if (mIntendedCommunicationDevice == effectiveCommunicationDeviceType) {
            // Also reached when both values are TYPE_UNKNOWN.
            mNumberOfCommunicationDeviceRetries = 0; // reset
        }
    }

    /* For API 31+ */
    private ScheduledExecutorService mHandleCommunicationDeviceWatchdogExecutor = null;
    /**
     * shutdownNow drops the scheduled 7-second task, and clearing the field lets
     * setCommunicationDevice create a new executor.
     */
    public void cancelCommunicationDeviceWatchdog() {
        if (mHandleCommunicationDeviceWatchdogExecutor != null) {
            Log.i(TAG, "Cancel the communication device watchdog.");
            mHandleCommunicationDeviceWatchdogExecutor.shutdownNow();
            mHandleCommunicationDeviceWatchdogExecutor = null;
        }
    }

    /* For API 31+ */
    public boolean setCommunicationDevice(VxaRenderRoute vxaRenderRoute) {
        // Unknown returns false at once, leaving the intended device and any watchdog as they
        // were.
        if (vxaRenderRoute == VxaRenderRoute.Unknown) { return false; }
        // cancel any watchdog before calling AudioManager functions that interact with current routing.
        cancelCommunicationDeviceWatchdog();

        // Only Earpiece, Speakerphone, BluetoothSCO and BLEHeadset map to a device type; any other
        // route gives TYPE_UNKNOWN, and the search then looks for a device of that type.
        int targetDeviceType = getAudioDeviceInfoType(vxaRenderRoute);
        AudioDeviceInfo audio_dev = null;
        // When several available devices share the target type, the first one listed is used.
        for (AudioDeviceInfo dev : mAudioManager.getAvailableCommunicationDevices()) {
            if (dev.getType() == targetDeviceType) {
                audio_dev = dev;
                break;
            }
        }

        boolean isCommunicationDeviceSet = false;
        if (audio_dev != null) {
            isCommunicationDeviceSet = mAudioManager.setCommunicationDevice(audio_dev);
            // The intended device is still recorded below as this device's type, so later
            // callbacks count mismatches against it.
            if (!isCommunicationDeviceSet) {
                // The system rejected the device; clear communication device to fall back to the default route.
                mAudioManager.clearCommunicationDevice();
                Log.e(TAG, "Unable to set any communication device");

            } else if(audio_dev.getType() != getDeviceType(mAudioManager.getCommunicationDevice())) {
                // a change is pending.
                mHandleCommunicationDeviceWatchdogExecutor = Executors.newSingleThreadScheduledExecutor();
                // The system accepted the request but still reports another device, so a one-shot
                // executor runs the check after 7 s with fromCallback false, which counts even an
                // earpiece report as a mismatch.
                try {
                    Runnable communicationDeviceWatchdog = new Runnable() {
                        @Override
                        public void run() { // 7 sec after setting CommunicationDevice
                            // check recent intended communication device against current communication device
                            checkIntendedCommunicationDevice(getDeviceType(mAudioManager.getCommunicationDevice()),/* fromCallback = */ false);
                        }
                    };
                    mHandleCommunicationDeviceWatchdogExecutor.schedule(communicationDeviceWatchdog, 7, TimeUnit.SECONDS);
                    Log.i(TAG, "Communication device watchdog executor schedule to run in 7s.");
                } catch (RejectedExecutionException rejectedException) {
                    // Without a watchdog, only the system callback drives the mismatch check.
                    mHandleCommunicationDeviceWatchdogExecutor = null;
                    Log.e(TAG, "Unable to schedule a task to handle communication device changed.", rejectedException);
                }
            }
        }

        // A null audio_dev means no available device had the target type, so the intent becomes
        // TYPE_UNKNOWN, which stops mismatch counting.
        int intendedCommunicationDeviceType = AudioDeviceInfo.TYPE_UNKNOWN;
        if (audio_dev != null) {
            intendedCommunicationDeviceType = audio_dev.getType();
        }
        Log.i(TAG, "Communication audio device is " + ((audio_dev == null) ? "null" : "not null") +
                ", intended communication device type is " + intendedCommunicationDeviceType);

        // Set after calls into AudioManager.
        mIntendedCommunicationDevice = intendedCommunicationDeviceType;

        // True means a matching device was found and the system accepted it, not that the switch
        // has already taken effect.
        return isCommunicationDeviceSet;
    }

    /* The communication device is null when none is selected; its type is then TYPE_UNKNOWN. */
    private static int getDeviceType(AudioDeviceInfo device) {
        return (device == null) ? AudioDeviceInfo.TYPE_UNKNOWN : device.getType();
    }

    /* For API 31+ */
    public VxaRenderRoute getCommunicationDevice() {
        AudioDeviceInfo device = mAudioManager.getCommunicationDevice();
        // Null maps straight to Unknown; a device type without a mapping also gives Unknown,
        // through getVxaRenderRoute's warning path.
        return (device == null) ? VxaRenderRoute.Unknown : getVxaRenderRoute(device);
    }

    /* For API 31+ */
    public void clearCommunicationDevice() {
        mAudioManager.clearCommunicationDevice();
    }

    /**
     * Synchronized because it runs on the timer thread, the startup thread and the
     * communication-device executors; callers are serialized through the permission refresh, the
     * list build and the native notify.
     */
    synchronized void checkAudioRouteAndApplyChanges() {
        List<VxaRenderRoute> enabledDevices = new ArrayList<VxaRenderRoute>();

        // The permission is refreshed first so the Bluetooth filter below and the SCO manager use
        // the current state.
        mIsBTPermissionGranted = hasBluetoothPermission();
        updateBluetoothState(mIsBTPermissionGranted);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo dev : devices) {
                VxaRenderRoute vxaRenderRoute = getVxaRenderRoute(dev);
                if (vxaRenderRoute != VxaRenderRoute.Unknown) {
                    // Non-Bluetooth routes are always kept; Bluetooth routes are kept only with
                    // the permission, except A2DP, which is always kept. Example: without
                    // permission, outputs speaker, SCO and A2DP give [Speakerphone,
                    // BluetoothA2DP].
                    if (!isRouteBluetooth(vxaRenderRoute) || 
                        (mIsBTPermissionGranted || (vxaRenderRoute == VxaRenderRoute.BluetoothA2DP))) {
                        enabledDevices.add(vxaRenderRoute);
                    }
                }
            }

            /* On API 31+ BLE headsets are also listed as communication devices. */
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // A BLE headset from the communication list is added as BLEHeadset, while the
                // output loop maps the same type to BLEHeadphone, so one headset can appear under
                // both routes. The list is not deduplicated, so two outputs of the same route are
                // both added.
                for (AudioDeviceInfo dev : mAudioManager.getAvailableCommunicationDevices()) {
                    if (dev.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                        enabledDevices.add(VxaRenderRoute.BLEHeadset);
                    }
                }
            }
        }
        else {
            // Below API 23 the speakerphone is always listed, and the other routes come from
            // AudioManager's state flags.
            enabledDevices.add(VxaRenderRoute.Speakerphone);
            if (mAudioManager.isWiredHeadsetOn()) { enabledDevices.add(VxaRenderRoute.Wired); }
            if (mAudioManager.isBluetoothScoOn()) { enabledDevices.add(VxaRenderRoute.BluetoothSCO); }
            if (mAudioManager.isBluetoothA2dpOn()) { enabledDevices.add(VxaRenderRoute.BluetoothA2DP); }
        }

        // The native array is sized to the list, filled index by index, passed with its count and
        // deleted as soon as the notify call returns.
        SWIGTYPE_p_VxaRenderRoute vxaRenderRouteArray = androidsdk.new_vxaRenderRouteArray(enabledDevices.size());
        for (int i=0; i<enabledDevices.size(); i++) {
            androidsdk.vxaRenderRouteArray_setitem(vxaRenderRouteArray, i, enabledDevices.get(i));
        }
        androidsdk.vxa_notify_audio_route_changed(vxaRenderRouteArray, enabledDevices.size());
        androidsdk.delete_vxaRenderRouteArray(vxaRenderRouteArray);
    }

    /**
     * Several system types collapse into one route: wired headset and headphones give Wired, the
     * three USB types give USB, HDMI and eARC give HDMI, BLE speaker gives BluetoothA2DP, and BLE
     * headset gives BLEHeadphone. Below API 23 every device gives Unknown.
     */
    private VxaRenderRoute getVxaRenderRoute(AudioDeviceInfo audioDeviceInfo) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            switch(audioDeviceInfo.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    return VxaRenderRoute.Earpiece;
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    return VxaRenderRoute.Speakerphone;
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                    return VxaRenderRoute.Wired;
                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    return VxaRenderRoute.BluetoothSCO;
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return VxaRenderRoute.BluetoothA2DP;
                case AudioDeviceInfo.TYPE_HDMI:
                    return VxaRenderRoute.HDMI;
                case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                case AudioDeviceInfo.TYPE_USB_DEVICE:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return VxaRenderRoute.USB;
                case AudioDeviceInfo.TYPE_HDMI_EARC:
                    return VxaRenderRoute.HDMI;
                case AudioDeviceInfo.TYPE_BLE_HEADSET:
                    return VxaRenderRoute.BLEHeadphone;
                case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                    return VxaRenderRoute.BluetoothA2DP;
                default:
                    // Falls through to return Unknown, which the route check drops.
                    Log.w(TAG, "Unknown AudioDeviceInfo type value: " + audioDeviceInfo.getType());
            }
        }
        return VxaRenderRoute.Unknown;
    }

    private int getAudioDeviceInfoType(VxaRenderRoute vxaRenderRoute) {
        // Matches the route by its string form; only these four routes have a device type, and
        // BLEHeadset maps to TYPE_BLE_HEADSET, which getVxaRenderRoute turns back into
        // BLEHeadphone rather than BLEHeadset.
        switch(vxaRenderRoute.toString()) {
            case "Earpiece":
                return AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            case "Speakerphone":
                return AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            case "BluetoothSCO":
                return AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            case "BLEHeadset":
                return AudioDeviceInfo.TYPE_BLE_HEADSET;
            default:
                return AudioDeviceInfo.TYPE_UNKNOWN;
        }
    }
}
