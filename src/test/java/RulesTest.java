/*
 * Puts pieces directly into Game's fields with Phone helpers, plays a turn with act, and checks
 * the phase, board cells, yard counts and scores. Each test starts fresh and opens a new game
 * after one tick, so the board starts empty. boardCells[cell][1] holds the owner of the piece on a
 * cell, or -1 when the cell is empty, and [cell][0] holds the second piece of a pair; yardCounts
 * counts the pieces still off the board. Phone.place keeps the board and the yard counts in step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The rules a turn rests on, for player 0 (human) against computer players; the board starts empty.
public class RulesTest {

    @Before
    public void start() throws Exception {
        Phone.start(true);
        Phone.newGame();
        Phone.ticks(1);
    }

    /**
     * FIRE goes through the event queue and one tick runs the loop. Phone.start stopped the loop
     * thread, so nothing advances without these ticks.
     */
    private static void act() throws InterruptedException {
        Phone.keys(Phone.FIRE);
        Phone.ticks(1);
    }

    @Test
    public void aPieceComesOutOnlyOnASix() throws Exception {
        // With every piece still in the yard, a 5 leaves nothing to move.
        Phone.rolled(0, 5);
        act();
        assertEquals("no piece can move", 13, Game.phase);
        Phone.rolled(0, 6);
        act();
        assertEquals(4, Game.phase);
        // A piece comes out on a six, and the player throws again: fireUntil waits for phase 2.
        assertTrue("and then the die again", Phone.fireUntil(2, 100));
        // Player 0 enters on cell 0, and its yard goes from 4 to 3.
        assertEquals(0, Game.boardCells[0][1]);
        assertEquals(3, Game.yardCounts[0]);
    }

    @Test
    public void landingOnAnOpponentSendsItHome() throws Exception {
        Phone.place(0, 5);
        Phone.place(1, 8);
        Phone.rolled(0, 3);
        // The first act picks the piece on 5 and the second moves it 3 cells onto the opponent at
        // 8.
        act();
        act();
        assertTrue(Phone.fireUntil(10, 200));
        assertEquals(0, Game.boardCells[8][1]);
        assertEquals(4, Game.yardCounts[1]);
        // A capture gives the mover 10 points and takes points from the piece sent home.
        assertEquals(10, Game.playerScores[0]);
        assertEquals("no score below 0", 0, Game.playerScores[1]);
    }

    @Test
    public void theGoalTakesOnlyAnExactCount() throws Exception {
        Phone.place(0, 39);
        // From 39 a 5 goes past the goal fields, so no move is possible.
        Phone.rolled(0, 5);
        act();
        assertEquals(13, Game.phase);
        // An exact 1 steps from 39 into goal field 0.
        Phone.rolled(0, 1);
        act();
        assertEquals(7, Game.phase);
        act();
        assertTrue(Phone.fireUntil(10, 100));
        assertEquals(0, Game.goalCells[0][0][1]);
        assertEquals(-1, Game.boardCells[39][1]);
        assertEquals(10, Game.playerScores[0]);
        Phone.place(0, 38);
        // From 38 a 3 goes 39, goal field 0 (taken), then goal field 1.
        Phone.rolled(0, 3);
        act();
        act();
        // Only ticks run here, with no key pressed.
        for (int i = 0; i < 100 && Game.phase != 10; i++) {
            Phone.ticks(1);
        }
        assertEquals(0, Game.goalCells[0][1][1]);
        assertEquals("as much when the move runs to its end", 20, Game.playerScores[0]);
    }

    @Test
    public void rule85ThreeThrowsWhileNoPieceCanMove() throws Exception {
        // With rule flag 0 on and no piece on the board, the player gets three throws.
        Game.ruleFlags[0] = 1;
        Phone.human(1);
        act();
        assertEquals(3, Game.diceLeft);
        // A roll of 2 is set by hand; since it brings no piece out, a throw is still left.
        Game.rolled = 1;
        Game.moveSteps = 2;
        act();
        act();
        assertEquals("another throw", 2, Game.phase);
        Phone.place(0, 5);
        Phone.human(1);
        act();
        // Once a piece is on the board, the player gets only one throw.
        assertEquals("a piece out: one throw", 1, Game.diceLeft);
        // With the flag off the board is cleared again, and even with no piece out the player gets
        // one throw.
        Game.ruleFlags[0] = 0;
        Game.yardCounts[0] = 4;
        Game.boardCells[5][1] = -1;
        Phone.human(1);
        act();
        assertEquals(1, Game.diceLeft);
    }

    @Test
    public void rule86NoJumpingInTheGoal() throws Exception {
        // Goal fields 0 and 2 are taken and two pieces are in the yard, so a 3 can only move the
        // piece from field 0 to field 3, passing field 2.
        Game.goalCells[0][0][1] = 0;
        Game.goalCells[0][2][1] = 0;
        Game.yardCounts[0] = 2;
        Phone.rolled(0, 3);
        act();
        assertEquals("off: over the piece in field 2", 7, Game.phase);
        // With rule flag 1 on, passing a piece in the goal is forbidden, so the same throw leaves
        // nothing to move.
        Game.ruleFlags[1] = 1;
        Phone.rolled(0, 3);
        act();
        assertEquals(13, Game.phase);
    }

    @Test
    public void rule87APieceThatCouldHaveCapturedGoesHome() throws Exception {
        Game.ruleFlags[2] = 1;
        // The piece on 5 could capture on 8 with this 3, but the selection starts on 20 and moves
        // it to 23.
        Phone.place(0, 5, 20);
        Phone.place(1, 8);
        Phone.rolled(0, 3);
        act();
        assertEquals(20, Game.selectedCell);
        act();
        // After the move, phase 11 sends the piece on 5 home: the yard goes 2 + 1 = 3 and the
        // opponent stays on 8.
        assertTrue(Phone.fireUntil(11, 100));
        assertTrue(Phone.fireUntil(10, 100));
        assertEquals(0, Game.boardCells[23][1]);
        assertEquals(-1, Game.boardCells[5][1]);
        assertEquals(1, Game.boardCells[8][1]);
        assertEquals(3, Game.yardCounts[0]);

        // The pair rule is on. A pair is set up on 23 through slot 0, and the yard count is
        // lowered by hand for it.
        Game.ruleFlags[4] = 1;
        Game.boardCells[23][1] = -1;
        Game.boardCells[23][0] = 0;
        Phone.place(0, 30);
        Game.yardCounts[0]--;
        Phone.place(1, 26);
        Phone.rolled(0, 3);
        act();
        assertEquals(30, Game.selectedCell);
        act();
        assertTrue(Phone.fireUntil(11, 100));
        assertTrue(Phone.fireUntil(10, 100));
        // After the penalty the piece that is left is held in slot 1, and slot 0 becomes empty.
        assertEquals("a pair that could have captured sends one piece home", 0, Game.boardCells[23][1]);
        assertEquals(-1, Game.boardCells[23][0]);
        assertEquals(2, Game.yardCounts[0]);
    }

    @Test
    public void rule88EachPlayerStartsWithAPieceOut() throws Exception {
        // SOFT leaves the game so that the new game reads rule option 3.
        Phone.keys(Phone.SOFT);
        Game.optionValues[3] = 1;
        Phone.newGame();
        for (int player = 0; player < 4; player++) {
            assertEquals(3, Game.yardCounts[player]);
            // Each player's start cell is player * 10, so the cells are 0, 10, 20 and 30.
            assertEquals(player, Game.boardCells[player * 10][1]);
        }
    }

    @Test
    public void rule89TwoOwnPiecesMakeAPairThatNoneCanPass() throws Exception {
        Game.ruleFlags[4] = 1;
        Phone.place(0, 5, 8);
        Phone.rolled(0, 3);
        act();
        // RIGHT moves the selection from the preset piece to the one on 5, which then moves 3 onto
        // 8 and makes the pair.
        Phone.keys(Phone.RIGHT);
        Phone.ticks(1);
        assertEquals(5, Game.selectedCell);
        act();
        assertTrue(Phone.fireUntil(10, 100));
        assertEquals(0, Game.boardCells[8][0]);
        Phone.place(1, 6);
        Phone.rolled(1, 3);
        // The computer player's turn runs on ticks alone, and its 3 from 6 would pass the pair on
        // 8, so its piece stays where it is.
        Phone.ticks(40);
        assertEquals(1, Game.boardCells[6][1]);
        assertEquals(0, Game.boardCells[8][0]);
    }

    @Test
    public void keySequencesSetTheDieAndBringThePiecesBeforeTheGoal() throws Exception {
        Phone.rolled(0, 2);
        // Before any key sequence, UP does not change the die.
        Phone.keys(Phone.UP);
        assertEquals(2, Game.moveSteps);
        // Star followed by 1, 2, 3 turns on the die keys: UP raises the die from 2 to 3, and each
        // DOWN lowers it, going from 1 around to 6.
        Phone.keys(Phone.STAR, '1', '2', '3', Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals("3, 2, 1, then round to 6", 6, Game.moveSteps);

        // Star followed by 9, 8, 7 puts one piece of each player six cells before its start, for
        // example player 1 at (10 + 34) % 40 = 4, and one in goal field 3, leaving every yard
        // empty.
        Phone.keys(Phone.STAR, '9', '8', '7');
        for (int player = 0; player < 4; player++) {
            assertEquals(player, Game.boardCells[(player * 10 + 34) % 40][1]);
            assertEquals(player, Game.goalCells[player][3][1]);
            assertEquals(0, Game.yardCounts[player]);
        }
        assertEquals(2, Game.phase);
    }
}
