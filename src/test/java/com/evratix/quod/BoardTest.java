/*
 * Plays two-human games on the board as a user would, through Driver: a short tap places a quad, a
 * long press places a quasar, and the tool bar buttons are clicked. Results are read from the
 * board view's tiles and quods, the stats line, the highlighted player panel, toasts and the
 * shadow vibrator. The tests cover placement and refusal, square wins, draws, rounds that follow
 * one another, undo and clear, the tool bar toggles, and a pinch zoom plus a drag after which
 * touches must still land on the tile that is drawn there. Small static helpers here are shared
 * with the AI tests.
 */
package com.evratix.quod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.evratix.quod.GameLogic.Game.Element;
import com.evratix.quod.GameLogic.Quod;
import com.evratix.quod.GameLogic.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Jobs 7 to 15: a game on the board, played by touches and the tool bar. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * CURRENT_PLAYER is the background of the panel of the player to move. BLUE_QUAD is the pixel
     * colour a blue quad is drawn in, used to find it in a picture.
     */
    static final int CURRENT_PLAYER = 0x66FFD54F;
    static final int BLUE_QUAD = 0xFF1565C0;

    /**
     * Returns 0 for a view without a plain colour background, so 0 reads as not highlighted, and
     * for the centre panel as round not over.
     */
    static int background(Activity activity, int id) {
        Drawable d = activity.findViewById(id).getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : 0;
    }

    /**
     * Format: quads left, quasars left, score, blue first. For example, "19 6 0 | 20 6 0" means
     * blue has placed one quad.
     */
    static String stats(Activity a) {
        return Driver.text(a, R.id.textView_quads_blue) + " " + Driver.text(a, R.id.textView_quasars_blue) + " "
                + Driver.text(a, R.id.textView_score_blue) + " | " + Driver.text(a, R.id.textView_quads_red) + " "
                + Driver.text(a, R.id.textView_quasars_red) + " " + Driver.text(a, R.id.textView_score_red);
    }

    /**
     * Reads the board view's model of the tile, not its pixels.
     */
    static Element tile(Activity a, int x, int y) {
        return Driver.boardView(a).getBoardTile(new Tile(x, y));
    }

    /**
     * Duration of the last one-shot vibration recorded by the application's shadow vibrator.
     */
    static long vibrated() {
        Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(v).getMilliseconds();
    }

    /** Plays the given quads in turn, blue's first. */
    static void play(Activity a, int[][] moves) {
        // Turns only alternate when every tap is valid, so the even entries are blue's and the odd
        // ones red's.
        for (int[] m : moves) {
            Driver.tap(a, m[0], m[1]);
        }
    }

    @Test
    public void boardStartsReadyOnceDrawn() {
        // Built without Driver.board, so the board is not drawn yet: the stats stay empty until
        // the first draw fills them.
        BoardActivity board = Robolectric.buildActivity(BoardActivity.class,
                Driver.newGame(Driver.main().get(), 0)).setup().get();
        assertEquals(board.findViewById(R.id.frameLayout_board), Driver.boardView(board).getParent());
        assertEquals("", Driver.text(board, R.id.textView_quads_blue));
        Driver.draw(board);
        assertEquals("20 6 0 | 20 6 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_blue));
        assertEquals(0, background(board, R.id.linearLayout_red));
        // (0,0) is a corner and shows PLAIN, while (1,0) on the edge is a playable EMPTY tile.
        assertEquals(Element.PLAIN, tile(board, 0, 0));
        assertEquals(Element.EMPTY, tile(board, 1, 0));
    }

    @Test
    public void tapPlacesQuadAndLongPressQuasar() {
        BoardActivity board = Driver.board(0).get();
        Driver.tap(board, 5, 5);
        assertEquals(Element.QUAD_BLUE, tile(board, 5, 5));
        assertEquals("19 6 0 | 20 6 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_red));
        assertEquals(0, background(board, R.id.linearLayout_blue));

        // A quasar does not end the turn: red places it and is still the player to move.
        Driver.longPress(board, 6, 6);
        assertEquals(Element.QUASAR_RED, tile(board, 6, 6));
        assertEquals("19 6 0 | 20 5 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_red));
    }

    @Test
    public void occupiedTilesAndSpentPiecesAreRefused() {
        BoardActivity board = Driver.board(0).get();
        Driver.tap(board, 5, 5);
        // Red taps blue's tile. The move is refused with a toast and the error vibration, and red
        // keeps the turn.
        Driver.tap(board, 5, 5);
        assertEquals("Invalid quad move on [5, 5]", ShadowToast.getTextOfLatestToast());
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, vibrated());
        assertEquals("19 6 0 | 20 6 0", stats(board));
        // Red spends all six quasars down column 9 without losing the turn, so the seventh is
        // refused for lack of pieces.
        for (int y = 1; y <= 6; y++) {
            Driver.longPress(board, 9, y);
        }
        Driver.longPress(board, 9, 7);
        assertEquals("Invalid quasar move on [9, 7]", ShadowToast.getTextOfLatestToast());
        assertEquals(Element.EMPTY, tile(board, 9, 7));
        assertEquals("19 6 0 | 20 0 0", stats(board));
        // The corners are not board tiles for touches: nothing happens there.
        ShadowToast.reset();
        Driver.tap(board, 0, 0);
        assertEquals(Element.PLAIN, tile(board, 0, 0));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void tiltedSquareOfOwnQuadsWinsTheRound() {
        BoardActivity board = Driver.board(0).get();
        // Blue's (2,3), (5,2) and (6,5) are three corners of a tilted square. The steps (3,-1) and
        // (1,3) make the fourth corner (6,5)+(-3,1) = (3,6), while red fills column 9.
        play(board, new int[][]{{2, 3}, {9, 1}, {5, 2}, {9, 2}, {6, 5}, {9, 4}});
        Quod preQuod = Driver.boardView(board).getQuods().get(0);
        assertTrue(preQuod.isPreQuod());
        assertEquals(new Tile(3, 6), preQuod.completesQuod());

        Driver.tap(board, 3, 6);
        assertEquals(board.blue_won, ShadowToast.getTextOfLatestToast());
        // Blue placed 4 quads and red 3, so 16 and 17 are left, and blue scores the round's point.
        assertEquals("16 6 1 | 17 6 0", stats(board));
        ArrayList<Quod> quods = Driver.boardView(board).getQuods();
        assertEquals(1, quods.size());
        assertFalse(quods.get(0).isPreQuod());
        assertEquals(0x801E5AD2, background(board, R.id.linearLayout_center));
        assertArrayEquals(new long[]{0, 32, 100, 32}, shadowOf((Vibrator) board.getSystemService(
                Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void doubleQuodToastsItsMultiple() {
        BoardActivity board = Driver.board(0).get();
        // Blue's last quad (4,4) closes two squares at once: (2,2),(4,2),(2,4),(4,4) and
        // (4,2),(6,2),(6,4),(4,4).
        play(board, new int[][]{{2, 2}, {9, 1}, {4, 2}, {9, 2}, {2, 4}, {9, 3}, {6, 2}, {9, 4}, {6, 4}, {9, 5},
                {4, 4}});
        assertEquals(2, Driver.boardView(board).getQuods().size());
        assertTrue(ShadowToast.showedToast("Double Quod!"));
        assertEquals(board.blue_won, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastMultiplesNamesEachCount() {
        BoardActivity board = Driver.board(0).get();
        String[] multiples = board.getResources().getStringArray(R.array.multiples);
        // Index quods - 2 maps 2 quods to the first name. Counts past the end reuse the last name,
        // and a single quod shows no toast.
        for (int quods = 2; quods <= multiples.length + 1; quods++) {
            board.toastMultiples(quods);
            assertEquals(multiples[quods - 2], ShadowToast.getTextOfLatestToast());
        }
        board.toastMultiples(multiples.length + 5);
        assertEquals(multiples[multiples.length - 1], ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        board.toastMultiples(1);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Twenty quads each, no square among them: blue on the top and bottom rows, red on the sides. */
    static int[][] quadsWithoutSquares() {
        // Moves 4i and 4i+2 are blue's (rows 0 and 10), and moves 4i+1 and 4i+3 are red's (columns
        // 0 and 10): 18 each. Moves 36 to 39 add two inner quads per side, making twenty each.
        int[][] moves = new int[40][];
        for (int i = 0; i < 9; i++) {
            moves[4 * i] = new int[]{i + 1, 0};
            moves[4 * i + 1] = new int[]{0, i + 1};
            moves[4 * i + 2] = new int[]{i + 1, 10};
            moves[4 * i + 3] = new int[]{10, i + 1};
        }
        moves[36] = new int[]{3, 5};
        moves[37] = new int[]{5, 3};
        moves[38] = new int[]{4, 5};
        moves[39] = new int[]{5, 4};
        return moves;
    }

    @Test
    public void roundWithoutQuodsEndsInADraw() {
        BoardActivity board = Driver.board(0).get();
        play(board, quadsWithoutSquares());
        assertEquals(board.game_draw, ShadowToast.getTextOfLatestToast());
        // With all quads spent and no quod made, the round is a draw and each side gains a point.
        assertEquals("0 6 1 | 0 6 1", stats(board));
    }

    @Test
    public void touchAfterTheRoundStartsTheNextOne() {
        BoardActivity board = Driver.board(0).get();
        // Blue wins with the square (2,2),(4,2),(2,4),(4,4).
        play(board, new int[][]{{2, 2}, {9, 1}, {4, 2}, {9, 2}, {2, 4}, {9, 3}, {4, 4}});
        // The first touch after the round ends only starts the next one: it clears the board,
        // places nothing and shows the tap_to_start toast.
        Driver.tap(board, 7, 7);
        assertEquals(board.tap_to_start, ShadowToast.getTextOfLatestToast());
        assertEquals(Element.EMPTY, tile(board, 7, 7));
        assertEquals(Element.EMPTY, tile(board, 4, 4));
        assertEquals("20 6 1 | 20 6 0", stats(board));
        // prefs_begins defaults to changing: red begins this round.
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_red));
        Driver.tap(board, 7, 7);
        assertEquals(Element.QUAD_RED, tile(board, 7, 7));
    }

    @Test
    public void undoTakesBackMovesAndTheWinningOne() {
        BoardActivity board = Driver.board(0).get();
        // Undo on an empty board is refused with the error vibration.
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, vibrated());

        play(board, new int[][]{{2, 2}, {9, 1}, {4, 2}, {9, 2}, {2, 4}});
        // Red's quasar and quad form one turn. A single undo removes both, and red is to move
        // again.
        Driver.longPress(board, 9, 9);
        Driver.tap(board, 9, 3);
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(Element.EMPTY, tile(board, 9, 3));
        assertEquals(Element.EMPTY, tile(board, 9, 9));
        assertEquals("17 6 0 | 18 6 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_red));

        Driver.tap(board, 9, 3);
        // Blue's (4,4) wins: "16 6 1 | 17 6 0".
        Driver.tap(board, 4, 4);
        assertEquals("16 6 1 | 17 6 0", stats(board));
        // Undoing the winning move also takes back the point and turns the quod back into a
        // pre-quod, with blue to move.
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(Element.EMPTY, tile(board, 4, 4));
        assertEquals("17 6 0 | 17 6 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_blue));
        assertTrue(Driver.boardView(board).getQuods().get(0).isPreQuod());

        // After a new round nothing is left to undo.
        Driver.tap(board, 4, 4);
        // This tap comes after the round's end, so it starts a new round instead of placing; the
        // undo then has nothing to take back, and the score from the win stays.
        Driver.tap(board, 5, 5);
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, vibrated());
        assertEquals("20 6 1 | 20 6 0", stats(board));
    }

    @Test
    public void undoIsRefusedWhenNotAllowed() {
        // Stored before the board starts, so the board reads the preference as disallowing undo.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("prefs_undo_allowed", false).commit();
        BoardActivity board = Driver.board(0).get();
        Driver.tap(board, 5, 5);
        Driver.click(board, R.id.imageButton_undo);
        assertEquals(Element.QUAD_BLUE, tile(board, 5, 5));
        assertEquals(BoardActivity.VIBRATION_DURATION_ERR, vibrated());
    }

    @Test
    public void clearRestartsTheRound() {
        BoardActivity board = Driver.board(0).get();
        play(board, new int[][]{{2, 2}, {9, 1}, {4, 2}});
        // Clearing empties every tile and restores the counts, while blue still begins and the
        // score is untouched.
        Driver.click(board, R.id.imageButton_clear);
        assertEquals(Element.EMPTY, tile(board, 2, 2));
        assertEquals(Element.EMPTY, tile(board, 9, 1));
        assertEquals("20 6 0 | 20 6 0", stats(board));
        assertEquals(CURRENT_PLAYER, background(board, R.id.linearLayout_blue));
        Driver.tap(board, 2, 2);
        assertEquals(Element.QUAD_BLUE, tile(board, 2, 2));
    }

    @Test
    public void stateBarAndMenuKeyToggleTheToolBar() {
        BoardActivity board = Driver.board(0).get();
        View toolBar = board.findViewById(R.id.linearLayout_toolBar);
        View stateBar = board.findViewById(R.id.linearLayout_stateBar);
        int[] at = new int[2];
        stateBar.getLocationInWindow(at);
        // The tool bar starts hidden. A touch on the state bar, 5 px inside its corner, or a menu
        // key toggles it each time.
        assertEquals(View.GONE, toolBar.getVisibility());
        for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
            Driver.touch(board, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
            Driver.touch(board, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
            Driver.idle(100);
            assertEquals(visibility, toolBar.getVisibility());
        }
        for (int visibility : new int[]{View.VISIBLE, View.GONE}) {
            View decor = board.getWindow().getDecorView();
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
            Driver.idle(100);
            assertEquals(visibility, toolBar.getVisibility());
        }
        // The settings button opens SettingsActivity.
        Driver.click(board, R.id.imageButton_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(board).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two fingers stay at height cy, spaced symmetrically around cx. Their half distance moves
     * from fromHalf to toHalf in three even steps: from 90 to 150 it goes 90, 90, 110, 130, 150,
     * 150, 150.
     */
    static void pinch(Activity a, float cx, float cy, float fromHalf, float toHalf) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = cy;
        }
        // Encodes pointer index 1 into the action for the second finger's down and up.
        int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | pointer1, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | pointer1,
                MotionEvent.ACTION_UP};
        float[] halves = {fromHalf, fromHalf, (2 * fromHalf + toHalf) / 3, (fromHalf + 2 * toHalf) / 3, toHalf,
                toHalf, toHalf};
        for (int i = 0; i < actions.length; i++) {
            coords[0].x = cx - halves[i];
            coords[1].x = cx + halves[i];
            // The first and last events carry one pointer, the middle five carry two, and events
            // are 20 ms apart.
            int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent e = MotionEvent.obtain(down, down + 20 * i, actions[i], pointers, props, coords, 0, 0, 1, 1,
                    0, 0, 0, 0);
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            Driver.idle(20);
        }
    }

    @Test
    public void pinchZoomAndDragKeepTouchesOnTheDrawnTiles() {
        BoardActivity board = Driver.board(0).get();
        BoardView view = Driver.boardView(board);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float cx = at[0] + view.getWidth() / 2f;
        float cy = at[1] + view.getHeight() / 2f;
        // Spreading the fingers from 180 to 300 px apart zooms in. The drag that follows moves 60
        // px left in five 12 px steps.
        pinch(board, cx, cy, 90, 150);
        float[] from = {cx, cy};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {
            MotionEvent e = MotionEvent.obtain(down, down + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, from[0] - 12 * i, from[1], 0);
            board.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
            Driver.idle(10);
        }

        // The position where tile (2,5) sits with the board fitted and unzoomed. After the zoom
        // and drag that is no longer where (2,5) is drawn, so the quad lands on another tile.
        float[] finger = Driver.tileCentre(board, 2, 5);
        Driver.touch(board, MotionEvent.ACTION_DOWN, finger[0], finger[1]);
        Driver.touch(board, MotionEvent.ACTION_UP, finger[0], finger[1]);
        Driver.idle(400);
        assertEquals(Element.EMPTY, tile(board, 2, 5));

        Bitmap drawn = Driver.picture(view);
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                // Finds the bounding box of the blue quad's pixels. right staying -1 would mean no
                // quad was placed at all.
                if (drawn.getPixel(x, y) == BLUE_QUAD) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertNotEquals(-1, right);
        // Allows a small slack around the quad's box. For a quad 52 px wide the margin is 52 * 3 /
        // 26 + 1 = 7 px.
        float margin = (right - left) * 3 / 26f + 1;
        float fx = finger[0] - at[0];
        float fy = finger[1] - at[1];
        // The finger, in view coordinates, must fall on the drawn quad, so touches map to the
        // tiles as they are drawn.
        assertTrue(left - margin <= fx && fx <= right + margin);
        assertTrue(top - margin <= fy && fy <= bottom + margin);
    }
}
