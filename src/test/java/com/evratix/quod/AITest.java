/*
 * Plays games against the AI through the same user-level driving as the board tests, and checks
 * the AI's replies through the stats line, the highlighted player panel, toasts and pixels of the
 * drawn board. The AI thinks on a worker thread, so the tests wait by polling: each step sleeps
 * briefly in real time and then advances the main looper's clock. Difficulty is written to the
 * default shared preferences before a board is started. The later tests build an AIPlayer and a
 * Model directly, with quads already placed, to check which move the AI picks and that the model's
 * try and undo leave no trace.
 */
package com.evratix.quod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.evratix.quod.GameLogic.AIPlayer;
import com.evratix.quod.GameLogic.AISettings;
import com.evratix.quod.GameLogic.Game;
import com.evratix.quod.GameLogic.Game.Element;
import com.evratix.quod.GameLogic.HumanPlayer;
import com.evratix.quod.GameLogic.Model;
import com.evratix.quod.GameLogic.Move;
import com.evratix.quod.GameLogic.Player;
import com.evratix.quod.GameLogic.SettingsFactory;
import com.evratix.quod.GameLogic.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Jobs 16 to 18: the AI opponent, and the rules its moves rest on. */
@RunWith(RobolectricTestRunner.class)
public class AITest {

    /**
     * commit() writes synchronously, so a board started right after this call already sees the new
     * difficulty.
     */
    static void difficulty(int id) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_ai_difficulty", RuntimeEnvironment.getApplication().getString(id)).commit();
    }

    /** Lets the host's time pass, a tenth of a second at a time, until done or the limit. */
    static void waitUntil(BooleanSupplier done, long limitMillis) throws InterruptedException {
        // The done check runs before each step, so a condition that already holds costs no time.
        // The limit is counted in looper time, so 15000 allows at most 150 steps. The short real
        // sleep lets the worker thread run before queued results are delivered on the main looper.
        for (long t = 0; t < limitMillis && !done.getAsBoolean(); t += 100) {
            Thread.sleep(5);
            Driver.idle(100);
        }
    }

    /**
     * Reads one pixel near the top left of a fresh drawing of the board view; the tests expect the
     * green 0xFF43A047 there while the AI is still thinking and a different colour once it has
     * answered.
     */
    static int progressPixel(BoardView view) {
        Bitmap drawn = Driver.picture(view);
        return drawn.getPixel(2, 0);
    }

    @Test
    public void aiAnswersTheHumanAtEachDifficulty() throws Exception {
        // Each difficulty gets its own fresh board, so one round's reply cannot satisfy the next
        // round's wait.
        int[] difficulties = {R.string.difficulty_basic, R.string.difficulty_easy, R.string.difficulty_medium,
                R.string.difficulty_hard, R.string.difficulty_extreme};
        for (int d : difficulties) {
            difficulty(d);
            BoardActivity board = Driver.board(1).get();
            Driver.tap(board, 5, 5);
            // Only medium checks the colour during thinking: 2 s of looper time after the tap, its
            // reply is expected not to be in yet, so the colour is still showing.
            if (d == R.string.difficulty_medium) {
                Thread.sleep(50);
                Driver.idle(2000);
                assertEquals(0xFF43A047, progressPixel(Driver.boardView(board)));
            }
            // Red's quad count dropping from 20 to 19 is the sign that the AI placed its quad. "19
            // 6 0 | 19 6 0" then means one quad each, no quasars used and no score, with blue to
            // move again.
            waitUntil(() -> Driver.text(board, R.id.textView_quads_red).equals("19"), 15000);
            assertEquals("19 6 0 | 19 6 0", BoardTest.stats(board));
            assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(board, R.id.linearLayout_blue));
            assertNotEquals(0xFF43A047, progressPixel(Driver.boardView(board)));
        }
    }

    /**
     * A single undo must roll back two turns, the AI's reply and then the human's quad, giving
     * back 20 quads to each side with blue to move.
     */
    @Test
    public void undoAgainstTheAiTakesBackItsReplyAndTheHumansMove() throws Exception {
        BoardActivity board = Driver.board(1).get();
        Driver.tap(board, 5, 5);
        waitUntil(() -> Driver.text(board, R.id.textView_quads_red).equals("19"), 5000);
        Driver.click(board, R.id.imageButton_undo);
        assertEquals("20 6 0 | 20 6 0", BoardTest.stats(board));
        assertEquals(Element.EMPTY, BoardTest.tile(board, 5, 5));
        assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(board, R.id.linearLayout_blue));
    }

    /**
     * The human fills the top row, (1..9, 0), and then the bottom row, (1..9, 10), skipping tiles
     * the AI already took. The loop stops once the AI-won toast appears or after 18 tiles. After
     * each tap it waits until blue is highlighted again or the centre panel is coloured, which
     * marks the end of the round.
     */
    @Test
    public void aiWinsAgainstAHumanWhoNeverBuilds() throws Exception {
        BoardActivity board = Driver.board(1).get();
        for (int i = 0; i < 18 && !board.ai_won.equals(ShadowToast.getTextOfLatestToast()); i++) {
            int x = 1 + i % 9;
            int y = i < 9 ? 0 : 10;
            if (BoardTest.tile(board, x, y) == Element.EMPTY) {
                Driver.tap(board, x, y);
                waitUntil(() -> BoardTest.background(board, R.id.linearLayout_blue) != 0
                        || BoardTest.background(board, R.id.linearLayout_center) != 0, 5000);
            }
        }
        assertEquals(board.ai_won, ShadowToast.getTextOfLatestToast());
        assertEquals("1", Driver.text(board, R.id.textView_score_red));
    }

    /**
     * The wait ends when the centre panel is coloured or blue's score is no longer 0. A draw also
     * gives each side a point ("0 6 1 | 0 6 1" in the board tests), so any finished round makes
     * the sum of the scores at least 1.
     */
    @Test
    public void aiVsAiPlaysTheRoundToItsEnd() throws Exception {
        BoardActivity board = Driver.board(2).get();
        waitUntil(() -> BoardTest.background(board, R.id.linearLayout_center) != 0
                || !BoardTest.stats(board).contains(" 0 |"), 60000);
        int blue = Integer.parseInt(Driver.text(board, R.id.textView_score_blue));
        int red = Integer.parseInt(Driver.text(board, R.id.textView_score_red));
        assertTrue(blue + red >= 1);
    }

    /**
     * An undo asked for while the hard AI is still thinking is refused with the error vibration,
     * and the human's quad stays.
     */
    @Test
    public void leavingTheBoardHaltsTheAiAndComingBackContinuesIt() throws Exception {
        difficulty(R.string.difficulty_hard);
        ActivityController<BoardActivity> controller = Driver.board(1);
        BoardActivity board = controller.get();
        Driver.tap(board, 5, 5);
        Thread.sleep(50);
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(Element.QUAD_BLUE, BoardTest.tile(board, 5, 5));
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, BoardTest.vibrated());

        // While paused, 20 s of looper time pass without red placing anything, so the AI has
        // stopped. After the resume it still answers.
        controller.pause();
        Thread.sleep(50);
        Driver.idle(20000);
        assertEquals("20", Driver.text(board, R.id.textView_quads_red));
        controller.resume();
        waitUntil(() -> Driver.text(board, R.id.textView_quads_red).equals("19"), 15000);
        assertEquals("19 6 0 | 19 6 0", BoardTest.stats(board));
    }

    @Test
    public void comingBackBeforeTheAiStartedAsksItAgain() throws Exception {
        // The AI's worker waits behind another task, so leaving the board cancels it before it starts.
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the serial executor until the latch opens, so the AI's worker stays
        // queued behind it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<BoardActivity> controller = Driver.board(1);
        BoardActivity board = controller.get();
        Driver.tap(board, 5, 5);
        controller.pause();
        controller.resume();
        // The latch opens only after the resume, so the reply that arrives must come from the AI
        // being asked again on resuming.
        busy.countDown();
        waitUntil(() -> Driver.text(board, R.id.textView_quads_red).equals("19"), 15000);
        assertEquals("19 6 0 | 19 6 0", BoardTest.stats(board));
    }

    @Test
    public void settingsFactoryGivesEachDifficultyItsBudget() {
        // Budgets are listed in the enum's declaration order. Only the first type, index 0, is not
        // minimax.
        int[] millis = {1000, 3000, 5000, 8000, 12000};
        AIPlayer.SettingsType[] types = AIPlayer.SettingsType.values();
        for (int i = 0; i < types.length; i++) {
            AISettings settings = SettingsFactory.buildSettings(types[i]);
            assertEquals(millis[i], settings.aiTimeMilliSeconds);
            assertEquals(i > 0, settings.isMinimax);
        }
    }

    /** An AI and its human enemy, with their quads placed as the game places them. */
    static AIPlayer ai(AIPlayer.SettingsType type, int[][] aiQuads, int[][] humanQuads) {
        // Both players start with 20 quads and 6 quasars, as the stats line shows, and each is set
        // as the other's enemy before the model is built.
        AIPlayer ai = new AIPlayer(Player.PlayerColor.RED, 20, 6, 11, 11, type);
        HumanPlayer human = new HumanPlayer(Player.PlayerColor.BLUE, 20, 6, 11, 11);
        ai.setEnemy(human);
        human.setEnemy(ai);
        Model model = new Model(ai, human);
        // Placements alternate human first, then AI, for each index. The longer list carries on
        // alone once the shorter one runs out. Each placement is asserted valid, so a bad setup
        // fails here and not later in the test.
        for (int i = 0; i < Math.max(aiQuads.length, humanQuads.length); i++) {
            if (i < humanQuads.length) {
                assertTrue(model.tryMove(new Move(new Tile(humanQuads[i][0], humanQuads[i][1])), human));
            }
            if (i < aiQuads.length) {
                assertTrue(model.tryMove(new Move(new Tile(aiQuads[i][0], aiQuads[i][1])), ai));
            }
        }
        return ai;
    }

    /** Asks the AI for a move on a fresh board and returns that board once the move is on it. */
    static BoardActivity requestMove(AIPlayer ai) throws Exception {
        // Game type 0 is a board between two humans, so no other AI is involved. A separate Game
        // is built on that board's view and prepared before the AI is asked for its move. The move
        // shows up as blue's, the player this Game begins with, so the wait watches blue's count
        // leaving 20.
        BoardActivity board = Driver.board(0).get();
        Game game = new Game(board, Driver.boardView(board), Game.GameType.HUMAN_HUMAN, Player.PlayerColor.BLUE,
                Game.GameBeginsType.CHANGE, AIPlayer.SettingsType.BASIC);
        game.onBoardPrepared();
        ai.requestMove(game);
        waitUntil(() -> !Driver.text(board, R.id.textView_quads_blue).equals("20"), 15000);
        return board;
    }

    @Test
    public void aiTakesTheWinOnTheBoard() throws Exception {
        for (AIPlayer.SettingsType type : new AIPlayer.SettingsType[]{AIPlayer.SettingsType.BASIC,
                AIPlayer.SettingsType.EASY}) {
            // The AI's quads (2,2), (2,5) and (5,2) lack only (5,5) to make a square, and both the
            // basic and the easy AI take it.
            BoardActivity board = requestMove(ai(type, new int[][]{{2, 2}, {2, 5}, {5, 2}},
                    new int[][]{{8, 8}, {8, 6}, {9, 3}}));
            assertEquals(Element.QUAD_BLUE, BoardTest.tile(board, 5, 5));
        }
    }

    @Test
    public void aiBlocksTheEnemysPreQuods() throws Exception {
        // Two pre-quods of the human: basic AI puts its quad on one and a quasar on the other.
        BoardActivity board = requestMove(ai(AIPlayer.SettingsType.BASIC, new int[][]{{9, 9}, {8, 8}},
                new int[][]{{2, 2}, {2, 5}, {5, 2}, {5, 8}}));
        assertEquals(Element.QUAD_BLUE, BoardTest.tile(board, 5, 5));
        assertEquals(Element.QUASAR_BLUE, BoardTest.tile(board, 8, 5));

        // With a single human pre-quod at (5,5), easy is only required to occupy that tile, with
        // either a quad or a quasar.
        board = requestMove(ai(AIPlayer.SettingsType.EASY, new int[][]{{9, 9}, {8, 8}},
                new int[][]{{2, 2}, {2, 5}, {5, 2}}));
        assertNotEquals(Element.EMPTY, BoardTest.tile(board, 5, 5));
    }

    @Test
    public void modelTriesAndUndoesMovesOnClonesWithoutTrace() {
        // The AI has (2,2) and (2,5), and the human has (7,7) and (7,4).
        AIPlayer live = ai(AIPlayer.SettingsType.EASY, new int[][]{{2, 2}, {2, 5}}, new int[][]{{7, 7}, {7, 4}});
        // As the searching AI does: the model plays on clones of both players.
        Player ai = live.modelClone();
        Player human = live.getEnemy().modelClone();
        ai.setEnemy(human);
        human.setEnemy(ai);
        Model model = new Model(ai, human);
        String before = ai.getPreQuods() + " " + human.getPreQuods() + " " + ai.getNumberOfQuads() + " "
                + ai.getNumberOfQuasars();

        // A quad at (5,2) gives the AI its pre-quod lacking (5,5), which is why one pre-quod is
        // expected. The two quasars show that quasars are undone too.
        Move move = new Move(new Tile(5, 2));
        move.addQuasar(new Tile(4, 4));
        move.addQuasar(new Tile(4, 7));
        assertTrue(model.tryMove(move, ai));
        assertEquals(1, ai.getPreQuods().size());
        assertFalse(model.isTileAvailable(4, 7));
        // The live players share no state with the clones: tiles taken in the model stay free on
        // the live player, and it gains no pre-quod.
        assertTrue(live.isTileAvailable(4, 7));
        assertTrue(live.isTileAvailable(5, 2));
        assertEquals(0, live.getPreQuods().size());
        assertTrue(model.undoTryMove(ai));

        assertEquals(before, ai.getPreQuods() + " " + human.getPreQuods() + " " + ai.getNumberOfQuads() + " "
                + ai.getNumberOfQuasars());
        assertTrue(model.isTileAvailable(5, 2));
        assertTrue(model.isTileAvailable(4, 7));
        // After the undo, (2,2) is still the AI's own quad, so a quad there is refused.
        assertFalse(model.tryMove(new Move(new Tile(2, 2)), ai));
    }
}
