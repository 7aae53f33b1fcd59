package com.evratix.quod.GameLogic;

/**
 * Action response to user's interaction with the board.
 */
public interface BoardAction {

    /**
     * Invoked when the board is ready to operate.
     */
    public void onBoardPrepared();

    /**
     * Called, when a quad is successfully placed.
     * @param quad
     */
    public void onQuadPlaced(Tile quad);

    /**
     * Called when a quasar is succesfully performed.
     * @param quasar
     */
    public void onQuasarPlaced(Tile quasar);

}
