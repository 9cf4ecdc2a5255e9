/*
 * Drives the menus through Phone and checks the results in Engine and Game fields: the player
 * setup, typing names on the keypad, the option and rule toggles, the delayed rule help, and
 * settings kept across a restart. Phone.start(true) runs before each test. It wipes the record
 * stores, restores the first settings (one human, three computers) and stops the loop on the main
 * menu with new game selected, so every key sequence counts its moves from there. The expected
 * option texts are built from MARK plus the brackets, counts and " off" that optionsText adds
 * around it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private static final String MARK = Strings.MISSING;

    @Before
    public void start() throws Exception {
        Phone.start(true);
    }

    @Test
    public void twoHumansAndOneComputerStartAGame() throws Exception {
        // FIRE on new game opens screen 60, the player setup.
        Phone.keys(Phone.FIRE);
        assertEquals(60, Engine.screen);
        // Humans go from 1 to 2, and this pushes the computers from 3 to 2 so the total stays at
        // four; LEFT on the computer row then lowers them to 1.
        Phone.keys(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertEquals("<" + MARK + " 2>", Game.optionsText(69));
        assertEquals("<" + MARK + " 1>", Game.optionsText(70));
        // UP twice goes back to the first item, and FIRE there starts the game on screen 2.
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, Engine.screen);
        // Seats are filled humans first, then computers; a seat with nobody in it gets type 0.
        assertArrayEquals(new byte[] { 1, 1, 2, 0 }, Game.playerTypes);
        // A human seat takes the custom name of its slot, and the empty seat gets an empty name.
        assertEquals(Game.customNames[1], Game.playerNames[1]);
        assertEquals("", Game.playerNames[3]);
    }

    @Test
    public void playerCountsStayWithinFourPlayers() throws Exception {
        // Each RIGHT on the humans row moves one seat from computer to human: 1+3, 2+2, 3+1, 4+0.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("4 humans, no computer", "<" + MARK + " 4>" + "<" + MARK + " 0>", Game.optionsText(69) + Game.optionsText(70));
        // Past four the humans wrap to one, and the computers become 1 instead of 0.
        Phone.keys(Phone.RIGHT);
        assertEquals("<" + MARK + " 1>" + "<" + MARK + " 1>", Game.optionsText(69) + Game.optionsText(70));
        // LEFT from one computer wraps to the largest count that still fits, 4 - 1 = 3.
        Phone.keys(Phone.DOWN, Phone.LEFT);
        assertEquals("one human never plays alone", "<" + MARK + " 3>", Game.optionsText(70));
    }

    @Test
    public void aNameIsTypedOnTheKeypadAndAnEmptyOneKeepsTheOld() throws Exception {
        // The name is kept so the check can show that an entry confirmed with nothing typed leaves
        // it unchanged.
        String old = Game.customNames[0];
        // The fourth item of the setup opens the list of names.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(61, Engine.screen);
        // Entry is opened and then confirmed with no key typed in between.
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(61, Engine.screen);
        assertEquals(old, Game.customNames[0]);

        // A digit key starts the text at once, on screen 63.
        Phone.keys(Phone.FIRE, '2');
        assertEquals(63, Engine.screen);
        assertEquals("the text shows while it is typed", MARK, Game.optionsText(63));
        // Keys pressed one after another act as multi-tap, star deletes and HASH ends the entry,
        // going back to screen 61.
        Phone.keys('2', '3', '4', '*', '5', Phone.HASH);
        assertEquals(61, Engine.screen);
        assertEquals("2 2: the same letter again; 3, 4: two more; *: delete; 5 is a letter", MARK + MARK + MARK, Game.customNames[0]);
        // After the entry ends, optionsText(63) still gives the last text that was typed.
        assertEquals(MARK + MARK + MARK, Game.optionsText(63));

        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals("started from the names", 2, Engine.screen);
        // SOFT leaves the game, and menuSelection is set by hand so the cursor is on new game
        // again.
        Phone.keys(Phone.SOFT);
        Engine.menuSelection = 2;
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(61, Engine.screen);
        // The names screen resets its selection to 1 on opening, wherever it was left before.
        assertEquals("the names open on their first item again", 1, Engine.menuSelection);
    }

    @Test
    public void optionsAndRulesToggle() throws Exception {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(80, Engine.screen);
        // Each FIRE flips the item under the cursor and each DOWN moves to the next, so all five
        // options change from their first values.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(0, Game.turnBoard);
        assertEquals(0, Game.hintsOn);
        assertEquals(1, Game.fastComputers);
        assertEquals(1, Engine.soundOff);
        assertEquals(1, Engine.vibrationOff);
        assertEquals(MARK + " off", Game.optionsText(10));
        assertEquals(MARK + " off", Game.optionsText(81));
        // The next DOWN goes past the language item.
        Phone.keys(Phone.DOWN);
        assertEquals("one language: its item is passed over", 7, Engine.menuSelection);
        // FIRE on item 7 opens the rules, screen 84.
        Phone.keys(Phone.FIRE);
        assertEquals(84, Engine.screen);
        // The same FIRE and DOWN pattern switches all five rule values from 0 to 1.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new byte[] { 1, 1, 1, 1, 1 }, Game.optionValues);
        assertEquals(MARK + " off", Game.optionsText(86));
        // Back returns to the options with the cursor on the item that opened the rules.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(80, Engine.screen);
        assertEquals(7, Engine.menuSelection);
    }

    @Test
    public void withHintsTheRuleHelpAppearsAfterAPause() throws Exception {
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(84, Engine.screen);
        Phone.keys(Phone.DOWN);
        // No ticks run, only paints: the colour checked at the screen's centre is absent for 25
        // paints and appears on the 26th.
        for (int i = 0; i < 25; i++) {
            assertNotEquals(0xFFA03D3D, Phone.paint().getRGB(120, 160));
        }
        assertEquals(0xFFA03D3D, Phone.paint().getRGB(120, 160));
        Phone.keys(Phone.FIRE);
        // FIRE resets idleTicks to 0, which starts the pause over.
        assertEquals("fire hides it", 0, Game.idleTicks);
        // Four DOWN reach the back item, which has no rule help however long it waits.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        for (int i = 0; i < 40; i++) {
            assertNotEquals("none for back", 0xFFA03D3D, Phone.paint().getRGB(120, 160));
        }
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        // The setup is changed to two humans and two computers.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Name 1 is typed as a single '7' and confirmed.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, '7', Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Engine.screen);
        // The options and the rules are changed from the main menu, and each screen is left
        // through its back item.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Engine.screen);
        // Exit ends the MIDlet; the values the store gives back below show the settings were
        // written before it ended.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Engine.midlet == null);
        // The fields are overwritten with other values, so the values checked below can only come
        // from the saved settings.
        Game.humanCount = 1;
        Game.cpuCount = 3;
        Game.customNames[1] = "Gregor";
        Game.turnBoard = 1;
        Game.optionValues[2] = 0;
        Engine.soundOff = 0;

        // A start without wiping keeps the record stores, so the settings saved at exit are loaded
        // again.
        Phone.start(false);
        assertEquals(2, Game.humanCount);
        assertEquals(2, Game.cpuCount);
        assertEquals(MARK, Game.customNames[1]);
        assertEquals(0, Game.turnBoard);
        assertArrayEquals(new byte[] { 0, 0, 1, 0, 0 }, Game.optionValues);
        assertEquals(1, Engine.soundOff);
    }
}
