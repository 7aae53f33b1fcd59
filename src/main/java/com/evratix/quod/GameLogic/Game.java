package com.evratix.quod.GameLogic;

import android.util.Log;

import com.evratix.quod.BoardActivity;
import com.evratix.quod.BoardView;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class is heart of the game - it stores info about current state of the game.
 */
public class Game implements BoardAction, Serializable {

    /**
     * Every player gets this many quads at construction, whatever the game type.
     */
    public static final int MAX_QUADS = 20;
    public static final int MAX_QUASARS = 6;

    /**
     * Element which can be (sometimes) placed on game board.
     */
    public enum Element {
        EMPTY(0),
        PLAIN(1),
        QUASAR_BLUE(2),
        QUASAR_RED(3),
        QUAD_BLUE(4),
        QUAD_RED(5);

        public final int value;

        Element(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only blue tokens return true; EMPTY and PLAIN also return false, so false does not mean
         * red.
         */
        public boolean isOfBluePlayer() {
            return this == QUASAR_BLUE || this == QUAD_BLUE;
        }

        /**
         * Only PLAIN is invalid; EMPTY counts as valid.
         */
        public boolean isValid() {
            return this != PLAIN;
        }
    }

    /**
     * Type of game - defines players in game.
     */
    public enum GameType {
        HUMAN_HUMAN,
        HUMAN_AI,
        AI_AI
    }

    /**
     * Type of "whose first turn will be" - defines starting player.
     */
    public enum GameBeginsType {
        FIRST,
        SECOND,
        CHANGE,
        WINNER,
        LOOSER,
    }

    /**
     * Game state defines state of playing game.
     */
    public enum GameState {
        INITIAL,
        READY,
        PLAYING,
        ROUND, // after round has ended
        INACTIVE // no player actions are accepted
    }

    // visual activities
    transient BoardActivity boardActivity;
    /**
     * Transient, so these are null after deserialization until deSerialized() or the setters run;
     * any board call before that fails.
     */
    private transient BoardView boardView;

    // players
    private Player player1;
    private Player player2;
    private Player currentPlayer; // player on turn
    private Player lastWinner; // winner of the last game

    private GameType gameType;
    private GameState gameState;
    private Player.PlayerColor startingColor;
    private GameBeginsType gameBeginsType;
    private boolean isHalted = false;

    /**
     * player1 always gets startingColor and player2 the other colour. Any type other than
     * HUMAN_HUMAN or HUMAN_AI builds two AI players. currentPlayer stays null until
     * onBoardPrepared() or clearRound().
     */
    public Game(BoardActivity boardActivity, BoardView boardView, GameType gameType, Player.PlayerColor startingColor,
                GameBeginsType gameBeginsType, AIPlayer.SettingsType aiSettings) {

        this.boardActivity = boardActivity;
        this.boardView = boardView;
        this.gameType = gameType;
        this.startingColor = startingColor;
        this.gameBeginsType = gameBeginsType;

        if (gameType == GameType.HUMAN_HUMAN) {
            player1 = new HumanPlayer(startingColor, MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber());
            player2 = new HumanPlayer(startingColor.otherColor(), MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber());
        } else if (gameType == GameType.HUMAN_AI) {
            player1 = new HumanPlayer(startingColor, MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber());
            player2 = new AIPlayer(startingColor.otherColor(), MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber(), aiSettings);
        } else {
            player1 = new AIPlayer(startingColor, MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber(), aiSettings);
            player2 = new AIPlayer(startingColor.otherColor(), MAX_QUADS, MAX_QUASARS, boardView.getRowsNumber(), boardView.getColumnsNumber(), aiSettings);
        }

        // The enemy links go both ways; getBluePlayer().getEnemy() and the turn switch rely on
        // them.
        player1.setEnemy(player2);
        player2.setEnemy(player1);

        gameState = GameState.INITIAL;
    }

