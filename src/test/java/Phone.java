import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

// Test helper: starts the MIDlet headless in MicroEmulator, stops its loop thread, and then drives it:
// keys through the phone's event queue, ticks of the loop, painting.
final class Phone {

    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT = -6, STAR = 42, HASH = 35;

    // fresh: the phone's record stores are wiped first, as on a new phone.
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            // and the settings are the game's first ones, as in a new VM.
            Game.humanCount = 1;
            Game.cpuCount = 3;
            Game.customNames = new String[] { "Silvia", "Gregor", "Mike", "Paula" };
            Game.optionValues = new byte[5];
            Game.turnBoard = 1;
            Game.hintsOn = 1;
            Game.fastComputers = 0;
            Game.gameInProgress = 0;
            Engine.savedGame = 0;
            Engine.soundOff = 0;
            Engine.vibrationOff = 0;
        }
        Engine.midlet = null;
        Engine.screen = 0;
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "Engine" });
        for (int i = 0; i < 500 && Engine.screen != 1; i++) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess(Engine.midlet).pauseApp();
        Thread.sleep(3 * Engine.TICK);
    }

    // Keys go through the phone's event queue; the call returns when they are handled, or when they ended
    // the MIDlet: its queue then stops before the marker behind them, and the Engine lets the MIDlet go.
    static void keys(int... codes) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Engine.midlet).getDisplayAccess();
        for (int code : codes) {
            display.keyPressed(code);
            display.keyReleased(code);
        }
        final CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        for (int i = 0; i < 500 && Engine.midlet != null && !handled.await(10, TimeUnit.MILLISECONDS); i++) {
        }
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Engine.tick();
        }
    }

    // Fire and two ticks until the game reaches the phase; false when it does not within the ticks.
    static boolean fireUntil(int phase, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks && Game.phase != phase; i += 2) {
            keys(FIRE);
            ticks(1);
            if (Game.phase != phase) {
                ticks(1);
            }
        }
        return Game.phase == phase;
    }

    // A new game from the main menu with the players set there: the game screen, before the first roll.
    static void newGame() throws InterruptedException {
        Engine.menuSelection = 2;
        keys(FIRE, FIRE);
    }

    // The human player 0 at that phase of a turn.
    static void human(int phase) {
        Game.phase = phase;
        Game.currentPlayer = 0;
        Game.humanTurn = 1;
    }

    // The player's turn, the die showing steps: the next fire acts on it.
    static void rolled(int player, int steps) {
        Game.currentPlayer = (byte) player;
        Game.humanTurn = (byte) (Game.playerTypes[player] == 1 ? 1 : 0);
        Game.turnOffset = 0;
        Game.phase = 2;
        Game.rolled = 1;
        Game.moveSteps = steps;
        Game.rollTimer = 0;
        Game.diceLeft = 0;
        Game.rollAgain = 0;
    }

    static void place(int player, int... cells) {
        for (int cell : cells) {
            Game.boardCells[cell][1] = (byte) player;
            Game.yardCounts[player]--;
        }
    }

    // The screen as the Engine paints it after a screen change.
    static BufferedImage paint() {
        J2SEMutableImage image = new J2SEMutableImage(240, 320);
        Engine.force = true;
        Engine.paint(image.getGraphics());
        return (BufferedImage) image.getImage();
    }
}
