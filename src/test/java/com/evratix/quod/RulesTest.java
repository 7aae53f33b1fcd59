/*
 * Checks the game rules directly on GameLogic objects, without touching the board. Geometry is
 * tested on Quod's static helpers. Placement, stock, blocking and undo are tested on pairs of
 * HumanPlayers linked as each other's enemy, with the quad helper reporting every placement to
 * both sides. Round flow is tested on Game objects built on a board activity's views, with results
 * read back through toasts and BoardTest's readings.
 */
package com.evratix.quod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evratix.quod.GameLogic.AIPlayer;
import com.evratix.quod.GameLogic.Game;
import com.evratix.quod.GameLogic.HumanPlayer;
import com.evratix.quod.GameLogic.Player;
import com.evratix.quod.GameLogic.Quod;
import com.evratix.quod.GameLogic.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** The rules the jobs rest on: Quod geometry, Player placement, blocking and undo, Game state. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void squaresAreFoundInEveryOrientation() {
        // The middle tile is the corner of the right angle: from (2,0), the legs to (0,0) and
        // (2,2) are (-2,0) and (0,2), equal in length and perpendicular.
        assertTrue(Quod.isIsoscelesPerpendicular(new Tile(0, 0), new Tile(2, 0), new Tile(2, 2)));
        // A tilted square also counts: from (5,2) the legs are (-3,1) and (1,3), both of length
        // root 10, with dot product -3 + 3 = 0.
        assertTrue(Quod.isIsoscelesPerpendicular(new Tile(2, 3), new Tile(5, 2), new Tile(6, 5)));
        assertFalse(Quod.isIsoscelesPerpendicular(new Tile(0, 0), new Tile(2, 0), new Tile(2, 3)));
        assertFalse(Quod.isIsoscelesPerpendicular(new Tile(0, 0), new Tile(2, 0), new Tile(3, 2)));

        // The missing corner is first plus third minus middle: (2+6-5, 3+5-2) = (3,6).
        Tile fourth = Quod.completesQuod(new Tile(2, 3), new Tile(5, 2), new Tile(6, 5));
        assertEquals(new Tile(3, 6), fourth);
        assertEquals(new Tile(0, 1), Quod.completesQuod(new Tile(0, 0), new Tile(1, 0), new Tile(1, 1)));
        // Asserted again after the other call, so the Tile returned first is not changed by a
        // later call.
        assertEquals(new Tile(3, 6), fourth);
        // From (1,0) the legs (-1,0) and (1,2) are not perpendicular, so there is no fourth corner
        // and the result is null.
        assertNull(Quod.completesQuod(new Tile(0, 0), new Tile(1, 0), new Tile(2, 2)));

        // completesPreQuod writes into the six Tiles it is given, so each slot must hold a Tile
        // first.
        Tile[] out = new Tile[6];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Tile();
        }
        Quod.completesPreQuod(new Tile(2, 2), new Tile(4, 2), out);
        // For the pair (2,2),(4,2) the six tiles come from three squares. Two have the pair as a
        // side, one above and one below, and the third has it as a diagonal, with other corners
        // (3,3) and (3,1). Sets are compared, so order is free.
        assertEquals(new HashSet<>(Arrays.asList(new Tile(2, 4), new Tile(2, 0), new Tile(4, 4), new Tile(4, 0),
                new Tile(3, 3), new Tile(3, 1))), new HashSet<>(Arrays.asList(out)));
    }

    static Player[] players() {
        // The tests below bear out a stock of four quads and one quasar for each player built
        // here.
        Player blue = new HumanPlayer(Player.PlayerColor.BLUE, 4, 1, 11, 11);
        Player red = new HumanPlayer(Player.PlayerColor.RED, 4, 1, 11, 11);
        blue.setEnemy(red);
        red.setEnemy(blue);
        return new Player[]{blue, red};
    }

    static void quad(Player placer, int x, int y) {
        assertTrue(placer.placeQuad(new Tile(x, y)));
        // Both players are told of the quad, with the placer as its owner, so the enemy's records
        // include it too.
        placer.quadPlaced(new Tile(x, y), placer);
        placer.getEnemy().quadPlaced(new Tile(x, y), placer);
    }

    @Test
    public void placementsStayWithinTheStock() {
        Player blue = players()[0];
        // (0,0) counts as occupied before any move, and both (0,10) and (11,5) are refused.
        assertTrue(blue.isOccupied(0, 0));
        assertFalse(blue.isTileAvailable(0, 10));
        assertFalse(blue.isTileAvailable(11, 5));
        quad(blue, 2, 2);
        assertFalse(blue.placeQuad(new Tile(2, 2)));
        assertEquals(3, blue.getNumberOfQuads());
        assertTrue(blue.placeQuasar(new Tile(3, 3)));
        // The only quasar is spent, so a second is refused and the count stays at 0.
        assertFalse(blue.placeQuasar(new Tile(4, 4)));
        assertEquals(0, blue.getNumberOfQuasars());
        quad(blue, 5, 5);
        quad(blue, 6, 6);
        quad(blue, 7, 7);
        // After four quads the stock is 0 and any further quad is refused.
        assertFalse(blue.placeQuad(new Tile(8, 9)));
        assertEquals(0, blue.getNumberOfQuads());

        // No quad stands at (8,8), because the last placement was refused, so undoing one there
        // fails and the stock is unchanged.
        assertFalse(blue.undoLastQuad(new Tile(8, 8)));
        assertEquals(0, blue.getNumberOfQuads());
        // Undo repeats until no move remains, and the quad count must never exceed the stock of
        // four along the way.
        while (blue.undoLastMove()) {
            assertTrue(blue.getNumberOfQuads() <= 4);
        }
        // With every move undone, both stocks are back at their maximum and the quasar's tile is
        // free. That is why undoing that quasar once more fails.
        assertTrue(blue.hasMaxQuads() && blue.hasMaxQuasars());
        assertFalse(blue.undoLastQuasar(new Tile(3, 3)));
        assertTrue(blue.isTileAvailable(3, 3));
    }

    @Test
    public void preQuodsAreBlockedCompletedAndRestoredByUndo() {
        Player[] p = players();
        Player blue = p[0];
        Player red = p[1];
        quad(blue, 2, 2);
        quad(red, 8, 8);
        quad(blue, 2, 5);
        quad(red, 9, 9);
        quad(blue, 5, 2);
        // Blue's corners (2,2), (2,5) and (5,2) form a pre-quod whose missing corner is (2+5-2,
        // 5+2-2) = (5,5).
        assertEquals(new Tile(5, 5), blue.getPreQuods().get(0).completesQuod());
        assertTrue(red.placeQuasar(new Tile(5, 5)));
        // Both players are told of the quasar; once it stands on the missing corner, blue's
        // pre-quod is gone.
        red.quasarPlaced(new Tile(5, 5));
        blue.quasarPlaced(new Tile(5, 5));
        assertEquals(0, blue.getPreQuods().size());
        quad(red, 9, 6);
        assertTrue(red.undoLastMove());
        // After red's undo, blue's list again holds the pre-quod completing at (5,5).
        assertEquals(new Tile(5, 5), blue.getPreQuods().get(0).completesQuod());

        Player[] q = players();
        quad(q[0], 2, 2);
        quad(q[0], 2, 5);
        quad(q[0], 5, 2);
        assertEquals(1, q[0].getPreQuods().size());
        // The fourth corner turns the pre-quod into one complete quod, and undoing that move
        // brings the pre-quod back.
        quad(q[0], 5, 5);
        assertEquals(1, q[0].getQuods().size());
        assertFalse(q[0].getQuods().get(0).isPreQuod());
        assertTrue(q[0].undoLastMove());
        assertEquals(0, q[0].getQuods().size());
        assertTrue(q[0].getPreQuods().get(0).isPreQuod());
    }

    /** A game of the given begins type on the board's views; blue wins its first round, then a touch. */
    static Game blueWinsThenTouch(BoardActivity board, Game.GameBeginsType begins) {
        Game game = new Game(board, Driver.boardView(board), Game.GameType.HUMAN_HUMAN, Player.PlayerColor.BLUE,
                begins, AIPlayer.SettingsType.BASIC);
        // One board activity serves several games in a loop, so its view is reset before the new
        // Game prepares it.
        Driver.boardView(board).reset();
        game.onBoardPrepared();
        // Moves alternate blue then red. Blue's (2,2), (2,5), (5,2) and (5,5) close a square,
        // while red's three quads in column 9 do not.
        int[][] moves = {{2, 2}, {9, 1}, {2, 5}, {9, 2}, {5, 2}, {9, 3}, {5, 5}};
        for (int[] m : moves) {
            game.onQuadPlaced(new Tile(m[0], m[1]));
        }
        // This touch comes after the round has ended, so it starts the next round instead of
        // placing a quad.
        game.onQuadPlaced(new Tile(1, 1));
        return game;
    }

    @Test
    public void whoBeginsTheNextRoundFollowsTheBeginsType() {
        BoardActivity board = Driver.board(0).get();
        // CHANGE, the default, is played through the board in BoardTest.
        Game.GameBeginsType[] types = {Game.GameBeginsType.FIRST, Game.GameBeginsType.SECOND,
                Game.GameBeginsType.WINNER, Game.GameBeginsType.LOOSER};
        // FIRST and WINNER give blue, which is both the first player and the winner; SECOND and
        // LOOSER give red.
        boolean[] blueBegins = {true, false, true, false};
        for (int i = 0; i < types.length; i++) {
            blueWinsThenTouch(board, types[i]);
            assertEquals(board.tap_to_start, ShadowToast.getTextOfLatestToast());
            // In the new round both stocks are full again, and only blue's third figure, its win,
            // is 1.
            assertEquals("20 6 1 | 20 6 0", BoardTest.stats(board));
            assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(board,
                    blueBegins[i] ? R.id.linearLayout_blue : R.id.linearLayout_red));
        }
    }

    @Test
    public void roundEndsByPiecesWithMoreQuasarsWinning() {
        BoardActivity board = Driver.board(0).get();
        Game game = new Game(board, Driver.boardView(board), Game.GameType.HUMAN_HUMAN, Player.PlayerColor.BLUE,
                Game.GameBeginsType.CHANGE, AIPlayer.SettingsType.BASIC);
        game.onBoardPrepared();
        int[][] moves = BoardTest.quadsWithoutSquares();
        for (int i = 0; i < moves.length; i++) {
            // The quasar comes before the second quad, on red's turn, and does not end that turn.
            // Red thus ends with 5 quasars to blue's 6 when both quad stocks run out with no
            // square, and blue wins.
            if (i == 1) {
                game.onQuasarPlaced(new Tile(6, 6));
            }
            game.onQuadPlaced(new Tile(moves[i][0], moves[i][1]));
        }
        assertEquals(board.blue_won, ShadowToast.getTextOfLatestToast());
        assertEquals("0 6 1 | 0 5 0", BoardTest.stats(board));
        // Touches in ROUND start the next round; the corners are refused by the game itself.
        game.onQuadPlaced(new Tile(0, 0));
        game.onQuadPlaced(new Tile(0, 0));
        assertEquals("Invalid quad move on [0, 0]", ShadowToast.getTextOfLatestToast());
    }
}
