package com.evratix.quod.GameLogic;

import android.util.Log;

/**
 * Model of current disposition of game board.
 * <p/>
 * This class provides methods for trying moves and checks... it is necessary for AI
 */
public class Model {

    private Player player1;
    private Player player2;
    private Player evalPlayer;

    /**
     * evalPlayer is always player1, as shown.
     */
    public Model(Player player1, Player player2) {
        this.player1 = player1;
        this.player2 = player2;
        evalPlayer = player1;
    }

    public boolean isTileAvailable(int x, int y) {
        // The answer comes from player1's view; tryMove() passes every placement to both players.
        return player1.isTileAvailable(x, y);
    }

    public boolean isTileAvailable(Tile tile) {
        return player1.isTileAvailable(tile);
    }

    /**
     * Tries full move for current player - at first adds all quasars, then tries to add a quad.
     *
     * @param move       Quad and quasars of the move tried on game board
     * @param currPlayer Current player
     * @return False if the move is invalid.
     */
    public boolean tryMove(Move move, Player currPlayer) throws IllegalArgumentException {
        // Quasars are placed first, then the quad. move.quasars must not be null. On a failed
        // quasar the loop stops and the quad is not tried. Placements already made stay and are
        // not undone here.
        boolean ok = true;

        for (final Tile quasar : move.quasars) {
            ok = currPlayer.placeQuasar(quasar);
            if (!ok) {
                Log.d("Model", "Illegal quasar placement: quads # = "
                        + currPlayer.numberOfQuads + ", occupied=" + currPlayer.isOccupied(quasar)
                        + ", tile=" + quasar);
                break;
            } else {
                player1.quasarPlaced(quasar); // both players know where quasars are
                player2.quasarPlaced(quasar);
            }
        }

        if (ok) {
            ok = currPlayer.placeQuad(move.getQuad());
            if (ok) {
                // Both players record the quad with its owner, as in Game.onQuadPlaced().
                player1.quadPlaced(move.getQuad(), currPlayer);
                player2.quadPlaced(move.getQuad(), currPlayer);
            } else {
                Log.d("Model", "Illegal quad placement: quads # = "
                        + currPlayer.numberOfQuads + ", occupied=" + currPlayer.isOccupied(move.getQuad())
                        + ", tile=" + move.getQuad());
            }
        }

        return ok;

    }

    /**
     * Undo the last move of the player
     *
     * @param currPlayer Current player
     */
    public boolean undoTryMove(Player currPlayer) {
        return currPlayer.undoLastMove();
    }

    public Player getEvalPlayer() {
        return evalPlayer;
    }
}
