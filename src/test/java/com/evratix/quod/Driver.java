package com.evratix.quod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Drives the app as a user does: the main menu, touches on the board, the tool bar. */
final class Driver {

    private Driver() {
    }

    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** New Game, then the game_types entry at index on the context menu; returns the intent. */
    static Intent newGame(MainActivity main, int index) {
        click(main, R.id.button_new_game);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        shadowOf(list).performItemClick(index);
        idle(0);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Starts the board from the main menu with the given game type and draws it once. */
    static ActivityController<BoardActivity> board(int gameType) {
        return show(Robolectric.buildActivity(BoardActivity.class, newGame(main().get(), gameType)));
    }

    static ActivityController<BoardActivity> show(ActivityController<BoardActivity> board) {
        board.setup();
        draw(board.get());
        return board;
    }

    /** Draws the window as the host does after a layout. */
    static void draw(Activity activity) {
        idle(50);
        picture(activity.getWindow().getDecorView());
    }

    /** What the view draws. */
    static Bitmap picture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static BoardView boardView(Activity activity) {
        return activity.findViewById(R.id.board);
    }

    /** The window position of the centre of tile (x, y), with the board fitted and centred. */
    static float[] tileCentre(Activity activity, int x, int y) {
        BoardView view = boardView(activity);
        float size = Math.min((float) view.getWidth() / view.getColumnsNumber(),
                (float) view.getHeight() / view.getRowsNumber());
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{
                location[0] + (view.getWidth() - size * view.getColumnsNumber()) / 2 + (x + 0.5f) * size,
                location[1] + (view.getHeight() - size * view.getRowsNumber()) / 2 + (y + 0.5f) * size};
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the tile for holdMillis, lifts it, and lets the gesture timeouts pass. */
    static void press(Activity activity, int x, int y, long holdMillis) {
        float[] p = tileCentre(activity, x, y);
        touch(activity, MotionEvent.ACTION_DOWN, p[0], p[1]);
        idle(holdMillis);
        touch(activity, MotionEvent.ACTION_UP, p[0], p[1]);
        idle(400);
    }

    static void tap(Activity activity, int x, int y) {
        press(activity, x, y, 50);
    }

    static void longPress(Activity activity, int x, int y) {
        press(activity, x, y, 700);
    }

    /** Clicks the preference with the key on the settings screen, then the entry value in its dialog, if any. */
    static void setPreference(Activity settings, String key, String value) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        idle(100);
        if (value != null) {
            ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            for (int i = 0; i < entries.getCount(); i++) {
                if (value.equals(entries.getItemAtPosition(i).toString())) {
                    shadowOf(entries).performItemClick(i);
                }
            }
            idle(100);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
