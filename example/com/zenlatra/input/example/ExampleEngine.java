package com.zenlatra.input.example;

import android.app.Activity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zenlatra.input.AndroidRawMotionInput;
import com.zenlatra.input.stubs.StandInController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the game engine's part: installs the input layer into a plain activity, then feeds it the
 * events of the file named by -Devents=PATH and prints what the engine reads after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleEngine {
    /**
     * Keyed by the numeric id on the connect line. A second connect with the same id replaces the
     * map entry.
     */
    private final Map<Integer, StandInController> controllers = new HashMap<>();
    private Activity activity;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through its lifecycle so it has a window. Install must run
        // before any event is sent, because events reach the layer through that window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidRawMotionInput.install(activity);

        // The whole file is read up front. If the events property is not set, Paths.get gets null
        // and the run fails before any command.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events")))) {
            // Drops everything from the first '#', so "move 1 AXIS_X=0.5 # left" becomes "move 1
            // AXIS_X=0.5". A line holding only a comment ends up empty.
            String command = line.replaceAll("#.*", "").trim();

            if (command.isEmpty()) {
                continue;
            }

            System.out.println("> " + command);

            // RuntimeException covers missing words (ArrayIndexOutOfBoundsException), bad numbers
            // (NumberFormatException) and the IllegalArgumentExceptions thrown by apply. Such a
            // line prints no frame.
            try {
                apply(command.split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("cannot read: " + e.getMessage() + "\n");
                continue;
            }

            printFrame();
        }
    }

    /**
     * Grammar: "connect ID gamepad|keyboard NAME DESCRIPTOR [FLAT]", "disconnect ID", "move ID
     * AXIS=VALUE...", "down|up ID KEY", "focus on|off". Words past those used are ignored.
     */
    private void apply(String[] words) {
        switch (words[0]) {
            case "connect":
                int id = Integer.parseInt(words[1]);
                // "-" stands for no descriptor and is passed on as null.
                String descriptor = words[4].equals("-") ? null : words[4];
                StandInController controller;

                if (words[2].equals("gamepad")) {
                    // The flat is optional and defaults to 0, so "connect 1 gamepad Pad pad-1"
                    // gives axes with no dead zone.
                    float flat = words.length > 5 ? Float.parseFloat(words[5]) : 0.0f;
                    controller = StandInController.gamepad(activity, id, words[3], descriptor, flat);
                } else if (words[2].equals("keyboard")) {
                    controller = StandInController.keyboard(activity, id, words[3], descriptor);
                } else {
                    throw new IllegalArgumentException("unknown kind " + words[2]);
                }

                controller.connect();
                controllers.put(id, controller);
                break;
            case "disconnect":
                controller(words[1]).disconnect();
                break;
            case "move":
                Map<Integer, Float> axes = new HashMap<>();

                // Words from index 2 on are axis pairs, so "move 1 AXIS_X=0.5 AXIS_Y=-1" gives
                // {AXIS_X: 0.5, AXIS_Y: -1.0}. A repeated axis keeps its last value.
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=");
                    int axis = MotionEvent.axisFromString(pair[0]);

                    // axisFromString gives -1 for an unknown name. A word with no '=' or with two
                    // of them gives a pair length other than 2.
                    if (axis < 0 || pair.length != 2) {
                        throw new IllegalArgumentException("bad axis " + words[i]);
                    }

                    axes.put(axis, Float.parseFloat(pair[1]));
                }

                controller(words[1]).move(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, axes);
                break;
            case "down":
            case "up":
                int keyCode = KeyEvent.keyCodeFromString(words[2]);

                // keyCodeFromString returns KEYCODE_UNKNOWN for a name it cannot map, so "down 1
                // FOO" is rejected before any event is sent.
                if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("bad key " + words[2]);
                }

                controller(words[1]).key(
                        words[0].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
                break;
            case "focus":
                // Only the word "on" gives focus; any other word takes it away.
                StandInController.focus(activity, words[1].equals("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    /**
     * Resolves the id word to a connected controller. A non-numeric id throws
     * NumberFormatException, which run reports like the other errors.
     */
    private StandInController controller(String id) {
        StandInController controller = controllers.get(Integer.parseInt(id));

        if (controller == null) {
            throw new IllegalArgumentException("no device " + id);
        }

        return controller;
    }

    private void printFrame() {
        System.out.println(AndroidRawMotionInput.getLastDebug());

        StringBuilder held = new StringBuilder("held:");

        // Scans every key code from 0 up to getMaxKeyCode inclusive and names each one held.
        for (int code = 0; code <= KeyEvent.getMaxKeyCode(); code++) {
            if (AndroidRawMotionInput.getButton(code)) {
                held.append(' ').append(AndroidRawMotionInput.getButtonName(code));
            }
        }

        int pressed = AndroidRawMotionInput.getPressedButtonCode();
        System.out.println(held + "\npressed: " + pressed + " " + AndroidRawMotionInput.getButtonName(pressed));

        StringBuilder axes = new StringBuilder("axes:");

        // Axes reading exactly 0 are left out, so an axis inside the flat does not appear.
        for (int axis = 0; axis < AndroidRawMotionInput.getAxisCount(); axis++) {
            float value = AndroidRawMotionInput.getAxis(axis);

            if (value != 0.0f) {
                axes.append(' ').append(AndroidRawMotionInput.getAxisName(axis)).append('=').append(value);
            }
        }

        // The device key is checked against the connected devices.
        String key = AndroidRawMotionInput.getDeviceKey();
        System.out.println(axes
                + "\ndevice: " + key + " \"" + AndroidRawMotionInput.getDeviceDisplayName() + "\""
                + " connected=" + AndroidRawMotionInput.isDeviceConnected(key)
                + " anyController=" + AndroidRawMotionInput.hasConnectedController() + "\n");
    }
}
