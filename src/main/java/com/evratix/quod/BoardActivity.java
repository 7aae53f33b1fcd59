package com.evratix.quod;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evratix.quod.GameLogic.AIPlayer;
import com.evratix.quod.GameLogic.Game;
import com.evratix.quod.GameLogic.Player;
import com.evratix.quod.GameLogic.Tile;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Activity representing the state of the Quod game. The communication
 * between UI and GameLogic outside UI-Loop is accomplished here.
 * This activity deals with {@link Intent} extras, Preferences,
 * and saved instance states. It also works with Serialization.
 * {@link BoardActivity} initializes the {@link BoardView},
 * and the {@link Game} along with it.
 * It also works with the tool bar in the upper area.
 */
public class BoardActivity extends Activity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /** Serialization / Preferences constant data. */
    public static final String PREFS_KEY_SERIALIZED = "game_serialized";
    public static final String PREFS_KEY_SERIALIZED_VERSION = "game_serialized_version";
    public static final String PREFS_KEY_GAME_TYPE = "game_type";
    public static final String PREFS_KEY_IS_CONTINUE = "is_continue";
    private static final String SERIAL_GAME_FILE = "game.dat";

    /** Vibration static constants. */
    public static final long VIBRATION_DURATION_QUAD = 16;
    /**
     * Durations and delay are in milliseconds, as Vibrator expects.
     */
    public static final long VIBRATION_DURATION_QUASAR = 32;
    public static final long VIBRATION_DURATION_SHORT = 32;
    public static final long VIBRATION_DURATION_ERR = 128;
    public static final long VIBRATION_DELAY = 100;

    public String blue_won;
    public String red_won;
    public String ai_won;
    public String ai_lost;
    public String game_draw;
    public String tap_to_start;
    private String[] multiples;

    private BoardView boardView;
    private Game game;
    private Player.PlayerColor startingPlayer;
    private Game.GameBeginsType gameBeginsType;
    private AIPlayer.SettingsType settingsType;
    private SharedPreferences sharedPrefs;
    private Intent boardIntent;

    private boolean vibrateOnHumanQuad, vibrateOnAIQuad, vibrateOnInvalid,
                    vibrateOnHumanQuasar, vibrateOnAIQuasar, vibrateOnEnd;
    private boolean moveUndoAllowed;

    private Vibrator vibrator;

    private TextView textView_quads_blue;
    private TextView textView_quads_red;
    private TextView textView_quasars_blue;
    private TextView textView_quasars_red;
    private TextView textView_score_blue;
    private TextView textView_score_red;
    private LinearLayout linearLayout_blue;
    private LinearLayout linearLayout_red;
    private LinearLayout linearLayout_score;
    private LinearLayout linearLayout_toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_board);

        Bundle extra = getIntent().getExtras();
        initViews();
        initToolBar();

        /* Non-final strings defined in string.xml. */
        blue_won = getResources().getString(R.string.blue_won);
        red_won = getResources().getString(R.string.red_won);
        ai_won = getResources().getString(R.string.ai_won);
        ai_lost = getResources().getString(R.string.ai_lost);
        game_draw = getResources().getString(R.string.game_draw);
        tap_to_start = getResources().getString(R.string.tap_to_start);
        multiples = getResources().getStringArray(R.array.multiples);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        
        /* Initializing the PreferenceManager and BoardView. */
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        // Must run before the Game constructor below, which takes startingPlayer, gameBeginsType
        // and settingsType from these fields.
        updateFromPreferences();
        // Any value that matches none of the theme names falls through to the basic layout.
        String themeStr = sharedPrefs.getString("prefs_theme", "");
        View bViewTheme;
        ViewGroup parent = ((ViewGroup) findViewById(R.id.frameLayout_board));
        
        if (themeStr.equals(getResources().getString(R.string.theme_neon))) {
            bViewTheme = getLayoutInflater().inflate(R.layout.board_view_neon, parent, false);
        } else if (themeStr.equals(getResources().getString(R.string.theme_marble))) {
            bViewTheme = getLayoutInflater().inflate(R.layout.board_view_marble, parent, false);
        } else if (themeStr.equals(getResources().getString(R.string.theme_go))) {
            bViewTheme = getLayoutInflater().inflate(R.layout.board_view_go, parent, false);
        } else {
            bViewTheme = getLayoutInflater().inflate(R.layout.board_view_basic, parent, false);
        }
        // Index 0 puts the inflated board beneath the other children of the frame, which are drawn
        // after it.
        parent.addView(bViewTheme, 0);
        // The board view lives in the inflated theme layout. It can only be found after addView
        // has attached that layout.
        boardView = (BoardView) findViewById(R.id.board);
        boardView.setPrequodsEnabled(sharedPrefs.getBoolean("prefs_show_prequods", true));
        
        /* Recreation situations. */
        if (savedInstanceState != null) {
            /* Recreated after OS killed the activity in background. */
            final int width = savedInstanceState.getInt("board_width");
            final int height = savedInstanceState.getInt("board_height");
            // The board is stored as a flat int array. The saved width and height are needed to
            // rebuild its shape.
            boardView.setBoard(
                BoardView.intArrayToBoard(savedInstanceState.getIntArray("board"), width, height));

            /* Copy previous Tiles if necessary. */
            try {
                // A wrong type is only logged, and the board keeps whatever positions it had.
                boardView.setPrevPos((Tile[]) savedInstanceState.getSerializable("new_position"));
                boardView.setLastPos((Tile[]) savedInstanceState.getSerializable("last_position"));
            } catch (ClassCastException e) {
                Log.e("BoardActivity", "Unexpected type under '*_position' tag");
            }

            try {
                boardView.setQuods((ArrayList) savedInstanceState.getSerializable("quods"));
            } catch (ClassCastException e) {
                Log.e("BoardActivity", "Unexpected type under 'quods' tag.");
                boardView.setQuods(null);
            }

            game = (Game) savedInstanceState.getSerializable("game");
            // Without a game, every later lifecycle call that uses it would fail, so the activity
            // is closed.
            if (game != null) {
                game.setBoardActivity(this);
                game.setBoardView(boardView);
                game.updateVisibleInfo();
            } else {
                handleErrorOutput("BoardActivity", "Recreated Game is null!");
                finish();
            }

        } else if ((extra != null) && extra.getBoolean(PREFS_KEY_IS_CONTINUE)) {
            /* Recreated after user moved to other activities. */
            /* Change PREFS_KEY_SERIALIZED here. */
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(PREFS_KEY_SERIALIZED, false);
            editor.apply();
            /* Deserialize the game object. */
            /* The try closes the input streams, also when reading fails. */
            try (final FileInputStream fileInputStream = openFileInput(SERIAL_GAME_FILE);
                 ObjectInputStream in = new ObjectInputStream(fileInputStream)) {
                game = (Game) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                handleErrorOutput("BoardActivity", "Incompatible version.");
                Log.e("BoardActivity", "Deserialization: " + e);
                game = null;
            }
            /* Correct deserialization and initialization is done here. */
            if (game != null) {
                // deSerialized re-attaches this activity and the board view, which are not part of
                // the stored object.
                game.deSerialized(this, boardView);
            } else {
                Log.e("BoardActivity", "Game deserialized to null!");
                finish();
            }

        } else if (extra != null) {
            /* New game of the type sent by the parent activity. */
            game = new Game(this, boardView, Game.GameType.valueOf(extra.getString(PREFS_KEY_GAME_TYPE)),
                    startingPlayer, gameBeginsType, settingsType);
        } else {
            handleErrorOutput("BoardActivity", "Parent activity must send valid Bundle information!");
            finish();
        }
        boardView.registerBoardActionListener(game);

        /* Ads. */
        AdView mAdView = (AdView) findViewById(R.id.adView_bottom);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * Inits the {@link TextView}s of the score bar in the upper area.
     */
    private void initViews() {
        textView_quads_blue = (TextView) findViewById(R.id.textView_quads_blue);
        textView_quads_red = (TextView) findViewById(R.id.textView_quads_red);
        textView_quasars_blue = (TextView) findViewById(R.id.textView_quasars_blue);
        textView_quasars_red = (TextView) findViewById(R.id.textView_quasars_red);
        textView_score_blue = (TextView) findViewById(R.id.textView_score_blue);
        textView_score_red = (TextView) findViewById(R.id.textView_score_red);
        linearLayout_blue = (LinearLayout) findViewById(R.id.linearLayout_blue);
        linearLayout_score = (LinearLayout) findViewById(R.id.linearLayout_center);
        linearLayout_red = (LinearLayout) findViewById(R.id.linearLayout_red);
        linearLayout_toolBar = (LinearLayout) findViewById(R.id.linearLayout_toolBar);
    }

    /**
     * Inits the tool bar in the upper area.
     */
    private void initToolBar() {
        LinearLayout linearLayout_stateBar =
                (LinearLayout) findViewById(R.id.linearLayout_stateBar);
        linearLayout_stateBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                toggleMenuBar();
                // Returning false leaves the touch unconsumed, so other handlers still receive it.
                return false;
            }
        });

        ImageButton button_undo = (ImageButton) this.findViewById(R.id.imageButton_undo);
        button_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When undo is disabled in the preferences, pressing the button gives error
                // vibration instead.
                if (moveUndoAllowed) {
                    game.undoLastMove();
                } else {
                    vibrateOnErr();
                }
            }
        });
        ImageButton button_clear = (ImageButton) this.findViewById(R.id.imageButton_clear);
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                game.clearRound();
            }
        });
        ImageButton button_settings = (ImageButton) this.findViewById(R.id.imageButton_settings);
        button_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Lazy init. */
                if (boardIntent == null) {
                    boardIntent = new Intent();
                    boardIntent.setClass(BoardActivity.this, SettingsActivity.class);
                }
                startActivity(boardIntent);
            }
        });
    }

    /**
     * Updates {@link Game} relevant information from {@link android.content.SharedPreferences}.
     */
    private void updateFromPreferences() {
        vibrateOnAIQuad = sharedPrefs.getBoolean("prefs_vibrate_on_ai_quad", true);
        vibrateOnAIQuasar = sharedPrefs.getBoolean("prefs_vibrate_on_ai_quasar", false);
        vibrateOnHumanQuad = sharedPrefs.getBoolean("prefs_vibrate_on_human_quad", false);
        vibrateOnHumanQuasar = sharedPrefs.getBoolean("prefs_vibrate_on_human_quasar", true);
        vibrateOnInvalid = sharedPrefs.getBoolean("prefs_vibrate_on_invalid", true);
        vibrateOnEnd = sharedPrefs.getBoolean("prefs_vibrate_on_end", true);
        moveUndoAllowed = sharedPrefs.getBoolean("prefs_undo_allowed", true);

        /* If not set to blue, always red. */
        if (sharedPrefs.getString("prefs_begin_color",
                getResources().getString(R.string.colors_blue))
                .equals(getResources().getString(R.string.colors_blue))) {
            startingPlayer = Player.PlayerColor.BLUE;
        } else {
            startingPlayer = Player.PlayerColor.RED;
        }

        // If the stored value matches none of the options, gameBeginsType keeps its previous
        // value.
        String selected = sharedPrefs.getString("prefs_begins",
                getResources().getString(R.string.begins_changing));
        if (selected.equals(getResources().getString(R.string.begins_first))) {
            gameBeginsType = Game.GameBeginsType.FIRST;
        } else if (selected.equals(getResources().getString(R.string.begins_second))) {
            gameBeginsType = Game.GameBeginsType.SECOND;
        } else if (selected.equals(getResources().getString(R.string.begins_changing))) {
            gameBeginsType = Game.GameBeginsType.CHANGE;
        } else if (selected.equals(getResources().getString(R.string.begins_winner))) {
            gameBeginsType = Game.GameBeginsType.WINNER;
        } else if (selected.equals(getResources().getString(R.string.begins_looser))) {
            gameBeginsType = Game.GameBeginsType.LOOSER;
        }

        // If the stored value matches none of the difficulties, settingsType keeps its previous
        // value.
        selected = sharedPrefs.getString("prefs_ai_difficulty",
                getResources().getString(R.string.difficulty_basic));
        if (selected.equals(getResources().getString(R.string.difficulty_basic))) {
            settingsType = AIPlayer.SettingsType.BASIC;
        } else if (selected.equals(getResources().getString(R.string.difficulty_easy))) {
            settingsType = AIPlayer.SettingsType.EASY;
        } else if (selected.equals(getResources().getString(R.string.difficulty_medium))) {
            settingsType = AIPlayer.SettingsType.MEDIUM;
        } else if (selected.equals(getResources().getString(R.string.difficulty_hard))) {
            settingsType = AIPlayer.SettingsType.HARD;
        } else if (selected.equals(getResources().getString(R.string.difficulty_extreme))) {
            settingsType = AIPlayer.SettingsType.EXTREME;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        /* Save the board in different formats than game does. */
        outState.putInt("board_width", boardView.getColumnsNumber());
        outState.putInt("board_height", boardView.getRowsNumber());
        outState.putIntArray("board", BoardView.boardToIntArray(boardView.getBoard()));
        outState.putSerializable("new_position", boardView.getPrevPos());
        outState.putSerializable("last_position", boardView.getLastPos());
        outState.putSerializable("quods", boardView.getQuods());

        /* Save the game instance. */
        game.haltGame();
        outState.putSerializable("game", game);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu key toggles the custom tool bar instead of showing a standard options menu, so
        // false is returned: the menu is not shown and is prepared again at the next key press.
        toggleMenuBar();
        return false;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "prefs_theme":
                // recreate() needs API 11. It rebuilds the activity, so onCreate inflates the
                // newly chosen theme, and the game survives through onSaveInstanceState.
                if (Build.VERSION.SDK_INT >= 11) {
                    recreate();
                } else {
                    makeToast("To apply changes, restart the game");
                }
                break;
            case "prefs_show_prequods":
                boardView.setPrequodsEnabled(sharedPrefs
                        .getBoolean("prefs_show_prequods", true));
                boardView.repaintQuods();
                break;
            // Every other key re-reads all cached preferences. startingPlayer, gameBeginsType and
            // settingsType are only used when a Game is constructed.
            default:
                updateFromPreferences();
                break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This pairs with haltGame in onPause and onSaveInstanceState.
        game.continueGame();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so a destroyed activity no longer reacts.
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        /* NOTE: onSaveInstanceState is not guaranteed. */
        game.haltGame();
        /* Serialize the game object. */
        SharedPreferences.Editor editor = sharedPrefs.edit();
        try {
            final FileOutputStream fileOutputStream = openFileOutput(SERIAL_GAME_FILE,
                    MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOutputStream);
            out.writeObject(game);
            out.flush();

            /* Closing the output streams. */
            out.close();
            fileOutputStream.close();

            /* Change PREFS_KEY_SERIALIZED here. */
            try {
                final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                editor.putBoolean(PREFS_KEY_SERIALIZED, true);
                // The build's versionCode is stored next to the flag, so a reader can tell which
                // build wrote the file.
                editor.putInt(PREFS_KEY_SERIALIZED_VERSION, info.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("BoardActivity", "Invalid package from getPackageName(): " + e);
                // If the package lookup fails, the file stays on disk but the flag marks it as
                // unusable.
                editor.putBoolean(PREFS_KEY_SERIALIZED, false);
            } finally {
                editor.apply();
            }

        } catch (IOException e) {
            Log.e("BoardActivity", "Serialization: " + e);
            editor.putBoolean(PREFS_KEY_SERIALIZED, false);
            editor.apply();
        }
    }

    /**
     * The {@link BoardActivity} has a custom action bar that can be
     * toggled by this method.
     */
    private void toggleMenuBar() {
        if (linearLayout_toolBar.isShown()) {
            linearLayout_toolBar.setVisibility(View.GONE);
        } else {
            linearLayout_toolBar.setVisibility(View.VISIBLE);
        }
        // The board is repainted in full after the bar's visibility changes.
        boardView.totalRepaint();
    }

    /**
     * Updates the cached statistics, which are displayed
     * continuously on the score bar in the upper area.
     *
     * @param quads_blue Number of blue Quods in this Game.
     * @param quasars_blue Number of blue Quasars in this Game.
     * @param score_blue Blue Players score.
     * @param quads_red Number of red Quods in this Game.
     * @param quasars_red Number of red Quasars in this Game.
     * @param score_red Red Players score.
     */
    public void updateStats(int quads_blue, int quasars_blue,
                            int score_blue, int quads_red, int quasars_red, int score_red) {
        // Concatenating with "" passes a String. setText(int) would treat the number as a resource
        // id.
        textView_quads_blue.setText("" + quads_blue);
        textView_quasars_blue.setText("" + quasars_blue);
        textView_score_blue.setText("" + score_blue);
        textView_quads_red.setText("" + quads_red);
        textView_quasars_red.setText("" + quasars_red);
        textView_score_red.setText("" + score_red);
    }

    /**
     * Removes the {@link Player} highlighting of each player location
     * in the score bar and restores its default color.
     */
    public void clearHighlighting() {
        linearLayout_blue.setBackgroundColor(Color.TRANSPARENT);
        linearLayout_red.setBackgroundColor(Color.TRANSPARENT);
        linearLayout_score.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Highlights the current {@link Player} by changing its
     * background color. Helps to indicate the current Players turn.
     * @param isBlue Changes the blue player, else the red player.
     */
    public void highlightPlayer(boolean isBlue) {
        // Only one side is set, and the other keeps its color. clearHighlighting resets both.
        if (isBlue) {
            linearLayout_blue.setBackgroundColor(getResources().getColor(R.color.currentPlayerColor));
        } else {
            linearLayout_red.setBackgroundColor(getResources().getColor(R.color.currentPlayerColor));
        }
    }

    /**
     * Highlights the winner {@link Player} in the score bar.
     * @param isBlue Changes the blue player, else the red player.
     */
    public void highlightWinner(boolean isBlue) {
        if (isBlue) {
            linearLayout_score.setBackgroundColor(getResources().getColor(R.color.blueWinnerColor));
        } else {
            linearLayout_score.setBackgroundColor(getResources().getColor(R.color.redWinnerColor));
        }
    }

    /**
     * Changes the {@link Toast} screen text to indicate what multiple action was done
     * in this move. E.g.: Double Quad, etc.
     *
     * @param numQuods The number of quods done in this move.
     */
    public void toastMultiples(int numQuods) {
        // Single quods show no toast. For example, 2 quods show multiples[0] and 3 show
        // multiples[1]. Any count greater than multiples.length + 1 shows the last entry.
        if (numQuods > 1) {
            if (numQuods > multiples.length + 1) {
                makeToast(multiples[multiples.length - 1]);
            } else {
                makeToast(multiples[numQuods - 2]);
            }
        }
    }

    public void handleErrorOutput(String tag, String text) {
        Log.e(tag, text);
        makeToast(text);
    }

    public void makeToast(String text) {
        Toast t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM, 0, 0);
        t.show();
    }

    public void vibrateOnQuad(boolean isHuman) {
        // Human and AI quads have separate switches. By default, only AI quads vibrate.
        if ((isHuman && vibrateOnHumanQuad) || (!isHuman && vibrateOnAIQuad)) {
            vibrator.vibrate(VIBRATION_DURATION_QUAD);
        }
    }

    public void vibrateOnQuasar(boolean isHuman) {
        // By default, only human quasars vibrate.
        if ((isHuman && vibrateOnHumanQuasar) || (!isHuman && vibrateOnAIQuasar)) {
            vibrator.vibrate(VIBRATION_DURATION_QUASAR);
        }
    }

    public void vibrateOnErr() {
        if (vibrateOnInvalid) {
            vibrator.vibrate(VIBRATION_DURATION_ERR);
        }
    }

    public void vibrateOnEnd() {
        if (vibrateOnEnd) {
            // Pattern in milliseconds: start at once, buzz 32, pause 100, buzz 32. A repeat index
            // of -1 plays it once.
            long[] pattern = {0, VIBRATION_DURATION_SHORT, VIBRATION_DELAY, VIBRATION_DURATION_SHORT};
            vibrator.vibrate(pattern, -1);
        }
    }
}