    /** Check if tile is empty on game board */
    private boolean tileEmpty(final Tile tile) {
        return this.boardView.getBoardTile(tile) == Game.Element.EMPTY;
    }

    /**
     * *****************************************************************************************
     * updating game info, changing current player, ...
     * *****************************************************************************************
     */

    /** Returns pointer to blue player */
    private Player getBluePlayer() {
        // Assumes exactly one of the two players is blue, which the constructor ensures through
        // otherColor().
        return player1.getPlayerColor().isBlue() ? player1 : player2;
    }

    /** Update visual info (number of quads, quasars, ...) */
    public void updateVisibleInfo() {

        Player blue = getBluePlayer();
        Player red = blue.getEnemy();

        boardActivity.updateStats(blue.getNumberOfQuads(), blue.getNumberOfQuasars(), blue.getPlayerScore(), red.getNumberOfQuads(), red.getNumberOfQuasars(), red.getPlayerScore());
        boardActivity.clearHighlighting();

        // After a draw lastWinner is null, so nothing is highlighted. Outside ROUND, currentPlayer
        // must already be set.
        if (gameState == GameState.ROUND) {
            if (lastWinner != null) {
                boardActivity.highlightWinner(lastWinner.isBlue());
            }
        } else {
            boardActivity.highlightPlayer(currentPlayer.isBlue());
        }
    }

    /**
     * Swaps players - which player will play first, current player will be swapped
     */
    private void swapPlayers() {
        // Colours stay with the players. Swapping changes who starts the next round, because the
        // ROUND branch of updateState() sets currentPlayer to player1.
        Player tmpPlayer = player1;
        player1 = player2;
        player2 = tmpPlayer;
    }

    /** Score : game is draw */
    private void gameDraw() {
        this.player1.score();
        this.player2.score();

        if (gameType != GameType.AI_AI) {
            boardActivity.makeToast(boardActivity.game_draw);
        }
        boardActivity.vibrateOnEnd();
        lastWinner = null;
        gameState = GameState.ROUND;
    }

    /**
     * Score : player won
     *
     * @param winner Pointer to the winning player
     */
    private void playerWon(Player winner) {
        // Both players get the winner's colour and score from it.
        this.player1.score(winner.getPlayerColor());
        this.player2.score(winner.getPlayerColor());
        if (winner.isHuman()) {
            boardActivity.toastMultiples(winner.getQuods().size());
        }

        if (gameType == GameType.HUMAN_AI) {
            if (winner.isHuman()) {
                boardActivity.makeToast(boardActivity.ai_lost);
            } else {
                boardActivity.makeToast(boardActivity.ai_won);
            }
        } else {
            if (winner.isBlue()) {
                boardActivity.makeToast(boardActivity.blue_won);
            } else {
                boardActivity.makeToast(boardActivity.red_won);
            }
        }
        boardActivity.vibrateOnEnd();
        lastWinner = winner;
        gameState = GameState.ROUND;
    }

