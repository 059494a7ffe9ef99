/*
 * Captures raw game controller input on Android into shared static arrays of axis values and
 * button states, which callers poll by index. install wraps the activity window's callback so that
 * every dispatched key event passes through handleKeyEvent first. It also attaches generic motion
 * listeners across the decor view tree, so that move events from joystick or gamepad sources
 * refresh the axes. Each accepted event increments inputVersion and marks the debug text dirty,
 * and getLastDebug rebuilds that text lazily. Losing window focus clears all buttons, and the
 * identity of the device behind the last motion event feeds the device-key and connection helpers.
 */
package com.zenlatra.input;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

import java.util.List;

public class AndroidRawMotionInput {
    /**
     * Axis ids at or above this limit are skipped by readAxes and read as 0 through getAxis.
     */
    private static final int AXIS_COUNT = 64;
    /**
     * handleKeyEvent only stores key codes from 1 to 511; getButton accepts code 0, but that slot
     * is never set.
     */
    private static final int KEY_COUNT = 512;

    /**
     * Indexed by MotionEvent axis id and cleared on every accepted motion event, so an axis the
     * latest event did not report reads 0.
     */
    private static final float[] axisValues = new float[AXIS_COUNT];
    /**
     * Indexed by key code; an entry stays true from ACTION_DOWN until the matching ACTION_UP or a
     * focus loss.
     */
    private static final boolean[] buttonValues = new boolean[KEY_COUNT];

    private static Activity installedActivity;
    private static Window.Callback installedWindowCallback;

    private static volatile int inputVersion;
    /**
     * When true, getLastDebug rebuilds lastDebug before returning it; the install-failure paths
     * set it false so that their message is returned as written.
     */
    private static volatile boolean debugDirty;

    private static String lastDeviceName = "";
    private static String lastDeviceDescriptor = "";
    private static int lastDeviceId = -1;
    private static int lastSource;

    private static int lastMotionAxisCount;
    private static int lastKeyCode = -1;
    private static int lastKeyAction;

    private static String lastDebug = "NOT INSTALLED";

