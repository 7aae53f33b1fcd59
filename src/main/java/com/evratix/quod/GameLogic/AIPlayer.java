package com.evratix.quod.GameLogic;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A computer player, that makes real-time decisions and also uses a simple AI.
 */
public class AIPlayer extends Player implements Serializable {

    /**
     * Possible default settings types for the AI.
     */
    public static enum SettingsType {
        BASIC,
        EASY,
        MEDIUM,
        HARD,
        EXTREME
    }

    /**
     * Value of a quasar (not quod).
     */
    private static final int QUASAR_VALUE = 1000;
    /**
     * Value of a quod.
     */
    private static final int QUOD_VALUE = 1000000;
    /**
     * Value of the prequod.
     */
    private static final int PREQUOD_VALUE = 700;

    /**
     * {@link Random} object meant for short-usage.
     */
    private static Random random = new Random();
    /**
     * Array for temporary Tile storage.
     */
    private static Tile[] _tiles = new Tile[6];

    static {
        // Fills the scratch array once; completesPreQuod writes into these shared instances rather
        // than allocating.
        for (int i = 0; i < _tiles.length; i++) {
            _tiles[i] = new Tile();
        }
    }

    /**
     * Thread running the ai.
     */
    private transient volatile AIWorker aiWorker;
    /**
     * Streamlined timer handling the real-time cut of the computations.
     */
    private transient CountDownTimer timer;

    /**
     * Value of the outer layer of the board.
     */
    private static final int OUTER_LAYER_PRICE = 1;
    /**
     * Value of the middle layer of the board.
     */
    private static final int MIDDLE_LAYER_PRICE = 3;
    /**
     * Value of the inner layer of the board.
     */
    private static final int INNER_LAYER_PRICE = 2;
    /**
     * Ratio of the outer layer recalculated to board size (columns or rows).
     */
    private static final float OUTER_LAYER_RATIO = 1/6f;
    /**
     * Ratio of the middle layer recalculated to board size (columns or rows).
     */
    private static final float MIDDLE_LAYER_RATIO = 0.2f;

    /**
     * Size of the outer layer in tile count.
     */
    private final int OUTER_LAYER_SIZE;
    /**
     * Size of the middle layer in tile count.
     */
    private final int MIDDLE_LAYER_SIZE;
    /**
     * Rows number of the game board from the superclass.
     */
    private final int rowsNumber;
    /**
     * Columns number of the game board from the superclass.
     */
    private final int columnsNumber;
    /**
     * Settings for the AI.
     */
    private final AISettings aiSettings;
    /**
     * Whether the AI can run.
     */
    private volatile boolean canRun;

    public AIPlayer(PlayerColor playerColor, int numberOfQuads, int numberOfQuasars, int rowsNumber, int columnsNumber, SettingsType settingsType) {
        super(PlayerType.AI, playerColor, numberOfQuads, numberOfQuasars, rowsNumber, columnsNumber);

        this.rowsNumber = rowsNumber;
        this.columnsNumber = columnsNumber;
        // Layer sizes come from the row count only but are applied to both axes; with 8 rows,
        // outer = ceil(8/6) = 2 and middle = round(1.6) = 2.
        OUTER_LAYER_SIZE = (int)Math.ceil(rowsNumber*OUTER_LAYER_RATIO);
        MIDDLE_LAYER_SIZE = Math.round(rowsNumber*MIDDLE_LAYER_RATIO);
        aiSettings = SettingsFactory.buildSettings(settingsType);
    }

    /**
     * Computes the value of a tile by its position on the board.
     * @param tile in question
     * @return score value
     */
    private int tileBoardValue(Tile tile) {
        // Distance to the nearest edge; a tile at x = 0 or in the last column gives 0, so edges land
        // in the outer layer.
        int distance = Math.min(Math.min(tile.x, columnsNumber - 1 - tile.x), Math.min(tile.y, rowsNumber - 1 - tile.y));

        // With outer 2 and middle 2: distance 0..2 scores 1, 3..4 scores 3, 5 and more scores 2,
        // so the middle ring is valued highest.
        return distance <= OUTER_LAYER_SIZE ? OUTER_LAYER_PRICE : distance <= OUTER_LAYER_SIZE + MIDDLE_LAYER_SIZE ? MIDDLE_LAYER_PRICE : INNER_LAYER_PRICE;
    }

