import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The MIDlet: a full-screen canvas and a loop thread that run the game's screens. Screens: 0 loading,
// 1 main menu, 2 the game, 40 high scores, HELP the help text; the others are Game's menu screens.
public class Engine extends MIDlet implements Runnable {

    // The Engine's own menu items beside 4 (continue), 10 (sound), 15 (vibration) and 40 (high scores).
    static final int HELP = 30;
    static final int EXIT = 31;
    // Milliseconds a tick.
    static final int TICK = 60;

    public static RecordStore recordStore;
    public static Vibrator vibrator;
    public static MusicPlayer music;
    public static Strings strings;
    public static Menu menu;
    public static int menuSelection;
    public static int savedGame;
    public static byte[] menuItems = new byte[0];
    public static int menuItemCount;
    public static int soundOff;
    public static int vibrationOff;

    static int screen;
    static int progress;
    static boolean force;
    static Engine midlet;
    static Canvas canvas;
    private static Thread thread;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    Engine.paint(g);
                }

                protected void keyPressed(int keyCode) {
                    synchronized (Engine.class) {
                        Keys.keyState = keyCode;
                        key(keyCode);
                    }
                }

                protected void keyReleased(int keyCode) {
                    Keys.keyState = 0;
                }

                protected void showNotify() {
                    force = true;
                }
            };
            canvas.setFullScreenMode(true);
            Keys.canvas = canvas;
            screen = 0;
        }
        Display.getDisplay(this).setCurrent(canvas);
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
        thread = null;
    }

    protected void destroyApp(boolean unconditional) {
        thread = null;
        midlet = null;
    }

    public void run() {
        if (screen == 0) {
            start();
        }
        while (thread == Thread.currentThread()) {
            long time = System.currentTimeMillis();
            tick();
            try {
                Thread.sleep(Math.max(10, TICK - (System.currentTimeMillis() - time)));
            } catch (InterruptedException e) {
            }
        }
    }

    // Start-up: the parts that Game uses, the stored settings and saved game, the resources; then the main menu.
    private static void start() {
        strings = new Strings();
        menu = new Menu();
        music = new MusicPlayer();
        vibrator = new Vibrator(Display.getDisplay(midlet));
        recordStore = new RecordStore();
        Game.setScreenSize(canvas.getWidth(), canvas.getHeight());
        menuSelection = 2;
        byte[] data = RecordStore.read("settings");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                soundOff = in.readByte();
                vibrationOff = in.readByte();
            } catch (Exception e) {
            }
            Game.load(in);
        }
        if (recordStore.count == 0) {
            Game.resetRecords();
        }
        Game.loadResources();
        show(1);
    }

    // One tick: the game's step, and painting.
    static void tick() {
        synchronized (Engine.class) {
            if (screen == 2) {
                Game.updateGame();
            }
        }
        if (midlet != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    static void key(int keyCode) {
        if (screen == 1) {
            navigateMenu(keyCode, menuItems, (byte) 0);
        } else if (screen == 2) {
            // A key that the game does not use (a soft key) leaves it; the game is kept.
            if (keyCode < 0 && Keys.action(keyCode) == 0) {
                Game.exitToMenu();
                savedGame = 1;
                store();
                menuSelection = 1;
                show(1);
            } else {
                Game.onKey(keyCode);
            }
        } else if (screen == HELP) {
            Game.handleMenuKey(keyCode);
        } else if (screen == 40) {
            show(1);
        } else if (screen != 0) {
            int next = Game.optionsKey(keyCode, screen);
            if (next != -1) {
                show(next);
            }
        }
    }

    static synchronized void paint(Graphics g) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (screen == 0) {
            Gfx.setColor(g, 0xFF0000);
            Gfx.fillRect(g, 0, 0, width, height);
            Gfx.setColor(g, 0xFFFFFF);
            Gfx.drawRect(g, width / 8, height / 2 - 4, width * 3 / 4, 8);
            Gfx.fillRect(g, width / 8, height / 2 - 4, width * 3 / 4 * progress / 100, 8);
        } else if (screen == 2) {
            if (g.getClipWidth() < width || g.getClipHeight() < height) {
                Game.paintRegion(g, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            } else {
                Game.paintAll(g, force);
                force = false;
            }
        } else if (screen == HELP) {
            Game.paintMenu(g, force);
            force = false;
        } else {
            Game.paintSplash(g, true);
            if (screen == 1) {
                drawMenu(g, menuItems, 0, height * 40 / 100, width, height * 55 / 100, 0, 0, menuItemCount);
            } else if (screen == 40) {
                paintScores(g, width, height);
            } else {
                Game.paintOptions(g, screen);
            }
        }
    }

    private static void paintScores(Graphics g, int width, int height) {
        Gfx.setFont(Game.fontId);
        Gfx.setColor(g, 0xFFFFFF);
        Font font = Gfx.getFont(g);
        int line = Gfx.fontHeight(font) + 2;
        int y = (height - line * (RecordStore.SIZE + 2)) / 2;
        String text = Strings.get("high");
        Gfx.drawText(g, text, (width - Gfx.stringWidth(font, text)) / 2, y, Graphics.TOP|Graphics.LEFT);
        y += line;
        for (int i = 0; i < recordStore.count; i++) {
            y += line;
            Gfx.drawText(g, (i + 1) + ". " + recordStore.names[i], width / 8, y, Graphics.TOP|Graphics.LEFT);
            text = String.valueOf(recordStore.scores[i]);
            Gfx.drawText(g, text, width * 7 / 8 - Gfx.stringWidth(font, text), y, Graphics.TOP|Graphics.LEFT);
        }
    }

    // The next screen; the main menu gets its items anew from Game (71 is its "back to the main menu"),
    // with the selection kept.
    static void show(int next) {
        if (next == 1) {
            int selection = menuSelection;
            Game.optionsAction(71);
            menuSelection = selection;
        }
        screen = next;
        force = true;
    }

    // Carries out a menu item and returns the next screen: the Engine's own items here, the others in Game.
    static int select(int item) {
        switch (item) {
            case 4:
                Game.resumeGame();
                return 2;
            case 10:
                soundOff ^= 1;
                return screen;
            case 15:
                vibrationOff ^= 1;
                return screen;
            case 40:
            case HELP:
                return item;
            case EXIT:
                store();
                thread = null;
                midlet.notifyDestroyed();
                midlet = null;
                return screen;
            default:
                int next = Game.optionsAction(item);
                if (next == 2) {
                    Game.newGame();
                }
                return next;
        }
    }

    private static boolean visible(byte item) {
        return item >= 0 && (item != 4 || savedGame != 0) && (item != 12 || Strings.languageCount() > 1);
    }

    // Settings, sound and vibration, and the saved game, in the phone's record store.
    static void store() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(soundOff);
            out.writeByte(vibrationOff);
        } catch (Exception e) {
        }
        Game.save(out);
        RecordStore.write("settings", bytes.toByteArray());
    }

    public static void setProgress(int percent) {
        progress = percent;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // loops 0: over and over until the music stops; otherwise that many times.
    public static void playSound(int id, int loops) {
        if (soundOff == 0) {
            music.play(id, loops);
        }
    }

    // Back to the main menu.
    public static void reset() {
        show(1);
    }

    // Game leaves its screen: keepGame false forgets the saved game. The item is carried out as if chosen
    // and leads to the next screen (42 enters the new high scores and goes on to 40; 1 is the main menu).
    // Game asks for no delay and no effect, and names the same screen as the item.
    public static void changeScreen(boolean keepGame, int delay, byte effect, int next, int item) {
        if (!keepGame) {
            savedGame = 0;
        }
        store();
        show(select(item));
    }

    // Up and down move the selection over the items shown and stop at the ends (mode 0, the one Game
    // uses). Fire carries out the item.
    public static void navigateMenu(int keyCode, byte[] items, byte mode) {
        if (Keys.isFire(keyCode)) {
            show(select(items[menuSelection]));
            return;
        }
        int step = Keys.isUp(keyCode) ? -1 : (Keys.isDown(keyCode) ? 1 : 0);
        if (step == 0) {
            return;
        }
        int i = menuSelection;
        do {
            i += step;
            if (i < 0 || i >= items.length) {
                return;
            }
        } while (!visible(items[i]));
        menuSelection = i;
    }

    // The visible items centred in rows, the selected one on a white bar; first is the first item drawn.
    public static void drawMenu(Graphics g, byte[] items, int x, int y, int width, int height, int color, int first, int count) {
        Gfx.setFont(Game.fontId);
        Font font = Gfx.getFont(g);
        int row = Math.min(height / Math.max(1, count), Gfx.fontHeight(font) + 4);
        int top = y + (height - row * count) / 2;
        for (int i = first; i < items.length; i++) {
            if (!visible(items[i])) {
                continue;
            }
            String text = label(items[i]);
            if (i == menuSelection) {
                Gfx.setColor(g, 0xFFFFFF);
                Gfx.fillRect(g, x + width / 8, top, width * 3 / 4, row);
            }
            Gfx.setColor(g, color);
            Gfx.drawText(g, text, x + (width - Gfx.stringWidth(font, text)) / 2, top + 2, Graphics.TOP|Graphics.LEFT);
            top += row;
        }
    }

    private static String label(int item) {
        switch (item) {
            case 4:
                return Strings.get("cont");
            case 40:
                return Strings.get("high");
            case HELP:
                return Strings.get("help");
            case EXIT:
                return Strings.get("exit");
            default:
                return Game.optionsText(item);
        }
    }
}