    /** Updates game state */
    private void updateState() {
        // A touch in ROUND starts the next round. Any other move ends the turn.
        switch (gameState) {
            case ROUND:
                player1.reset();
                player2.reset();
                currentPlayer = player1;
                // READY, as after clearRound, so undo is refused until a move is made.
                gameState = GameState.READY;

                if (gameType != GameType.AI_AI) {
                    boardActivity.makeToast(boardActivity.tap_to_start);
                }
                updateVisibleInfo();
                this.boardView.reset();
                tryAITurn();
                break;

            case READY:
                // There is no break here on purpose: the first move leaves READY and is then
                // checked as a PLAYING move.
                gameState = GameState.PLAYING;
            case PLAYING:
                // Only the mover's quods are checked, because only the mover's last placement can
                // have formed one.
                if (!currentPlayer.getQuods().isEmpty()) {
                    // The quods are set before playerWon() so the winning shape stays drawn during
                    // ROUND.
                    this.boardView.setQuods(currentPlayer.getQuods());
                    playerWon(currentPlayer);
                } else if (this.player1.getNumberOfQuads() == 0 && this.player2.getNumberOfQuads() == 0) {
                    if (player1.getNumberOfQuasars() == player2.getNumberOfQuasars()) {
                        gameDraw(); // draw
                    } else if (player1.getNumberOfQuasars() > player2.getNumberOfQuasars()) {
                        playerWon(player1); // p1 won
                    } else {
                        playerWon(player2); // p2 won
                    }
                }
                // currentPlayer is not switched when a round ends, so it is still the last mover.
                // undoLastMove() relies on this.
                if (gameState == GameState.ROUND) {

                    // swapping player on beginning
                    if (gameBeginsType == GameBeginsType.FIRST) {
                        if (this.player1.getPlayerColor() != startingColor) {
                            swapPlayers();
                        }
                    } else if (gameBeginsType == GameBeginsType.SECOND) {
                        if (this.player1.getPlayerColor() == startingColor) {
                            swapPlayers();
                        }
                    } else if (gameBeginsType == GameBeginsType.CHANGE) {
                        swapPlayers();
                    } else if (gameBeginsType == GameBeginsType.WINNER) {
                        // After a draw lastWinner is null, so WINNER swaps on every draw and
                        // LOOSER never does.
                        if (this.player1 != lastWinner) {
                            swapPlayers();
                        }
                    } else if (gameBeginsType == GameBeginsType.LOOSER) {
                        if (this.player1 == lastWinner) {
                            swapPlayers();
                        }
                    }
                    updateVisibleInfo();
                } else {
                    this.currentPlayer = currentPlayer.getEnemy();
                    updateVisibleInfo();
                    tryAITurn();
                }
                break;
        }
    }

    /** Perform AI turn */
    public void tryAITurn() {
        // READY is included because the first move of a round is made before the state becomes
        // PLAYING.
        if ((gameType == GameType.HUMAN_AI || gameType == GameType.AI_AI) && (gameState == GameState.PLAYING || gameState == GameState.READY)) {
            if (currentPlayer instanceof AIPlayer) {
                // The game goes INACTIVE before the request, so touches are ignored until the
                // state is READY or PLAYING again.
                setInActive();
                ((AIPlayer) currentPlayer).requestMove(this);
            }
        }
    }

    /** Redraws all computed pre-quods */
    private void showAllPreQuods() {
        // Both players' pre-quods are merged because setQuods() replaces what the board shows.
        ArrayList<Quod> allPreQuods = new ArrayList<>();
        allPreQuods.addAll(player1.getPreQuods());
        allPreQuods.addAll(player2.getPreQuods());
        boardView.setQuods(allPreQuods);
    }

    /** Calls onQuasarPlaced() x times and onQuadPlaced() at end. */
    public void executeMove(Move move) {
        // quasars may be null here. Quasars go first because onQuadPlaced() ends the turn.
        if (move.quasars != null) {
            for (Tile t : move.quasars) {
                onQuasarPlaced(t);
            }
        }
        onQuadPlaced(move.quad);
    }

