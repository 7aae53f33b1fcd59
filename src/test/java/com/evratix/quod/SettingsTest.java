/*
 * Checks the settings screen and how the board follows each preference. Settings are changed with
 * Driver.setPreference on a SettingsActivity opened from the board's settings button. The effects
 * are read back from the board: pixels its view draws, its background colour, the highlighted
 * player, private fields read by reflection, and BoardTest's vibration readings. The preferences
 * are shared, so a setting made from one board also reaches boards started later in the same test.
 */
package com.evratix.quod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.evratix.quod.GameLogic.Game.Element;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 to 21: the settings screen, the themes and the vibrations. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Opens the settings screen with the board's settings button. */
    static Activity settings(Activity board) {
        Driver.click(board, R.id.imageButton_settings);
        // The board's button starts the settings screen, and the Intent it records is used to
        // build that screen with a full setup.
        Intent intent = shadowOf(board).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    static int preQuodPixels(BoardView view) {
        Bitmap drawn = Driver.picture(view);
        int count = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                // Counts pixels of exactly this ARGB value. The tests treat it as the pre-quod
                // mark: more than zero with pre-quods shown, zero once they are switched off.
                count += drawn.getPixel(x, y) == 0xFF9E9E9E ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void settingsScreenStoresWhatTheBoardReads() {
        MainActivity main = Driver.main().get();
        Driver.click(main, R.id.button_settings);
        // Setting up the settings screen is the only step before the check, and the defaults below
        // must be stored after it.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Map<String, Object> expected = new TreeMap<>();
        expected.put("prefs_theme", "Basic");
        expected.put("prefs_show_prequods", true);
        expected.put("prefs_vibrate_on_ai_quad", true);
        expected.put("prefs_vibrate_on_ai_quasar", false);
        expected.put("prefs_vibrate_on_human_quad", false);
        expected.put("prefs_vibrate_on_human_quasar", true);
        expected.put("prefs_vibrate_on_invalid", true);
        expected.put("prefs_vibrate_on_end", true);
        expected.put("prefs_undo_allowed", true);
        expected.put("prefs_begin_color", "Blue");
        expected.put("prefs_begins", "Changing");
        expected.put("prefs_ai_difficulty", "Basic");
        // The stored map must equal this one exactly, so any extra or missing key fails.
        assertEquals(expected, new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(main).getAll()));

        BoardActivity board = Driver.board(0).get();
        // These moves leave blue with a pre-quod at (2,2), (2,5) and (5,2), so its mark is drawn.
        BoardTest.play(board, new int[][]{{2, 2}, {9, 1}, {2, 5}, {9, 2}, {5, 2}});
        assertTrue(preQuodPixels(Driver.boardView(board)) > 0);
        // A null value flips the switch here. Pre-quods were shown by default, so they are now
        // hidden, and the running board draws none.
        Driver.setPreference(settings(board), "prefs_show_prequods", null);
        assertEquals(0, preQuodPixels(Driver.boardView(board)));

        // The starting colour is read when the next board starts.
        Driver.setPreference(settings(board), "prefs_begin_color", "Red");
        // The starting colour was changed while a board ran, and this newly started board begins
        // with red.
        BoardActivity next = Driver.board(0).get();
        assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(next, R.id.linearLayout_red));
    }

    @Test
    public void unknownListValuesKeepThePreviousSettingOrTheBasicOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_theme", "Unknown").putString("prefs_begin_color", "Unknown")
                .putString("prefs_begins", "Winner").putString("prefs_ai_difficulty", "Hard").commit();
        BoardActivity board = Driver.board(0).get();
        // The unknown theme falls back to the same background that Basic gives in the theme test.
        assertEquals(0xFFE0E0E0, ((ColorDrawable) Driver.boardView(board).getBackground()).getColor());
        // The unknown starting colour leads to red beginning here.
        assertEquals(BoardTest.CURRENT_PLAYER, BoardTest.background(board, R.id.linearLayout_red));

        // Unknown values written while the board runs leave the fields read from Winner and Hard
        // unchanged.
        PreferenceManager.getDefaultSharedPreferences(board).edit().putString("prefs_begins", "Unknown")
                .putString("prefs_ai_difficulty", "Unknown").commit();
        for (String field : new String[]{"gameBeginsType", "settingsType"}) {
            java.lang.reflect.Field f = BoardActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            // The fields are private, so reflection reads them; their enum names must still be
            // WINNER and HARD.
            assertEquals(field.equals("gameBeginsType") ? "WINNER" : "HARD", f.get(board).toString());
        }
    }

    @Test
    public void eachThemeRecreatesTheBoardWithItsLookAndKeepsTheGame() {
        ActivityController<BoardActivity> controller = Driver.board(0);
        // Blue places a quad, red a quad, then blue a quasar, which keeps blue to move.
        BoardTest.play(controller.get(), new int[][]{{5, 5}, {6, 6}});
        Driver.longPress(controller.get(), 7, 7);
        String stats = BoardTest.stats(controller.get());
        // Basic comes last: it is the default, so each step in this order changes the stored
        // theme.
        String[] themes = {"Neon", "Marble", "Go", "Basic"};
        int[] backgrounds = {0xFF0A0A1E, 0xFFD7CCC8, 0xFFDEB06A, 0xFFE0E0E0};
        Activity settings = settings(controller.get());
        for (int i = 0; i < themes.length; i++) {
            BoardActivity before = controller.get();
            Driver.setPreference(settings, "prefs_theme", themes[i]);
            BoardActivity board = controller.get();
            // A changed theme must give a new activity instance, so the board is recreated.
            assertNotEquals(before, board);
            Driver.draw(board);
            // Each theme has its own background colour, in the order of the themes array.
            assertEquals(backgrounds[i], ((ColorDrawable) Driver.boardView(board).getBackground()).getColor());
            assertEquals(stats, BoardTest.stats(board));
            assertEquals(Element.QUAD_RED, BoardTest.tile(board, 6, 6));
            assertEquals(Element.QUASAR_BLUE, BoardTest.tile(board, 7, 7));
        }
        // The turn survives four recreations: the next tap still places a blue quad.
        Driver.tap(controller.get(), 8, 8);
        assertEquals(Element.QUAD_BLUE, BoardTest.tile(controller.get(), 8, 8));
    }

    @Test
    public void vibrationsFollowTheirSwitches() throws Exception {
        BoardActivity board = Driver.board(0).get();
        Driver.tap(board, 5, 5);
        // Human quads do not vibrate by default.
        assertEquals(0, BoardTest.vibrated());
        Driver.longPress(board, 6, 6);
        // Red's quasar vibrates by default.
        assertEquals(BoardActivity.VIBRATION_DURATION_QUASAR, BoardTest.vibrated());
        Driver.tap(board, 6, 6);
        // Blue tapping the occupied (6,6) is invalid and gives the error vibration.
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, BoardTest.vibrated());

        Activity settings = settings(board);
        for (String key : new String[]{"prefs_vibrate_on_human_quad", "prefs_vibrate_on_human_quasar",
                "prefs_vibrate_on_invalid"}) {
            // Null flips each switch: human quads go on, human quasars and invalid moves go off.
            Driver.setPreference(settings, key, null);
        }
        Driver.longPress(board, 7, 7);
        // Blue's quasar no longer vibrates, so the reading stays at the error vibration from
        // before.
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, BoardTest.vibrated());
        Driver.tap(board, 8, 8);
        assertEquals(BoardActivity.VIBRATION_DURATION_QUAD, BoardTest.vibrated());
        Driver.tap(board, 8, 8);
        // Red's tap on the occupied (8,8) is invalid, but invalid moves no longer vibrate, so the
        // reading stays at the quad vibration.
        assertEquals(BoardActivity.VIBRATION_DURATION_QUAD, BoardTest.vibrated());

        // Against the AI its quad vibrates by default.
        Driver.setPreference(settings, "prefs_vibrate_on_human_quad", null);
        Driver.setPreference(settings, "prefs_vibrate_on_human_quasar", null);
        BoardActivity ai = Driver.board(1).get();
        Driver.longPress(ai, 5, 5);
        assertEquals(BoardActivity.VIBRATION_DURATION_QUASAR, BoardTest.vibrated());
        Driver.tap(ai, 4, 4);
        AITest.waitUntil(() -> Driver.text(ai, R.id.textView_quads_red).equals("19"), 5000);
        // The human's quad at (4,4) does not vibrate, so the quad reading after red's count
        // reaches 19 comes from the AI's quad.
        assertEquals(BoardActivity.VIBRATION_DURATION_QUAD, BoardTest.vibrated());
    }
}
