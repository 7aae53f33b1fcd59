/*
 * Drives the main menu under Robolectric and checks where each of its buttons leads. Each test
 * builds a main activity through Driver and clicks or reads its views. It then inspects the Intent
 * that the shadow records as the next started activity, and builds the target activity from that
 * Intent where its content is checked. Toasts are read from ShadowToast. The how-to-play and about
 * pages are checked both by the URL their WebView loaded and by reading the same HTML asset.
 */
package com.evratix.quod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 5: the main menu and the screens its buttons open. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Test
    public void startShowsTheSixButtons() {
        MainActivity main = Driver.main().get();
        // The menu is the parent layout of the New game button, so every sibling in it is counted,
        // and each must be a visible Button or the cast fails.
        LinearLayout menu = (LinearLayout) main.findViewById(R.id.button_new_game).getParent();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            assertEquals(View.VISIBLE, menu.getChildAt(i).getVisibility());
            labels.add(((Button) menu.getChildAt(i)).getText().toString());
        }
        // Order counts: the labels must appear top to bottom exactly as listed, and an extra or
        // missing child breaks the list equality.
        assertEquals(Arrays.asList(main.getString(R.string.button_new_game),
                main.getString(R.string.button_continue_game), main.getString(R.string.button_online_game),
                main.getString(R.string.button_settings), main.getString(R.string.button_how_to_play),
                main.getString(R.string.button_about)), labels);
    }

    @Test
    public void newGameStartsTheBoardWithEachGameType() {
        // The index passed to Driver.newGame picks the game type; this array holds the type
        // expected at each index from 0 to 2.
        String[] types = {"HUMAN_HUMAN", "HUMAN_AI", "AI_AI"};
        for (int i = 0; i < types.length; i++) {
            Intent intent = Driver.newGame(Driver.main().get(), i);
            assertEquals(BoardActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getStringExtra("game_type"));
            BoardActivity board = Driver.show(Robolectric.buildActivity(BoardActivity.class, intent)).get();
            // Whatever the type, the started board shows 20 in blue's quad count.
            assertEquals("20", Driver.text(board, R.id.textView_quads_blue));
        }
    }

    @Test
    public void onlineGameToastsThatItIsMissing() {
        MainActivity main = Driver.main().get();
        Driver.click(main, R.id.button_online_game);
        assertEquals("No implementation for the online game yet!", ShadowToast.getTextOfLatestToast());
        // A null next activity shows that the click started nothing besides the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void settingsOpensTheSettingsScreen() {
        MainActivity main = Driver.main().get();
        Driver.click(main, R.id.button_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void howToPlayAndAboutShowTheirPages() throws Exception {
        int[] buttons = {R.id.button_how_to_play, R.id.button_about};
        String[] pages = {"how_to_play", "about"};
        String[] words = {"20 quads and 6 quasars", "Version 1.0"};
        for (int i = 0; i < buttons.length; i++) {
            MainActivity main = Driver.main().get();
            Driver.click(main, buttons[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(pages[i], intent.getStringExtra("html_bundle_name"));
            HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
            // The page is the first child of the activity's content view.
            WebView page = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
            String url = shadowOf(page).getLastLoadedUrl();
            assertEquals("file:///android_asset/" + pages[i] + ".html", url);
            // The asset is read directly as UTF-8, so the expected words are checked in the file
            // the loaded URL points to.
            try (InputStream in = html.getAssets().open(pages[i] + ".html")) {
                assertTrue(new String(in.readAllBytes(), "UTF-8").contains(words[i]));
            }
        }
    }
}
