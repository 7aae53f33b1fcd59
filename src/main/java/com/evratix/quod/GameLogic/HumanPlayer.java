/*
 * Makes a player of human type, passing color, quad and quasar counts and board size unchanged to
 * Player.
 */
package com.evratix.quod.GameLogic;

/**
 * Human controlled player.
 */
public class HumanPlayer extends Player {

    public HumanPlayer(PlayerColor playerColor, int numberOfQuads, int numberOfQuasars, int rowsNumber, int columnsNumber) {
        super(PlayerType.HUMAN, playerColor, numberOfQuads, numberOfQuasars, rowsNumber, columnsNumber);
    }
}
