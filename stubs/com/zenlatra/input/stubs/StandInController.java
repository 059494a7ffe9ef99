/*
 * A stand-in for a real game controller, which does not exist here. It makes a real InputDevice, plugs
 * it in and out of Robolectric's input manager, and delivers its events the way Android's input
 * pipeline does: through the window's decor view.
 */
package com.zenlatra.input.stubs;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class StandInController {
    private static final int[] GAMEPAD_AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y
    };

    private final Activity activity;
    private final InputDevice device;

    private StandInController(Activity activity, InputDevice device) {
        this.activity = activity;
        this.device = device;
    }

    /** A gamepad with sticks, triggers and hat, each ranging over -1..1 with the given flat. */
    public static StandInController gamepad(
            Activity activity, int id, String name, String descriptor, float flat) {
        InputDevice.Builder builder = builder(id, name, descriptor)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);

        for (int axis : GAMEPAD_AXES) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1.0f, 1.0f, flat, 0.0f, 0.0f);
        }

        return new StandInController(activity, builder.build());
    }

    public static StandInController keyboard(
            Activity activity, int id, String name, String descriptor) {
        return new StandInController(activity,
                builder(id, name, descriptor).setSources(InputDevice.SOURCE_KEYBOARD).build());
    }

    private static InputDevice.Builder builder(int id, String name, String descriptor) {
        return new InputDevice.Builder().setId(id).setName(name).setDescriptor(descriptor);
    }

    public void connect() {
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(device);
    }

    public void disconnect() {
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(device.getId());
    }

    /** Sends a motion event with the given action, source and axis values. */
    public void move(int action, int source, Map<Integer, Float> axes) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.id = 0;
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

        for (Map.Entry<Integer, Float> axis : axes.entrySet()) {
            coords.setAxisValue(axis.getKey(), axis.getValue());
        }

        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 1,
                new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords},
                0, 0, 1.0f, 1.0f, device.getId(), 0, source, 0);
        shadowOf(event).setDevice(device);

        decorView().dispatchGenericMotionEvent(event);
    }

    /** Sends a key event from this device; returns whether the window consumed it. */
    public boolean key(int action, int keyCode) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, keyCode, 0, 0, device.getId(), 0, 0,
                device.getSources());
        shadowOf(event).setDevice(device);

        return decorView().dispatchKeyEvent(event);
    }

    public static void focus(Activity activity, boolean hasFocus) {
        activity.getWindow().getDecorView().dispatchWindowFocusChanged(hasFocus);
    }

    private View decorView() {
        return activity.getWindow().getDecorView();
    }
}
