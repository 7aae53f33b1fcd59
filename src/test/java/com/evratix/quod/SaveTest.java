/*
 * Checks that a game survives leaving the board, continuing from the menu, and recreation of the
 * board activity. leaveAndContinue stops the board, resumes the menu and presses Continue. It then
 * builds a new board from the Intent that Continue starts, so every check after it reads a
 * restored board. Saved state is observed through the game.dat file in the app's files directory
 * and through two default preferences that gate the Continue button. A save that cannot be read
 * must close the board with a toast.
 */
package com.evratix.quod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evratix.quod.GameLogic.Game.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 6, 22 and 23: saving on leaving the board, continuing, and recreating. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    static SharedPreferences prefs() {
        // The application's default preferences hold the saved-game flag and version checked here.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Leaves the board for the main menu, presses Continue there and returns the restored board. */
    static ActivityController<BoardActivity> leaveAndContinue(ActivityController<MainActivity> main,
                                                              ActivityController<BoardActivity> board) {
        // The menu is stopped first, since the board covers it. Stopping the board is then the
        // step after which the save exists, and restarting the menu makes it read the saved state
        // again.
        main.pause().stop();
        board.pause().stop();
        main.restart().resume();
        assertTrue(main.get().findViewById(R.id.button_continue_game).isEnabled());
        Driver.click(main.get(), R.id.button_continue_game);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The started Intent must carry is_continue set to true.
        assertTrue(intent.getBooleanExtra("is_continue", false));
        return Driver.show(Robolectric.buildActivity(BoardActivity.class, intent));
    }

    @Test
    public void leavingSavesAndContinueRestoresTheGame() {
        ActivityController<MainActivity> main = Driver.main();
        // Before any save, Continue is disabled.
        assertFalse(main.get().findViewById(R.id.button_continue_game).isEnabled());
        ActivityController<BoardActivity> board = Driver.show(Robolectric.buildActivity(BoardActivity.class,
                Driver.newGame(main.get(), 0)));
        BoardTest.play(board.get(), new int[][]{{2, 2}, {9, 1}, {2, 5}});
        // Red places its quasar by a long press; the quasar does not pass the turn, so red is
        // still to move after continuing.
        Driver.longPress(board.get(), 9, 2);
        ActivityController<BoardActivity> continued = leaveAndContinue(main, board);
        BoardActivity restored = continued.get();

        assertTrue(new File(restored.getFilesDir(), "game.dat").exists());
        assertEquals(1, prefs().getInt("game_serialized_version", -1));
        // The default passed is true, so a false reading means false is stored after continuing.
        assertFalse(prefs().getBoolean("game_serialized", true));
        // Blue has spent two quads, red one quad and its quasar: 20-2 = 18, 20-1 = 19 and 6-1 = 5.
        assertEquals("18 6 0 | 19 5 0", BoardTest.stats(restored));
        assertEquals(Element.QUASAR_RED, BoardTest.tile(restored, 9, 2));
        assertEquals(Element.QUAD_BLUE, BoardTest.tile(restored, 2, 5));
        assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(restored, R.id.linearLayout_red));
        BoardTest.play(restored, new int[][]{{9, 3}, {5, 2}});
        // Play resumes from the restored state: blue's (5,2) makes a pre-quod with (2,2) and
        // (2,5), and (5,5) then wins.
        assertTrue(Driver.boardView(restored).getQuods().get(0).isPreQuod());
        BoardTest.play(restored, new int[][]{{9, 4}, {5, 5}});
        assertEquals(restored.blue_won, ShadowToast.getTextOfLatestToast());

        // A round's win is shown again after continuing.
        restored = leaveAndContinue(main, continued).get();
        // The second save holds the finished round: the quod stays complete and blue's win is
        // still counted.
        assertFalse(Driver.boardView(restored).getQuods().get(0).isPreQuod());
        assertEquals("16 6 1 | 17 5 0", BoardTest.stats(restored));
    }

    @Test
    public void continueIsOnlyForAGameOfThisVersion() {
        // A saved game with version 99 leaves Continue disabled; only version 1 enables it.
        prefs().edit().putBoolean("game_serialized", true).putInt("game_serialized_version", 99).commit();
        assertFalse(Driver.main().get().findViewById(R.id.button_continue_game).isEnabled());
        prefs().edit().putInt("game_serialized_version", 1).commit();
        assertTrue(Driver.main().get().findViewById(R.id.button_continue_game).isEnabled());
    }

    @Test
    public void aGameAgainstTheAiContinuesWithTheAi() throws Exception {
        ActivityController<MainActivity> main = Driver.main();
        ActivityController<BoardActivity> board = Driver.show(Robolectric.buildActivity(BoardActivity.class,
                Driver.newGame(main.get(), 1)));
        // A raw ACTION_DOWN and ACTION_UP at the centre of tile (5,5) place the human's quad.
        Driver.touch(board.get(), android.view.MotionEvent.ACTION_DOWN, Driver.tileCentre(board.get(), 5, 5)[0],
                Driver.tileCentre(board.get(), 5, 5)[1]);
        Driver.touch(board.get(), android.view.MotionEvent.ACTION_UP, Driver.tileCentre(board.get(), 5, 5)[0],
                Driver.tileCentre(board.get(), 5, 5)[1]);
        Driver.idle(300);
        ActivityController<BoardActivity> continued = leaveAndContinue(main, board);
        BoardActivity restored = continued.get();
        // After continuing, the AI must still play: red's count reaching 19 within the limit of
        // 5000 shows its quad.
        AITest.waitUntil(() -> Driver.text(restored, R.id.textView_quads_red).equals("19"), 5000);
        assertEquals("19 6 0 | 19 6 0", BoardTest.stats(restored));
    }

    @Test
    public void recreationKeepsBoardMarksQuodsAndGame() {
        ActivityController<BoardActivity> controller = Driver.board(0);
        BoardTest.play(controller.get(), new int[][]{{2, 2}, {9, 1}, {2, 5}, {9, 2}, {5, 2}});
        BoardView view = Driver.boardView(controller.get());
        // The last-move marks and the quods are compared as strings before and after recreation.
        String marks = java.util.Arrays.toString(view.getLastPos());
        String quods = view.getQuods().toString();
        controller.recreate();
        BoardActivity board = controller.get();
        Driver.draw(board);
        view = Driver.boardView(board);
        assertEquals(marks, java.util.Arrays.toString(view.getLastPos()));
        assertEquals(quods, view.getQuods().toString());
        // Blue has placed three quads and red two, giving 17 and 18.
        assertEquals("17 6 0 | 18 6 0", BoardTest.stats(board));
        assertEquals(Element.QUAD_BLUE, BoardTest.tile(board, 5, 2));
        // Red plays (9,3), then blue's (5,5) completes the square that was a pre-quod before
        // recreation.
        BoardTest.play(board, new int[][]{{9, 3}, {5, 5}});
        assertEquals(board.blue_won, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingOrUnreadableSaveClosesTheBoard() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("is_continue", true);
        // A null entry writes no file and so tests a missing save; the three bytes test an
        // unreadable one. Both must give the same toast and finish the board.
        for (byte[] content : new byte[][]{null, {1, 2, 3}}) {
            if (content != null) {
                // Mode 0 is Context.MODE_PRIVATE, which overwrites any file of that name.
                try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("game.dat", 0)) {
                    out.write(content);
                }
            }
            // The host starts no further lifecycle step of an activity finished in onCreate.
            BoardActivity board = Robolectric.buildActivity(BoardActivity.class, intent).create().get();
            assertEquals("Incompatible version.", ShadowToast.getTextOfLatestToast());
            assertTrue(board.isFinishing());
        }
    }
}