    /**
     * Returns before any wiring is done: the callback and listeners are set later on the UI
     * thread, and until then lastDebug still reads "NOT INSTALLED".
     */
    public static void install(Activity activity) {
        if (activity == null) {
            lastDebug = "INSTALL FAILED: activity is null";
            debugDirty = false;
            return;
        }

        // Stored before posting so the Runnable and the debug text can read it; a later install
        // call replaces it.
        installedActivity = activity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = installedActivity.getWindow();

                // If the callback cannot be wrapped, no motion listeners are attached and the
                // failure reason stays in lastDebug.
                if (!installWindowCallback(window)) {
                    return;
                }

                View decorView = window.getDecorView();
                // Only views present in the tree at this moment get listeners; views added
                // afterwards are not covered.
                attachMotionListeners(decorView);

                lastDebug = "INSTALLED: " + installedActivity.getClass().getName();
                debugDirty = false;
            }
        });
    }

    /**
     * Returns false, with a reason in lastDebug, when there is no window or callback to wrap. An
     * existing wrapper is reused, so a repeated install does not wrap twice and record each key
     * event twice.
     */
    private static boolean installWindowCallback(Window window) {
        if (window == null) {
            lastDebug = "INSTALL FAILED: window is null";
            debugDirty = false;
            return false;
        }

        Window.Callback existingCallback = window.getCallback();

        if (existingCallback == null) {
            lastDebug = "INSTALL FAILED: window callback is null";
            debugDirty = false;
            return false;
        }

        if (existingCallback instanceof ControllerInputWindowCallback) {
            installedWindowCallback = existingCallback;
            return true;
        }

        ControllerInputWindowCallback callback =
                new ControllerInputWindowCallback(existingCallback);

        installedWindowCallback = callback;
        window.setCallback(callback);

        return true;
    }

    /**
     * Walks the tree depth-first and gives each view a listener, which replaces any generic motion
     * listener already set on that view.
     */
    private static void attachMotionListeners(View view) {
        if (view == null) {
            return;
        }

        view.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                handleMotionEvent(event);
                // Returning false leaves the event unconsumed, so the view's normal handling still
                // runs.
                return false;
            }
        });

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                attachMotionListeners(group.getChildAt(i));
            }
        }
    }

    private static void handleMotionEvent(MotionEvent event) {
        if (event == null) {
            return;
        }

        // Only movement updates the axes; other actions leave the stored values unchanged.
        if (event.getAction() != MotionEvent.ACTION_MOVE) {
            return;
        }

        if (!isControllerMotionSource(event.getSource())) {
            return;
        }

        InputDevice device = event.getDevice();

        // device can be null, in which case the name is recorded as "Unknown" and readAxes leaves
        // every axis at 0.
        updateDeviceInfo(device, event.getSource());
        readAxes(event, device);

        inputVersion++;
        debugDirty = true;
    }

    private static void handleKeyEvent(KeyEvent event) {
        if (event == null) {
            return;
        }

        if (!isControllerKeyEvent(event)) {
            return;
        }

        int action = event.getAction();

        // Other actions, such as ACTION_MULTIPLE, are ignored so that they do not change button
        // state.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
            return;
        }

        int keyCode = event.getKeyCode();

        if (keyCode <= 0 || keyCode >= KEY_COUNT) {
            return;
        }

        // For example, a down event for code 96 sets slot 96 to true, and the matching up event
        // sets it back to false.
        buttonValues[keyCode] = action == KeyEvent.ACTION_DOWN;

        lastKeyCode = keyCode;
        lastKeyAction = action;

        inputVersion++;
        debugDirty = true;
    }

    private static boolean isControllerMotionSource(int source) {
        return hasSource(source, InputDevice.SOURCE_JOYSTICK)
                || hasSource(source, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * Uses the device's combined source mask when the device is known, and the event's own source
     * otherwise. Keyboard sources also pass, so ordinary keyboard keys are recorded as buttons.
     */
    private static boolean isControllerKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();

        int source;

        if (device != null) {
            source = device.getSources();
        } else {
            source = event.getSource();
        }

        return hasSource(source, InputDevice.SOURCE_GAMEPAD)
                || hasSource(source, InputDevice.SOURCE_JOYSTICK)
                || hasSource(source, InputDevice.SOURCE_DPAD)
                || hasSource(source, InputDevice.SOURCE_KEYBOARD);
    }

    /**
     * Reads only the ranges whose source shares a bit with the event's source. lastMotionAxisCount
     * counts ranges rather than distinct axes, so two ranges for the same axis count twice.
     */
    private static void readAxes(MotionEvent event, InputDevice device) {
        clearAxes();

        lastMotionAxisCount = 0;

        if (device == null) {
            return;
        }

        List<InputDevice.MotionRange> ranges = device.getMotionRanges();

        for (InputDevice.MotionRange range : ranges) {
            if (range == null) {
                continue;
            }

            int source = range.getSource();

            if ((source & event.getSource()) == 0) {
                continue;
            }

            int axis = range.getAxis();

            if (axis < 0 || axis >= AXIS_COUNT) {
                continue;
            }

            // With a flat of 0.1, a reading of -0.05 is stored as 0 and 0.3 is stored as 0.3; a
            // reading exactly equal to flat also becomes 0.
            float value = event.getAxisValue(axis);
            float flat = range.getFlat();

            // Values inside the device's flat zone count as centred
            axisValues[axis] = Math.abs(value) > flat ? value : 0.0f;
            lastMotionAxisCount++;
        }
    }

    private static void clearAxes() {
        for (int i = 0; i < AXIS_COUNT; i++) {
            axisValues[i] = 0.0f;
        }
    }

    /**
     * Run on focus loss so that a key whose release this window never receives does not stay held;
     * the version bump and dirty flag make the reset visible to pollers.
     */
    private static void clearButtons() {
        for (int i = 0; i < KEY_COUNT; i++) {
            buttonValues[i] = false;
        }

        lastKeyCode = -1;
        lastKeyAction = KeyEvent.ACTION_UP;

        inputVersion++;
        debugDirty = true;
    }

    /**
     * source is the event's source, not the device's full mask, which is why the fallback key in
     * getDeviceKey can differ from createDeviceKey for the same device.
     */
    private static void updateDeviceInfo(InputDevice device, int source) {
        lastSource = source;

        if (device == null) {
            lastDeviceName = "Unknown";
            lastDeviceDescriptor = "";
            lastDeviceId = -1;
            return;
        }

        lastDeviceName = device.getName();
        lastDeviceDescriptor = device.getDescriptor();
        lastDeviceId = device.getId();
    }

    /**
     * Snapshots the installed activity, the last device fields, the non-zero axes and the last key
     * into a single multi-line string.
     */
    private static void updateDebug() {
        StringBuilder builder = new StringBuilder();

        builder.append("ANDROID RAW MOTION INPUT\n");
        builder.append("activity: ");

        builder.append(
                installedActivity == null
                        ? "null"
                        : installedActivity.getClass().getName()
        );

        builder.append("\n");
        builder.append("device: ").append(lastDeviceName).append("\n");
        builder.append("id: ").append(lastDeviceId).append("\n");
        builder.append("source: ").append(lastSource).append("\n");
        builder.append("descriptor: ").append(lastDeviceDescriptor).append("\n");
        builder.append("motionAxisCount: ").append(lastMotionAxisCount).append("\n");
        builder.append(getAxesDebugText());
        builder.append("lastKeyCode: ").append(lastKeyCode).append("\n");
        builder.append("lastKeyAction: ").append(lastKeyAction);

        lastDebug = builder.toString();
        debugDirty = false;
    }

    public static float getAxis(int axisIndex) {
        if (axisIndex < 0 || axisIndex >= AXIS_COUNT) {
            return 0.0f;
        }

        return axisValues[axisIndex];
    }

    public static boolean getButton(int keyCode) {
        if (keyCode < 0 || keyCode >= KEY_COUNT) {
            return false;
        }

        return buttonValues[keyCode];
    }

    public static String getAxisName(int axisIndex) {
        if (axisIndex < 0 || axisIndex >= AXIS_COUNT) {
            return "UNKNOWN";
        }

        // axisToString supplies a name for any id in range; it does not check whether the current
        // device actually has that axis.
        return MotionEvent.axisToString(axisIndex);
    }

    public static int getAxisCount() {
        return AXIS_COUNT;
    }

    private static String getAxesDebugText() {
        StringBuilder builder = new StringBuilder();
        boolean written = false;

        for (int i = 0; i < AXIS_COUNT; i++) {
            if (axisValues[i] == 0.0f) {
                continue;
            }

            written = true;

            builder.append(i)
                    .append(" | ")
                    .append(MotionEvent.axisToString(i))
                    .append(" | ")
                    .append(axisValues[i])
                    .append("\n");
        }

        if (!written) {
            builder.append("axes: no non-zero values\n");
        }

        return builder.toString();
    }

    /**
     * Reports the last key only while it is still held. For example, press code 96, press code 97,
     * then release 97: this returns -1 even though 96 is still down.
     */
    public static int getPressedButtonCode() {
        if (lastKeyCode < 0 || lastKeyCode >= KEY_COUNT) {
            return -1;
        }

        if (!buttonValues[lastKeyCode]) {
            return -1;
        }

        return lastKeyCode;
    }

    public static String getButtonName(int keyCode) {
        if (keyCode < 0 || keyCode >= KEY_COUNT) {
            return "UNKNOWN";
        }

        return KeyEvent.keyCodeToString(keyCode);
    }

    /**
     * Prefers a key built from the live device; if that device is gone, it falls back to the
     * stored descriptor, and then to the stored name and event source.
     */
    public static String getDeviceKey() {
        if (lastDeviceId < 0) {
            return "androidraw:unknown";
        }

        InputDevice device = InputDevice.getDevice(lastDeviceId);

        if (device != null) {
            return createDeviceKey(device);
        }

        if (lastDeviceDescriptor != null && !lastDeviceDescriptor.isEmpty()) {
            return "androidraw:" + lastDeviceDescriptor;
        }

        return "androidraw:" + lastDeviceName + ":" + lastSource;
    }

    public static String getDeviceDisplayName() {
        if (lastDeviceName == null || lastDeviceName.isEmpty()) {
            return "Android Raw Input";
        }

        return lastDeviceName;
    }

    /**
     * Rebuilding here keeps string work out of the event handlers; the text is only built when
     * someone asks for it.
     */
    public static String getLastDebug() {
        if (debugDirty) {
            updateDebug();
        }

        return lastDebug;
    }

    /**
     * Matches against createDeviceKey for each connected controller, so a key from getDeviceKey's
     * name-and-source fallback may not match a device that is still present.
     */
    public static boolean isDeviceConnected(String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) {
            return false;
        }

        int[] deviceIds = InputDevice.getDeviceIds();

        for (int deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);

            if (!isControllerDevice(device)) {
                continue;
            }

            if (deviceKey.equals(createDeviceKey(device))) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasConnectedController() {
        int[] deviceIds = InputDevice.getDeviceIds();

        for (int deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);

            if (isControllerDevice(device)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isControllerDevice(InputDevice device) {
        if (device == null) {
            return false;
        }

        int sources = device.getSources();

        return hasSource(sources, InputDevice.SOURCE_JOYSTICK)
                || hasSource(sources, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * The descriptor is preferred; if it is empty, the key falls back to the name plus the full
     * source mask.
     */
    private static String createDeviceKey(InputDevice device) {
        if (device == null) {
            return "androidraw:unknown";
        }

        String descriptor = device.getDescriptor();

        if (descriptor != null && !descriptor.isEmpty()) {
            return "androidraw:" + descriptor;
        }

        return "androidraw:" + device.getName() + ":" + device.getSources();
    }

    // True only when every bit of the expected source is set
    private static boolean hasSource(int sources, int expectedSource) {
        // For example, sources 0b1101 with expected 0b0101 gives 0b0101 and passes, while expected
        // 0b0011 gives 0b0001 and fails.
        return (sources & expectedSource) == expectedSource;
    }

    /**
     * Sits between the window and its original callback, recording each key event before handing
     * it on unchanged.
     */
    private static final class ControllerInputWindowCallback extends WindowCallbackWrapper {
        ControllerInputWindowCallback(Window.Callback wrapped) {
            super(wrapped);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            AndroidRawMotionInput.handleKeyEvent(event);

            // Key state is recorded first, whether or not the delegated handlers consume the
            // event.
            return super.dispatchKeyEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Focus gain needs no reset, because buttons start from the cleared state and fill in
            // again from new down events.
            if (!hasFocus) {
                AndroidRawMotionInput.clearButtons();
            }

            super.onWindowFocusChanged(hasFocus);
        }
    }
}
