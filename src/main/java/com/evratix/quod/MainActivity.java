/*
 * Builds the start screen, where one shared click listener routes each button by comparing its
 * label text to string resources and opens the board, settings or HTML screens with intent extras.
 * The new-game button does not start a game itself; it opens a context menu of game types read
 * from a resource array, and picking one starts the board with that type's enum name as an extra.
 * On every resume the continue button is enabled only when preferences record a saved game whose
 * stored version equals this package's version code.
 */
package com.evratix.quod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.evratix.quod.GameLogic.Game;

/**
 * The main and start activity with options.
 */
public class MainActivity extends Activity {

    private SharedPreferences sharedPrefs;
    /**
     * Stays 0 if the package lookup in onCreate fails; onResume compares it against the version
     * stored alongside a saved game.
     */
    private int versionCode;


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Setup on click listener
        View.OnClickListener onButtonClickListener =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only the six buttons registered at the end of onCreate share this
                        // listener, so any other view reaching here is treated as a wiring error.
                        if (!(v instanceof Button)) {
                            //No other view should be registered
                            throw new RuntimeException("Unknown registered view was clicked!");
                        }

                        Button b = (Button) v;
                        Intent intent = new Intent();
                        // Buttons are told apart by their label text, not their id; a label that
                        // equals none of the strings below falls through every branch and the
                        // click does nothing.
                        String s = b.getText().toString();

                        // Opens the context menu built in onCreateContextMenu, which works only
                        // because the button is registered for it at the end of onCreate.
                        if (s.equals(getString(R.string.button_new_game))) {
                            //New Game (context menu)
                            MainActivity.this.openContextMenu(findViewById(R.id.button_new_game));
                        } else if (s.equals(getString(R.string.button_continue_game))) {
                            //Continue Game
                            intent.setClass(MainActivity.this, BoardActivity.class);
                            // Carries only the continue flag and no game_type extra, unlike the
                            // new-game path in onContextItemSelected.
                            intent.putExtra("is_continue", true);
                            startActivity(intent);
                        } else if (s.equals(getString(R.string.button_online_game))) {
                            //Online game
                            Toast t = Toast.makeText(MainActivity.this, "No implementation for the online game yet!", Toast.LENGTH_SHORT);
                            t.setGravity(Gravity.BOTTOM, 0, 0);
                            t.show();
                        } else if (s.equals(getString(R.string.button_settings))) {
                            //Settings
                            intent.setClass(MainActivity.this, SettingsActivity.class);
                            startActivity(intent);
                        } else if (s.equals(getString(R.string.button_how_to_play))) {
                            //How to play
                            intent.putExtra("html_bundle_name", "how_to_play");
                            // The same HtmlActivity serves both help and about; only the
                            // html_bundle_name extra differs between them.
                            intent.setClass(MainActivity.this, HtmlActivity.class);
                            startActivity(intent);
                        } else if (s.equals(getString(R.string.button_about))) {
                            //About
                            intent.putExtra("html_bundle_name", "about");
                            intent.setClass(MainActivity.this, HtmlActivity.class);
                            startActivity(intent);
                        }
                    }
                };

        findViewById(R.id.button_new_game).setOnClickListener(onButtonClickListener);
        findViewById(R.id.button_continue_game).setOnClickListener(onButtonClickListener);
        findViewById(R.id.button_online_game).setOnClickListener(onButtonClickListener);
        findViewById(R.id.button_settings).setOnClickListener(onButtonClickListener);
        findViewById(R.id.button_how_to_play).setOnClickListener(onButtonClickListener);
        findViewById(R.id.button_about).setOnClickListener(onButtonClickListener);

        //Setup context menu
        registerForContextMenu(findViewById(R.id.button_new_game));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.button_new_game) {
            menu.setHeaderTitle(getResources().getString(R.string.game_type));
            String[] menuItems = getResources().getStringArray(R.array.game_types);
            for (int i = 0; i < menuItems.length; ++i) {
                // Each item's id and order are its array index, but onContextItemSelected ignores
                // ids and matches by title, so the array entries must equal the individual
                // game-type strings.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        Intent intent = new Intent();
        intent.setClass(this, BoardActivity.class);

        if (item.getTitle().equals(getResources().getString(R.string.human_vs_human))) {
            //Human vs Human
            intent.putExtra("game_type", Game.GameType.HUMAN_HUMAN.name());
            startActivity(intent);
        } else if (item.getTitle().equals(getResources().getString(R.string.human_vs_AI))) {
            //Human vs AI
            intent.putExtra("game_type", Game.GameType.HUMAN_AI.name());
            startActivity(intent);
        } else if (item.getTitle().equals(getResources().getString(R.string.AI_vs_AI))) {
            //AI vs AI
            intent.putExtra("game_type", Game.GameType.AI_AI.name());
            startActivity(intent);
        } else {
            // Titles that match none of the three game types leave the board unstarted and defer
            // to the default handling.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Defaults to -1 when no game has ever been saved, so it differs from any real version
        // code and the button stays disabled.
        int sVersion = sharedPrefs.getInt("game_serialized_version", -1);

        // For example, a game saved under version 5 with the app now at version 6 disables the
        // button even while game_serialized is still true.
        if (versionCode != sVersion) {
            //Cannot load saved game from different versions!
            findViewById(R.id.button_continue_game).setEnabled(false);
        } else {
            findViewById(R.id.button_continue_game).setEnabled(sharedPrefs.getBoolean("game_serialized", false));
        }
    }

}
