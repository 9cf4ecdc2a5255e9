import javax.microedition.lcdui.Display;

// The phone's vibration, unless it is switched off in the options.
public final class Vibrator {

    private static Display display;

    public Vibrator(Display display) {
        Vibrator.display = display;
    }

    public static void vibrate(int ms) {
        if (Engine.vibrationOff == 0 && display != null) {
            display.vibrate(ms);
        }
    }
}