    /**
     * Halts the computation.
     */
    public void haltAI() {
        final AIWorker worker = aiWorker;
        if (worker != null) {
            // Cancelling with interruption stops onPostExecute from applying the move; canRun then
            // makes minimax break at its next cut check.
            worker.cancel(true);
            // A worker cancelled before it started never runs doInBackground, which would clear
            // the field, so it is cleared here, or the wait loop in requestMove would never end.
            synchronized (worker) {
                if (!worker.started) {
                    aiWorker = null;
                }
            }
        }
        canRun = false;
        if (timer != null) {
            timer.cancel();
            // CountDownTimer.cancel does not call onFinish, so it is called directly to reset the
            // progress bar and clear canRun.
            timer.onFinish();
        }
    }

    /**
     * Requests the AI to make a move.
     * @param game reference to the game to make a move on
     */
    public void requestMove(final Game game) {
        //Halting previous computations
        while (aiWorker != null) {
            haltAI();
        }

        //Preparing
        canRun = true;
        // canRun must be set before the worker starts, or minimax would stop after its first
        // successor.
        aiWorker = new AIWorker();
        if (timer == null) {
            // Created only once per player, so its callbacks keep the game passed in on the first
            // request.
            timer = new CountDownTimer(aiSettings.aiTimeMilliSeconds, 100) {
                @Override
                public void onTick(final long millisUntilFinished) {
                    game.boardActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Percentage of the time budget used; with 5000 ms and 3000 ms
                            // remaining this is 100 - 60 = 40.
                            game.setProgress(100 - (int) ((double) millisUntilFinished/aiSettings.aiTimeMilliSeconds*100d));
                        }
                    });
                }

