import javax.microedition.lcdui.Canvas;

// The phone's keys as the game reads them: the fire and arrow keys of the canvas; key 5 counts as fire too.
public final class Keys {

    // The key held down, 0 when none is.
    public static int keyState;
    static Canvas canvas;

    static int action(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isFire(int keyCode) {
        return keyCode == Canvas.KEY_NUM5 || action(keyCode) == Canvas.FIRE;
    }

    public static boolean isUp(int keyCode) {
        return action(keyCode) == Canvas.UP;
    }

    public static boolean isDown(int keyCode) {
        return action(keyCode) == Canvas.DOWN;
    }

    public static boolean isLeft(int keyCode) {
        return action(keyCode) == Canvas.LEFT;
    }

    public static boolean isRight(int keyCode) {
        return action(keyCode) == Canvas.RIGHT;
    }
}
