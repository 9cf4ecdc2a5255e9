/*
 * Checks the high-score table in Engine.recordStore: ten entries kept best first in the parallel
 * names and scores arrays, with count telling how many are in use. The tests cover inserting a
 * score so the lowest drops out, the threshold for a place, saving and loading across a restart,
 * and how a human's score enters the table at the end of a game. Each start wipes the stores, so
 * the table holds only what the first start fills in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ScoresTest {

    private RecordStore table;

    @Before
    public void start() throws Exception {
        Phone.start(true);
        table = Engine.recordStore;
    }

    // The table holding 1000, 900, ... 100.
    private void fill() {
        // count is set to 0 so the ten addRecord calls build the table from empty, with P10 (1000)
        // ending up first.
        table.count = 0;
        for (int i = 1; i <= 10; i++) {
            table.addRecord("P" + i, i * 100);
        }
    }

    @Test
    public void theFirstStartFillsTheTableBestFirst() {
        assertEquals(10, table.count);
        for (int i = 1; i < 10; i++) {
            assertTrue(table.scores[i] <= table.scores[i - 1]);
        }
    }

    @Test
    public void aScoreEntersInItsPlaceAndTheLowestDropsOut() {
        fill();
        // 550 goes in between 600 and 500; a tie of 500 goes after the 500 already there. The two
        // inserts push out 200 and 100.
        table.addRecord("New", 550);
        table.addRecord("Tie", 500);
        assertEquals(10, table.count);
        assertArrayEquals(new String[] { "P10", "P9", "P8", "P7", "P6", "New", "P5", "Tie", "P4", "P3" }, table.names);
        assertEquals(300, table.scores[9]);
    }

    @Test
    public void aScoreQualifiesOnlyAboveTheLowestOfAFullTable() {
        fill();
        // A full table needs more than its lowest score, here 100; with count at 9 there is a free
        // place, so even 0 qualifies.
        assertEquals(0, table.qualifies(99));
        assertEquals(0, table.qualifies(100));
        assertEquals(1, table.qualifies(101));
        table.count = 9;
        assertEquals(1, table.qualifies(0));
    }

    @Test
    public void theTableSurvivesARestart() throws Exception {
        fill();
        table.save();
        Phone.start(false);
        assertArrayEquals(table.names, Engine.recordStore.names);
        assertArrayEquals(table.scores, Engine.recordStore.scores);
    }

    // A game that ends with these scores of the human (player 0) and of a computer player, through the
    // end box and the statistics.
    private static void gameEnds(int human, int computer) throws Exception {
        Phone.newGame();
        Phone.ticks(1);
        Game.playerScores[0] = human;
        Game.playerScores[1] = computer;
        // The game is moved straight to phase 14, and two rounds of FIRE and a tick go through the
        // end box and the statistics.
        Game.phase = 14;
        for (int i = 0; i < 2; i++) {
            Phone.keys(Phone.FIRE);
            Phone.ticks(1);
        }
    }

    @Test
    public void aHumanWhoseScoreQualifiesEntersTheTableAfterTheGame() throws Exception {
        fill();
        gameEnds(50, 0);
        assertEquals("too little: the main menu", 1, Engine.screen);

        // 750 comes after 1000, 900 and 800, in place 3; the computer's 2000 is not entered.
        gameEnds(750, 2000);
        assertEquals(40, Engine.screen);
        assertEquals(Game.playerNames[0], table.names[3]);
        assertEquals("computer players enter no score", "P10", table.names[0]);
        Phone.start(false);
        assertEquals(Game.playerNames[0], Engine.recordStore.names[3]);
        // The restart leaves the menu, so the table screen is set again; any key, here '0',
        // returns to the main menu.
        Engine.screen = 40;
        Phone.keys('0');
        assertEquals(1, Engine.screen);
    }
}
