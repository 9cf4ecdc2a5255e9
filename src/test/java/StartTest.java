/*
 * Checks what one start leaves behind: the main menu, loading at 100, the menu items, the tables
 * and images loaded, and how help and exit are reached. Phone.start(true) waits for screen 1 and
 * then pauses the loop, so every test finds the menu just as the start left it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

public class StartTest {

    @Before
    public void start() throws Exception {
        Phone.start(true);
    }

    @Test
    public void startLoadsEverythingAndShowsTheMainMenu() {
        assertEquals(1, Engine.screen);
        assertEquals(100, Engine.progress);
        // Seven items are listed, but menuItemCount limits the menu to the first five.
        assertArrayEquals(new byte[] { -1, 4, 60, 40, 80, Engine.HELP, Engine.EXIT }, Engine.menuItems);
        assertEquals("no saved game: continue is hidden", 5, Engine.menuItemCount);
        assertEquals("new game selected", 2, Engine.menuSelection);
        // Each of the five tables is its own.
        assertEquals(56, Game.drawOrder.length);
        assertEquals(80, Game.fieldFrames.length);
        assertEquals(40, Game.capturedDirs.length);
        assertEquals(40, Game.pairDirs.length);
        assertEquals(80, Game.cellDirs.length);
        assertNotNull(Game.titleImages[2]);
        assertEquals(0xFFFF0000, Phone.paint().getRGB(5, 5));
    }

    @Test
    public void helpOpensAndAnotherKeyBringsTheMenuBack() throws Exception {
        // Three DOWN from new game reach help.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(Engine.HELP, Engine.screen);
        Phone.ticks(2);
        // Arrow keys leave help open, but a digit key closes it, and the cursor stays on the help
        // item, 5.
        Phone.keys(Phone.DOWN, Phone.RIGHT);
        assertEquals(Engine.HELP, Engine.screen);
        Phone.keys('1');
        assertEquals(1, Engine.screen);
        assertEquals(5, Engine.menuSelection);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Four DOWN reach exit, and ending the MIDlet makes the Engine let go of it.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertNull(Engine.midlet);
    }
}