    /** Undo last move. */
    public void undoLastMove() {

        if (gameState == GameState.PLAYING || gameState == GameState.ROUND) {

            // deScore if it was at round
            if (gameState == GameState.ROUND) {
                gameState = GameState.PLAYING;

                if (lastWinner != null) {
                    player1.deScore(lastWinner.getPlayerColor());
                    player2.deScore(lastWinner.getPlayerColor());
                } else { // it was a draw
                    player1.deScore();
                    player2.deScore();
                }
                swapPlayers(); // roles are swapped as from last turn
            } else {
                // In PLAYING, currentPlayer is on turn, so the last move belongs to the enemy.
                currentPlayer = currentPlayer.getEnemy();
            }

            // removing quasars first, then the quad
            for (final Tile quasar : currentPlayer.getLastMove().getQuasars()) {
                boardView.unplaceToken(quasar, Tile.zeroTile);
            }

            // The quad is read before Player.undoLastMove() drops this move from the history.
            Tile lastQuad = currentPlayer.getLastMove().getQuad();
            currentPlayer.undoLastMove();

            if (currentPlayer.getPlayerHistory().isEmpty()) {
                // The player's previous quad is passed along, or Tile.zeroTile when no moves are
                // left.
                boardView.unplaceToken(lastQuad, Tile.zeroTile);
            } else {
                boardView.unplaceToken(lastQuad, currentPlayer.getLastMove().getQuad());
            }

            showAllPreQuods();

            // All pieces back in both hands means nothing has been played, so the game returns to
            // READY.
            if (this.player1.hasMaxQuads() && this.player1.hasMaxQuasars() && player2.hasMaxQuads() && player2.hasMaxQuasars()) {
                gameState = GameState.READY;
            }
            updateVisibleInfo();

            // In HUMAN_AI, undoing the AI's move also undoes the human's move before it, so the
            // human is on turn again. The recursion goes one level deep, because afterwards the
            // enemy is the AI.
            if (gameType == GameType.HUMAN_AI && currentPlayer.getEnemy().isHuman()) { // undoing to human
                if (!currentPlayer.getEnemy().getPlayerHistory().isEmpty()) { // recursion
                    undoLastMove();
                }
            }
            // If the undo leaves the AI on turn, it is asked to move again.
            tryAITurn();
        } else {
            // Undo in INITIAL, READY or INACTIVE only gives error feedback.
            boardActivity.vibrateOnErr();
        }
    }

    /** Clears game board from current game */
    public void clearRound() {
        // isHalted is cleared so a later continueGame() does not resume the AI from the old round.
        haltGame();
        isHalted = false;
        // The state is READY, not PLAYING, so undo is refused until a move is made.
        gameState = GameState.READY;
        player1.reset();
        player2.reset();
        currentPlayer = player1;
        this.boardView.reset();
        updateVisibleInfo();
        tryAITurn();
    }

    /** Displays progress outline around board */
    public void setProgress(final int percent) {
        this.boardView.setProgress(percent);
    }

    /**
     * *****************************************************************************************
     * callback handlers
     * *****************************************************************************************
     */

    /**
     * Called after user touches a tile where a quad can be placed
     *
     * @param tile Board tile where the quad was placed.
     */
    @Override
    public void onQuadPlaced(Tile tile) {
        // In ROUND the tile is ignored and the touch starts a new round. In INITIAL and INACTIVE
        // touches are dropped silently.
        if (gameState == GameState.ROUND) {
            updateState();
        } else if (gameState == GameState.READY || gameState == GameState.PLAYING) {
            // The && short-circuits, so placeQuad() is never called for an occupied tile.
            if (tileEmpty(tile) && currentPlayer.placeQuad(tile)) {
                Log.d("game", "quad was placed on " + tile);
                boardView.placeToken(tile, currentPlayer.getQuadType());
                // Both players record the quad along with its owner, so each player's model stays
                // in step.
                player1.quadPlaced(tile, currentPlayer); // both players know which moves were made by each other
                player2.quadPlaced(tile, currentPlayer);
                if (gameType != GameType.AI_AI) {
                    boardActivity.vibrateOnQuad(currentPlayer.isHuman());
                }
                showAllPreQuods();
                // Only a quad ends the turn; quasars can be placed any number of times before it.
                updateState();
            } else {
                boardActivity.vibrateOnErr();
                boardActivity.handleErrorOutput("quasarMove", "Invalid quad move on " + tile);
            }
        }
    }

