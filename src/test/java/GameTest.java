/*
 * Plays a four-player game through Phone's keys and ticks and checks the resulting statics of Game
 * and Engine. Before each test a new game is on screen 2 and one tick has run; the assertions fix
 * which phase numbers follow which keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// A game of one human (player 0) and three computer players.
public class GameTest {

    @Before
    public void start() throws Exception {
        Phone.start(true);
        Phone.newGame();
        assertEquals(2, Engine.screen);
        Phone.ticks(1);
    }

    @Test
    public void theHumanRollsWithTheSliderAndMovesTheChosenPiece() throws Exception {
        Phone.human(1);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        // Two fires lead to phase 3, where animStep changes over three ticks; the next fire gives
        // phase 2 with a roll from 1 to 6.
        assertEquals("the slider runs", 3, Game.phase);
        int step = Game.animStep;
        Phone.ticks(3);
        assertNotEquals(step, Game.animStep);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals("fire stops it: the die is thrown", 2, Game.phase);
        assertTrue(Game.moveSteps >= 1 && Game.moveSteps <= 6);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.ticks(1);
        assertEquals(Game.moveSteps == 6 ? 4 : 13, Game.phase);

        Phone.place(0, 5, 12);
        Phone.rolled(0, 3);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals(7, Game.phase);
        // With pieces on cells 5 and 12 and a roll of 3, the selection starts on 12 and RIGHT
        // moves it to 5. Moving that piece gives 5 + 3 = 8, leaves cell 5 empty (-1) and leaves 12
        // unchanged.
        assertEquals("the piece ahead is offered first", 12, Game.selectedCell);
        Phone.keys(Phone.RIGHT);
        Phone.ticks(1);
        assertEquals(5, Game.selectedCell);
        assertTrue(Phone.fireUntil(10, 100));
        assertEquals(0, Game.boardCells[8][1]);
        assertEquals(-1, Game.boardCells[5][1]);
        assertEquals(0, Game.boardCells[12][1]);
    }

    @Test
    public void theComputersPlayByThemselvesAndHashSpeedsThemUp() throws Exception {
        Phone.human(10);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals(1, Game.currentPlayer);
        Phone.keys(Phone.HASH);
        assertEquals(1, Game.fastPlay);
        for (int i = 0; i < 5000 && Game.currentPlayer != 0; i++) {
            Phone.ticks(1);
        }
        assertEquals(0, Game.currentPlayer);
        // Each of the three computer players takes exactly one turn before player 0 is current
        // again. The loop stops at 5000 ticks, so a stalled game fails here instead of hanging.
        assertArrayEquals(new int[] { 0, 1, 1, 1 }, Game.turnCounts);
    }

    @Test
    public void aLeftGameContinuesWhereItStoodAlsoAfterARestart() throws Exception {
        Phone.place(0, 5);
        Phone.place(2, 17);
        Phone.rolled(0, 3);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        // Copies taken before the board is wiped below, so the restored state can be compared
        // against them.
        byte[][] board = copy(Game.boardCells);
        byte[] homes = Game.yardCounts.clone();

        Phone.keys(Phone.SOFT);
        assertEquals(1, Engine.screen);
        assertEquals("continue is offered and selected", 6, Engine.menuItemCount);
        Phone.keys(Phone.FIRE);
        assertEquals(2, Engine.screen);
        assertEquals(7, Game.phase);

        Phone.keys(Phone.SOFT);
        // Wiping the cells and the phase before Phone.start(false) means the checks that follow
        // pass only if board, yards, phase and roll are read back from the stored game.
        for (int i = 0; i < 40; i++) {
            Game.boardCells[i][1] = -1;
        }
        Game.phase = 0;
        Phone.start(false);
        assertEquals(1, Engine.savedGame);
        Phone.keys(Phone.FIRE);
        assertEquals(2, Engine.screen);
        assertEquals(7, Game.phase);
        assertEquals(3, Game.moveSteps);
        assertArrayEquals(board, Game.boardCells);
        assertArrayEquals(homes, Game.yardCounts);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertTrue("the game goes on", Phone.fireUntil(10, 100));
        assertEquals(0, Game.boardCells[8][1]);
    }

    @Test
    public void aGamePlayedToItsEndShowsTheStatistics() throws Exception {
        Phone.keys(Phone.STAR, '9', '8', '7');
        assertTrue(Phone.fireUntil(14, 5000));
        assertEquals("the last one still runs", 1, Game.playerActive[0] + Game.playerActive[1] + Game.playerActive[2] + Game.playerActive[3]);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals(15, Game.phase);
        // RIGHT moves selectIndex from 0 to 1, and two LEFTs move it 1, 0, 3, so it wraps from 0
        // to 3.
        assertEquals(0, Game.selectIndex);
        Phone.keys(Phone.RIGHT);
        Phone.ticks(1);
        assertEquals(1, Game.selectIndex);
        Phone.keys(Phone.LEFT);
        Phone.ticks(1);
        Phone.keys(Phone.LEFT);
        Phone.ticks(1);
        assertEquals(3, Game.selectIndex);
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals("a game with a key sequence enters no high score", 1, Engine.screen);
        assertEquals(0, Engine.savedGame);
        assertEquals(2, Engine.menuSelection);
    }

    @Test
    public void theGameMusicPlaysUnlessSoundIsOff() throws Exception {
        assertNotNull(Engine.music.current);
        Phone.keys(Phone.SOFT);
        assertNull("leaving the game stops it", Engine.music.current);
        Engine.soundOff = 1;
        // With soundOff set, playSound starts nothing, so the resumed game has no current player.
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
        assertEquals(2, Engine.screen);
        assertNull(Engine.music.current);
    }

    private static byte[][] copy(byte[][] cells) {
        // Each row is cloned, since cloning only the outer array would share its rows with
        // Game.boardCells.
        byte[][] copy = new byte[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            copy[i] = cells[i].clone();
        }
        return copy;
    }
}
