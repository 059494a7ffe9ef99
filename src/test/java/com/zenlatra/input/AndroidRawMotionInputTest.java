package com.zenlatra.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.zenlatra.input.stubs.StandInController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidRawMotionInputTest {
    /**
     * Short names for the sources, actions and key codes the tests use most.
     */
    private static final int JOYSTICK = InputDevice.SOURCE_JOYSTICK;
    private static final int MOVE = MotionEvent.ACTION_MOVE;
    private static final int DOWN = KeyEvent.ACTION_DOWN;
    private static final int UP = KeyEvent.ACTION_UP;
    private static final int A = KeyEvent.KEYCODE_BUTTON_A;
    private static final int B = KeyEvent.KEYCODE_BUTTON_B;

    /** Records the key events that reach the activity. */
    public static class RecordingActivity extends Activity {
        /**
         * The last key event that reached the activity, or null until one does.
         */
        KeyEvent received;

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            received = event;
            // Passes on to the normal handling, so recording does not change what the window
            // returns.
            return super.dispatchKeyEvent(event);
        }
    }

    private RecordingActivity activity;
    private StandInController pad;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        AndroidRawMotionInput.install(activity);
        // The class keeps its state in static fields: release what an earlier test held.
        StandInController.focus(activity, false);
        // The 0.1 flat matters to the axis tests: a reading of 0.05 lies inside it.
        pad = StandInController.gamepad(activity, 1, "Pad", "pad-1", 0.1f);
        pad.connect();
    }

    // One test a job.

    @Test
    public void installReportsTheActivity() {
        // Installing twice on the same activity still reports success, naming the activity class.
        AndroidRawMotionInput.install(activity);

        assertEquals("INSTALLED: " + RecordingActivity.class.getName(),
                AndroidRawMotionInput.getLastDebug());
    }

    @Test
    public void joystickMoveSetsAxesPastTheFlat() {
        pad.move(MOVE, JOYSTICK, Map.of(MotionEvent.AXIS_X, 0.05f, MotionEvent.AXIS_Y, -0.6f));

        // 0.05 is inside the 0.1 flat and reads 0, while -0.6 is past it and comes back unscaled.
        assertEquals(0.0f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_X), 0.0f);
        assertEquals(-0.6f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_Y), 0.0f);
        assertEquals("AXIS_Y", AndroidRawMotionInput.getAxisName(MotionEvent.AXIS_Y));
        // The count is 64 whatever the device offers; the gamepad has only 8 ranges.
        assertEquals(64, AndroidRawMotionInput.getAxisCount());
    }

    @Test
    public void keysPressAndReleaseButtons() {
        pad.key(DOWN, A);
        assertTrue(AndroidRawMotionInput.getButton(A));
        assertEquals(A, AndroidRawMotionInput.getPressedButtonCode());

        pad.key(UP, A);
        assertFalse(AndroidRawMotionInput.getButton(A));
        // With no button newly pressed, the pressed code is -1.
        assertEquals(-1, AndroidRawMotionInput.getPressedButtonCode());
    }

    @Test
    public void losingFocusReleasesEveryButton() {
        pad.key(DOWN, A);
        pad.key(DOWN, B);

        StandInController.focus(activity, false);

        assertFalse(AndroidRawMotionInput.getButton(A));
        assertFalse(AndroidRawMotionInput.getButton(B));
        assertEquals(-1, AndroidRawMotionInput.getPressedButtonCode());
    }

    @Test
    public void deviceOfTheLatestMotionIsInUse() {
        // A move with no axis values is enough to make the pad the device in use. Its key is
        // "androidraw:" followed by its descriptor.
        pad.move(MOVE, JOYSTICK, Map.of());

        assertEquals("androidraw:pad-1", AndroidRawMotionInput.getDeviceKey());
        assertEquals("Pad", AndroidRawMotionInput.getDeviceDisplayName());
    }

    @Test
    public void connectedControllersAreKnown() {
        // Connecting alone registers the controller; no event has been sent yet.
        assertTrue(AndroidRawMotionInput.isDeviceConnected("androidraw:pad-1"));
        assertTrue(AndroidRawMotionInput.hasConnectedController());

        pad.disconnect();

        assertFalse(AndroidRawMotionInput.isDeviceConnected("androidraw:pad-1"));
        assertFalse(AndroidRawMotionInput.hasConnectedController());
    }

    @Test
    public void debugTextDescribesTheLatestInput() {
        pad.move(MOVE, JOYSTICK, Map.of(MotionEvent.AXIS_RZ, 0.5f));
        pad.key(DOWN, A);

        // The text joins the last motion and the last key. Only axes with a non-zero value are
        // listed, as "code | name | value" (AXIS_RZ is code 14). The axis count of 8 is the number
        // of ranges on the gamepad.
        assertEquals("ANDROID RAW MOTION INPUT\n"
                        + "activity: " + RecordingActivity.class.getName() + "\n"
                        + "device: Pad\nid: 1\nsource: " + JOYSTICK + "\ndescriptor: pad-1\n"
                        + "motionAxisCount: 8\n14 | AXIS_RZ | 0.5\n"
                        + "lastKeyCode: " + A + "\nlastKeyAction: " + DOWN,
                AndroidRawMotionInput.getLastDebug());
    }

    // The rules the jobs rest on.

    @Test
    public void installFailuresAreReportedAndKeptUntilInput() {
        // A move first, so the failure reports below are seen to replace the debug text left by
        // input.
        pad.move(MOVE, JOYSTICK, Map.of());
        AndroidRawMotionInput.install(null);
        assertEquals("INSTALL FAILED: activity is null", AndroidRawMotionInput.getLastDebug());

        AndroidRawMotionInput.install(new Activity() {
            @Override
            public Window getWindow() {
                return null;
            }
        });
        // The window-null report is only expected once the queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("INSTALL FAILED: window is null", AndroidRawMotionInput.getLastDebug());

        // A window with no callback is the third failure case.
        activity.getWindow().setCallback(null);
        AndroidRawMotionInput.install(activity);
        assertEquals("INSTALL FAILED: window callback is null", AndroidRawMotionInput.getLastDebug());
    }

    @Test
    public void installingAgainWrapsTheWindowCallbackOnce() {
        Window window = activity.getWindow();
        Window.Callback wrapper = window.getCallback();

        AndroidRawMotionInput.install(activity);

        // After setUp's install the window callback is a wrapper, not the activity. Installing
        // again must keep that same wrapper rather than wrap it a second time.
        assertNotSame(activity, wrapper);
        assertSame(wrapper, window.getCallback());
    }

    @Test
    public void motionReadsOnlyMovesOfControllerSourcesAndTheirRanges() {
        pad.move(MOVE, JOYSTICK, Map.of(MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_Z, -0.5f));
        pad.move(MOVE, JOYSTICK, Map.of(MotionEvent.AXIS_Z, -0.3f));
        // Each move replaces the axis readings rather than merging. X, absent from the second
        // move, drops back to 0.
        assertEquals(0.0f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_X), 0.0f);
        assertEquals(-0.3f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_Z), 0.0f);

        pad.move(MotionEvent.ACTION_HOVER_MOVE, JOYSTICK, Map.of(MotionEvent.AXIS_Z, 1.0f));
        pad.move(MOVE, InputDevice.SOURCE_TOUCHSCREEN, Map.of(MotionEvent.AXIS_Z, 1.0f));
        // A hover move and a touchscreen move are both ignored, so Z keeps -0.3.
        assertEquals(-0.3f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_Z), 0.0f);

        // The gamepad's ranges are all on SOURCE_JOYSTICK, which shares no bit with SOURCE_GAMEPAD.
        pad.move(MOVE, InputDevice.SOURCE_GAMEPAD, Map.of(MotionEvent.AXIS_Z, 1.0f));
        // A gamepad-source move is accepted but finds no ranges. It clears Z and reports an axis
        // count of 0.
        assertEquals(0.0f, AndroidRawMotionInput.getAxis(MotionEvent.AXIS_Z), 0.0f);
        assertTrue(AndroidRawMotionInput.getLastDebug().contains("motionAxisCount: 0\n"));
    }

    @Test
    public void keysOutOfRangeAndMultipleActionsAreDropped() {
        pad.key(DOWN, A);
        pad.key(DOWN, KeyEvent.KEYCODE_UNKNOWN);
        pad.key(DOWN, 600);
        pad.key(KeyEvent.ACTION_MULTIPLE, B);

        assertFalse(AndroidRawMotionInput.getButton(KeyEvent.KEYCODE_UNKNOWN));
        assertFalse(AndroidRawMotionInput.getButton(B));
        // KEYCODE_UNKNOWN, code 600 and ACTION_MULTIPLE change nothing, so A is still the pressed
        // code.
        assertEquals(A, AndroidRawMotionInput.getPressedButtonCode());
    }

    @Test
    public void keyboardKeysCountAndGoOnToTheActivity() {
        StandInController keyboard = StandInController.keyboard(activity, 2, "Keys", "keys-2");
        keyboard.connect();

        // false means the layer records the key without consuming it, so the activity still
        // receives it.
        assertFalse(keyboard.key(DOWN, KeyEvent.KEYCODE_SPACE));

        assertTrue(AndroidRawMotionInput.getButton(KeyEvent.KEYCODE_SPACE));
        assertEquals(KeyEvent.KEYCODE_SPACE, activity.received.getKeyCode());
        assertEquals(DOWN, activity.received.getAction());
    }

    @Test
    public void releasingTheLatestKeyHidesOneHeldEarlier() {
        pad.key(DOWN, A);
        pad.key(DOWN, B);
        pad.key(UP, B);

        assertTrue(AndroidRawMotionInput.getButton(A));
        // The pressed code tracks only the latest key: releasing B gives -1 even though A is still
        // held.
        assertEquals(-1, AndroidRawMotionInput.getPressedButtonCode());
    }

    @Test
    public void deviceKeyFallsBackToStoredDescriptorThenNameAndSource() {
        pad.move(MOVE, JOYSTICK, Map.of());
        pad.disconnect();
        // After disconnect the key still comes from the descriptor the layer stored.
        assertEquals("androidraw:pad-1", AndroidRawMotionInput.getDeviceKey());

        StandInController plain = StandInController.gamepad(activity, 3, "Plain", null, 0.0f);
        plain.connect();
        plain.move(MOVE, JOYSTICK, Map.of());
        String liveKey = "androidraw:Plain:"
                + (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // With no descriptor, the key is built from the name and the device's full source mask
        // while the device is connected.
        assertEquals(liveKey, AndroidRawMotionInput.getDeviceKey());
        assertTrue(AndroidRawMotionInput.isDeviceConnected(liveKey));

        plain.disconnect();
        // Once the device is gone, the source comes from the motion event instead (JOYSTICK only).
        assertEquals("androidraw:Plain:" + JOYSTICK, AndroidRawMotionInput.getDeviceKey());
    }

    @Test
    public void keyboardsAreNotConnectedControllers() {
        pad.disconnect();
        StandInController.keyboard(activity, 2, "Keys", "keys-2").connect();

        assertFalse(AndroidRawMotionInput.isDeviceConnected("androidraw:keys-2"));
        // A keyboard is connected yet counts neither as a connected device nor as a controller.
        assertFalse(AndroidRawMotionInput.hasConnectedController());
    }

    @Test
    public void debugTextIsKeptUntilTheNextInput() {
        pad.move(MOVE, JOYSTICK, Map.of());
        String debug = AndroidRawMotionInput.getLastDebug();

        // The very same string instance is returned, so the text is not rebuilt on each call.
        assertSame(debug, AndroidRawMotionInput.getLastDebug());
    }
}