                @Override
                public void onFinish() {
                    game.boardActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            game.setProgress(0);
                        }
                    });
                    // When time runs out, minimax stops expanding and returns the best move found
                    // so far.
                    canRun = false;
                }
            };
        }

        //Making decision
        timer.start();
        aiWorker.execute(game);
    }

    /**
     * Basic AI implementation.
     * Steps are following:
     * 1) Complete own preQuod
     * 2) Block opponent preQuods with quasars
     * 3) Make move creating a new preQuod
     * 4) Make arbitrary move
     * @return generated move
     */
    private Move basicAI() {
        // Every move places a quad, so a player without quads cannot move.
        if (numberOfQuads <= 0) {
            throw new RuntimeException("Player can't play");
        }

        //1)
        for (Quod preQuod : preQuods) {
            Tile p = preQuod.completesQuod();
            if (isTileAvailable(p)) {
                return new Move(p);
            }
        }

        //2)
        Tile[] tsToBlock = filterToBlock(enemy.preQuods, new Model(this, getEnemy()));
        if (tsToBlock.length <= 0) {
            //3)
            for (int i = 0; i < playerHistory.size(); ++i) {
                for (int j = i+1; j < playerHistory.size(); ++j) {
                    Tile a = playerHistory.get(i).getQuad();
                    Tile b = playerHistory.get(j).getQuad();
                    // Overwrites the shared _tiles, so a tile is copied before it is put into a
                    // Move.
                    Quod.completesPreQuod(a, b, _tiles);
                    for (Tile _tile : _tiles) {
                        // A candidate is taken only if it is free and at least one tile completing
                        // a quod with both earlier quads is free too.
                        if (isTileAvailable(_tile) && (isTileAvailable(Quod.completesQuod(a, b, _tile)) || isTileAvailable(Quod.completesQuod(_tile, a, b)) || isTileAvailable(Quod.completesQuod(a, _tile, b)))) {
                            return new Move(new Tile(_tile));
                        }
                    }
                }
            }

            //4)
            Tile tile = new Tile();
            do {
                tile.set(randomColumn(), randomRow());
            } while (!isTileAvailable(tile));
            return new Move(tile);
        }

        Move move = new Move(tsToBlock[0]);
        // The quad covers the first tile and quasars the next ones; with 2 quasars and 5 tiles,
        // tiles 0 to 2 get covered.
        for (int i = 1, size = Math.min(numberOfQuasars + 1, tsToBlock.length); i < size; ++i) {
            move.addQuasar(tsToBlock[i]);
        }
        return move;
    }

    /**
     * Builds model tree for minimax and calls this algorithm.
     * @return chosen move
     */
    private Move advancedAI() {
        // The search plays on clones, so trying and undoing moves never touches the live players.
        Player modelPlayer1 = modelClone();
        Player modelPlayer2 = enemy.modelClone();
        // Both clones must point at each other, since the search and evaluation reach the opponent
        // through getEnemy.
        modelPlayer1.setEnemy(modelPlayer2);
        modelPlayer2.setEnemy(modelPlayer1);

        Model model = new Model(modelPlayer1, modelPlayer2);
        return minimax(model, Integer.MIN_VALUE, Integer.MAX_VALUE, true, aiSettings.depth);
    }

    /**
     * Minimax AI with alpha beta prunning.
     * @param model the passed-in model
     * @param alpha alpha value
     * @param beta beta value
     * @param maximizing if this is maximizing step of this algorithm (alternatively minimizing step)
     * @param depth depth of the search tree
     * @return the {@link Move} with the computed {@link Move#next} sequence
     */
    private Move minimax(Model model, int alpha, int beta, boolean maximizing, int depth) {
        Move retMove;
        Player onTurn;

        //Finding current player on turn
        if (maximizing) {
            onTurn = model.getEvalPlayer();
        } else {
            onTurn = model.getEvalPlayer().getEnemy();
        }

        //Terminal state of this branch
        if (depth == 0) {
            retMove = new Move();   //Dummy move object carrying the value
            // Leaves are always scored from the evaluating player's view, whichever side is on
            // turn.
            retMove.setValue(evaluateModel(model.getEvalPlayer()));
            return retMove;
        }

        //Getting successors, detect deadend
        List<Move> successors = getSuccessors(model, onTurn);
        if (successors.isEmpty()) {
            retMove = new Move();   //Dummy move object carrying the value
            retMove.setValue(evaluateModel(model.getEvalPlayer()));
            return retMove;
        }

        int bestValue;
        retMove = null;
        if (maximizing) {
            bestValue = Integer.MIN_VALUE;
            for (Move move : successors) {
                // Only successors the model accepts are searched; each is undone after recursion
                // so siblings start from the same state.
                if (model.tryMove(move, onTurn)) {
                    Move temp = minimax(model, alpha, beta, false, depth - 1);
                    // The null check makes the first accepted move count even when its value
                    // equals the MIN_VALUE or MAX_VALUE start; ties go to the later move.
                    if (retMove == null || temp.getValue() >= bestValue) {
                        bestValue = temp.getValue();
                        // Chaining the reply builds the expected line of play that the worker
                        // logs.
                        move.next = temp;
                        retMove = move;
                    }
                    model.undoTryMove(onTurn);
                    alpha = Math.max(alpha, bestValue);
                    //AB cut
                    if (canRun && (!aiSettings.abPruningAllowed || beta > alpha)) {
                        continue;
                    }
                    //Execution interrupt
                    break;
                }
            }
        } else {
            bestValue = Integer.MAX_VALUE;
            for (Move move : successors) {
                if (model.tryMove(move, onTurn)) {
                    Move temp = minimax(model, alpha, beta, true, depth - 1);
                    if (retMove == null || temp.getValue() <= bestValue) {
                        bestValue = temp.getValue();
                        move.next = temp;
                        retMove = move;
                    }
                    model.undoTryMove(onTurn);
                    beta = Math.min(beta, bestValue);
                    //AB cut
                    if (canRun && (!aiSettings.abPruningAllowed || beta > alpha)) {
                        continue;
                    }
                    //Execution interrupt
                    break;
                }
            }
        }

        if (retMove == null) {
            // Reached only when successors existed but the model accepted none of them.
            throw new AssertionError("retMove is null");
        }
        retMove.setValue(bestValue);
        return retMove;
    }

    /**
     * Evaluates the board model (current game state).
     * @param origPlayer starting player, for which is this evaluation executed
     * @return value of the players score in this state
     */
    private int evaluateModel(Player origPlayer) {
        int temp;

        // Checks run in priority order: a quod of either side outweighs everything, the enemy's
        // first.
        if (!origPlayer.getEnemy().getQuods().isEmpty()) {
            //Enemy won the game (since the start)
            temp = -QUOD_VALUE * origPlayer.getEnemy().getQuods().size();
        } else if (!origPlayer.getQuods().isEmpty()) {
            //Player won the game (since the start)
            temp = QUOD_VALUE * origPlayer.getQuods().size();
        } else if (origPlayer.getNumberOfQuads() == 0 && origPlayer.getEnemy().getNumberOfQuads() == 0) {
            //The game has ended, evaluate winner
            temp = origPlayer.getNumberOfQuasars() == origPlayer.getEnemy().getNumberOfQuasars() ? 0 : origPlayer.getNumberOfQuasars() > origPlayer.getEnemy().getNumberOfQuasars() ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        } else if (origPlayer.getNumberOfQuasars() + 1 < origPlayer.getEnemy().getPreQuods().size()) {
            //Enemy can win with next move
            temp = -QUOD_VALUE * origPlayer.getEnemy().getPreQuods().size();
        } else if (origPlayer.getEnemy().getNumberOfQuasars() + 1 < origPlayer.getPreQuods().size()){
            //This player can win with next move
            temp = QUOD_VALUE * origPlayer.getPreQuods().size();
        } else {
            //No game-winning move, apply heuristic evaluation
            temp = origPlayer.getNumberOfQuasars() * QUASAR_VALUE + tileBoardValue(origPlayer.getLastMove().getQuad());
            temp += origPlayer.preQuods.size() * PREQUOD_VALUE;
            temp -= origPlayer.getEnemy().preQuods.size() * PREQUOD_VALUE;
        }

        return temp;
    }

    /**
     * Gets all possible successors in this branch.
     * @param model model of the board
     * @param onTurn player who is on turn
     * @return list of successor moves
     */
    private ArrayList<Move> getSuccessors(final Model model, final Player onTurn) {
        ArrayList<Move> moves = new ArrayList<Move>();

        // An empty list, returned when no quads remain on either side or a quod already exists,
        // makes minimax treat the node as terminal.
        if (onTurn.getNumberOfQuads() != 0 || onTurn.getEnemy().getNumberOfQuads() != 0) {
            if (!onTurn.getQuods().isEmpty() || !onTurn.getEnemy().getQuods().isEmpty()) {
                return moves;
            }

            //Attempt to complete quod and win the game
            for (Quod q : onTurn.getPreQuods()) {
                moves.add(new Move(q.completesQuod()));
            }
            // A winning completion makes every other option irrelevant, so only those moves are
            // returned.
            if (!moves.isEmpty()) {
                return moves;
            }

            //Kind of classic attack on enemy with quasars
            Tile[] tsToBlock = filterToBlock(onTurn.getEnemy().getPreQuods(), model);
            // Each blocking tile takes the quad in turn with the others as quasars; with 1 quasar
            // and 3 tiles this gives {t0; q t1} and {t1; q t0}.
            for (int i = 0; i < Math.min(onTurn.getNumberOfQuasars()+1, tsToBlock.length); ++i) {
                Move move = new Move(tsToBlock[i]);
                for (int j = 0; j < Math.min(onTurn.getNumberOfQuasars()+1, tsToBlock.length); ++j) {
                    if (j != i) {
                        move.addQuasar(tsToBlock[j]);
                    }
                }
                moves.add(move);
            }

            //Strategic moves to block enemy and/or get advantage
            addStrategic(onTurn, tsToBlock, Math.min(onTurn.getNumberOfQuasars(), tsToBlock.length), model, moves);
            // Strategic moves are drawn from both histories: building own prequods and occupying
            // tiles the enemy needs.
            addStrategic(onTurn.getEnemy(), tsToBlock, Math.min(onTurn.getNumberOfQuasars(), tsToBlock.length), model, moves);

            //Arbitrary moves
            if (tsToBlock.length <= 0) {
                while (moves.size() < aiSettings.minMovesSize) {
                    int x = randomColumn(), y = randomRow();
                    if (model.isTileAvailable(x, y)) {
                        moves.add(new Move(new Tile(x, y)));
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Filters tiles necessary for quod completion and checks their availability.
     * @param toBlock list of prequods to be completed
     * @param model model of the board
     * @return array of tiles necessary for quod completion
     */
    private Tile[] filterToBlock(final ArrayList<Quod> toBlock, final Model model) {
        Tile[] ts = new Tile[toBlock.size()];

        int n = 0;
        for (Quod quod : toBlock) {
            // Two prequods can need the same completing tile; it is kept once, and unavailable
            // tiles are logged and skipped.
            if (model.isTileAvailable(quod.completesQuod())) {
                boolean dup = false;
                for (int j = 0; j < n; ++j) {
                    if (ts[j].equals(quod.completesQuod())) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    ts[n++] = quod.completesQuod();
                }
            } else {
                Log.e("filterToBlock", "This should not have happened, unavailable tile: " + quod.completesQuod());
            }
        }

        Tile[] tiles;
        // The result is trimmed so its length equals the number of distinct free tiles.
        if (ts.length != n) {
            tiles = new Tile[n];
            System.arraycopy(ts, 0, tiles, 0, n);
        } else {
            tiles = ts;
        }

        return tiles;
    }

    /**
     * Adds strategic moves to the {@code ArrayList<Move>}.
     * @param whose whose quad history
     * @param tiles filtered array for tiles
     * @param numToBlock the number of the tiles not necessary for quod completion (best interpretted as blocking tiles)
     * @param model model of the board
     * @param moves the array of moves to add
     */
    private void addStrategic(Player whose, Tile[] tiles, int numToBlock, Model model, ArrayList<Move> moves) {
        for (int i = 0; i < whose.getPlayerHistory().size(); ++i) {
            for (int j = i+1; j < whose.getPlayerHistory().size(); ++j) {
                Quod.completesPreQuod(whose.getPlayerHistory().get(i).getQuad(), whose.getPlayerHistory().get(j).getQuad(), _tiles);
                for (Tile _tile : _tiles) {
                    Tile a = whose.getPlayerHistory().get(i).getQuad();
                    Tile b = whose.getPlayerHistory().get(j).getQuad();

                    if (model.isTileAvailable(_tile) && (model.isTileAvailable(Quod.completesQuod(a, b, _tile)) || model.isTileAvailable(Quod.completesQuod(_tile, a, b)) || model.isTileAvailable(Quod.completesQuod(a, _tile, b)))) {
                        Tile preQuodTile = new Tile(_tile);
                        // Quasars go on the first numToBlock blocking tiles; a move whose quad
                        // tile is itself one of them is dropped.
                        if (numToBlock > 0) {
                            Move move = new Move(preQuodTile);
                            boolean dup = false;
                            for (int k = 0; k < numToBlock; ++k) {
                                if (tiles[k].equals(preQuodTile)) {
                                    dup = true;
                                    break;
                                } else {
                                    move.addQuasar(tiles[k]);
                                }
                            }
                            if (!dup) {
                                moves.add(move);
                            }
                        } else {
                            moves.add(new Move(preQuodTile));
                        }
                    }
                }
            }
        }
    }

    private int randomRow() {
        return random.nextInt(rowsNumber);
    }

    private int randomColumn() {
        return random.nextInt(columnsNumber);
    }

    /**
     * Asynchronous task dealing AI.
     */
    private class AIWorker extends AsyncTask<Game, Void, Void> {

        private Move returnMove;
        private Game game;
        /**
         * Whether doInBackground has begun; guarded by this worker's lock.
         */
        private boolean started;

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Game... params) {
            synchronized (this) {
                // Cancelled before it began: haltAI has cleared the field already.
                if (isCancelled()) {
                    return null;
                }
                started = true;
            }
            try {
                // The game is stored for onPostExecute, which runs on the UI thread.
                game = params[0];
                if (params.length != 1 || game == null) {
                    throw new IllegalArgumentException("Game parameter is missing!");
                }

                if (aiSettings.isMinimax) {
                    returnMove = advancedAI();
                } else {
                    returnMove = basicAI();
                }

                Log.d("AIWorker", "Whole model: ");
                for (Move tmp = returnMove; tmp != null; tmp = tmp.next) {
                    Log.d("AIWorker", tmp.toString() + " -> ");
                }
                Log.d("AIWorker", "returning " + returnMove);
            } finally {
                // Clearing the reference from the worker thread, also when the work threw, is
                // what lets the wait loop in requestMove end.
                aiWorker = null;
            }
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            //Deinitialization
            if (timer != null) {
                timer.cancel();
                timer.onFinish();
            }

            // A cancelled worker never applies its move; tryAITurn lets a following AI turn start
            // right away.
            if (game != null && !isCancelled()) {
                game.setActive();
                game.executeMove(returnMove);
                game.tryAITurn();
            }
        }
    }
}