    /**
     * Called after user touches a tile where a quasar can be placed
     *
     * @param tile Board tile where the quasar was placed.
     */
    @Override
    public void onQuasarPlaced(Tile tile) {
        if (gameState == GameState.ROUND) {
            updateState();
        } else if (gameState == GameState.READY || gameState == GameState.PLAYING) {
            if (tileEmpty(tile) && currentPlayer.placeQuasar(tile)) {
                Log.d("game", "quasar was placed on " + tile);
                boardView.placeToken(tile, currentPlayer.getQuasarType());
                player1.quasarPlaced(tile); // both players know which moves were made by each other
                player2.quasarPlaced(tile);
                if (gameType != GameType.AI_AI) {
                    boardActivity.vibrateOnQuasar(currentPlayer.isHuman());
                }
                // A quasar does not call updateState(), so the stats are refreshed here.
                updateVisibleInfo();
                showAllPreQuods();
            } else {
                boardActivity.vibrateOnErr();
                boardActivity.handleErrorOutput("quasarMove", "Invalid quasar move on " + tile);
            }
        }
    }

    /**
     * Called after BoardView has been completely created and is ready to draw tokens and start event listeners
     */
    @Override
    public void onBoardPrepared() {
        // This acts only once. Later calls, e.g. after a view is recreated, leave the state
        // unchanged.
        if (gameState == GameState.INITIAL) {
            currentPlayer = player1;
            gameState = GameState.READY;
            updateVisibleInfo();
            tryAITurn();
        }
    }

    /**
     * *****************************************************************************************
     * stop/destroy/save/pause
     * *****************************************************************************************
     */

    /**
     * Stops AI from computing
     */
    public void haltGame() {
        // isAI() guards the cast to AIPlayer.
        if (player1.isAI()) {
            ((AIPlayer) player1).haltAI();
        }
        if (player2.isAI()) {
            ((AIPlayer) player2).haltAI();
        }
        isHalted = true;
    }

    /**
     * Continues the halted game - let start AI playing
     */
    public void continueGame() {
        // The game resumes only if it was halted while the AI was computing (INACTIVE).
        // setActive() always sets PLAYING, even if the game was READY before.
        if (isHalted && gameState == GameState.INACTIVE) {
            setActive();
            tryAITurn();
            isHalted = false;
        }
    }

    /**
     * *****************************************************************************************
     * loading and saving game
     * *****************************************************************************************
     */

    /**
     * Set views to deserialized game, reload the board
     *
     * @param boardActivity Current BoardActivity
     * @param boardView     Current BoardView
     */
    public void deSerialized(BoardActivity boardActivity, BoardView boardView) {

        // Transient views are attached again before anything is drawn.
        this.boardActivity = boardActivity;
        this.boardView = boardView;

        // refill the board
        for (Move move : player1.getPlayerHistory()) {
            boardView.placeToken(move.getQuad(), player1.getQuadType());
            for (final Tile quasar : move.getQuasars()) {
                boardView.placeToken(quasar, player1.getQuasarType());
            }
        }

        // refill the board
        for (Move move : player2.getPlayerHistory()) {
            boardView.placeToken(move.getQuad(), player2.getQuadType());
            for (final Tile quasar : move.getQuasars()) {
                boardView.placeToken(quasar, player2.getQuasarType());
            }
        }

        // quasars placed since a player's last quad are only in its current move
        for (Player player : new Player[]{player1, player2}) {
            if (player.getCurrentMove() != null) {
                for (final Tile quasar : player.getCurrentMove().getQuasars()) {
                    boardView.placeToken(quasar, player.getQuasarType());
                }
            }
        }

        updateVisibleInfo();
        showAllPreQuods();

        // A game saved during ROUND shows its winning quods again.
        if (!currentPlayer.getQuods().isEmpty()) {
            boardView.setQuods(currentPlayer.getQuods());
        }
    }

    /**
     * Set state of the game where no player actions are available.
     */
    public void setInActive() {
        gameState = GameState.INACTIVE;
    }

    /**
     * Set state of the game where application is again ready for player actions.
     */
    public void setActive() {
        gameState = GameState.PLAYING;
    }

    /**
     * Set view after serialization.
     */
    public void setBoardActivity(BoardActivity boardActivity) {
        this.boardActivity = boardActivity;
    }

    /**
     * Set view after serialization.
     */
    public void setBoardView(BoardView boardView) {
        this.boardView = boardView;
    }
}
