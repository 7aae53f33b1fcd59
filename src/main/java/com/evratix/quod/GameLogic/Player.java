package com.evratix.quod.GameLogic;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Player implements Serializable
{
	public enum PlayerType {HUMAN, AI}

	public enum PlayerColor
	{
		BLUE, RED;
		
		public boolean isBlue() {
			return (this == BLUE);
		}
		
		public PlayerColor otherColor() {
			return ((this == BLUE) ? RED : BLUE);
		}
	}

	/**
	 * Scratch list shared by every Player, clones included. Each method that fills it clears it
	 * before returning, so it is empty between calls.
	 */
	private static ArrayList<Quod> quodsToRemove = new ArrayList<Quod>();

	private Move currentMove; //Move being built
	protected Player enemy;
	private boolean[][] occupied;
	private final PlayerType playerType;
	private final PlayerColor playerColor;
	protected int numberOfQuads, numberOfQuasars;
	private final int rowsNumber, columnsNumber;
	private final int MAX_QUADS, MAX_QUASARS;
	protected ArrayList<Move> playerHistory;
	protected ArrayList<Quod> quods; //Completed Quods
	protected ArrayList<Quod> preQuods; //Unfinished Quods, missing their last corner
	private ArrayList<Quod> filteredPreQuods; //PreQuods that are blocked or already completed
	private int playerScore;

	private final Game.Element quadType;
	private final Game.Element quasarType;
	
	static
	{
		// Only reserves room; the list still grows past 20 entries if needed.
		quodsToRemove.ensureCapacity(20);
	}

	public Player(PlayerType playerType, PlayerColor playerColor, int numberOfQuads, int numberOfQuasars, int rowsNumber, int columnsNumber)
	{
		this.playerType = playerType;
		this.playerColor = playerColor;
		this.numberOfQuads = numberOfQuads;
		this.numberOfQuasars = numberOfQuasars;
		this.rowsNumber = rowsNumber;
		this.columnsNumber = columnsNumber;
		// The starting stock is kept so undo can count back up to it and never past it.
		this.MAX_QUADS = numberOfQuads;
		this.MAX_QUASARS = numberOfQuasars;
		this.playerHistory = new ArrayList<Move>();
		this.quods = new ArrayList<Quod>();
		this.preQuods = new ArrayList<Quod>();
		this.filteredPreQuods = new ArrayList<Quod>();
		this.playerScore = 0;

		if (playerColor.isBlue())
		{
			this.quadType = Game.Element.QUAD_BLUE;
			this.quasarType = Game.Element.QUASAR_BLUE;
		}
		else
		{
			this.quadType = Game.Element.QUAD_RED;
			this.quasarType = Game.Element.QUASAR_RED;
		}

		this.initOccupied();
	}

	/**
	 * Occupy tiles in the corners of the Board, free all the others.
	 */
	private void initOccupied()
	{
		// Indexed [x][y]: first index is the column, second the row, matching isOccupied(x, y).
		// With 5 columns and 7 rows this is boolean[5][7].
		this.occupied = new boolean[this.columnsNumber][this.rowsNumber];

		for (int i = 0; i < this.columnsNumber; i++)
			for (int j = 0; j < this.rowsNumber; j++)
			{
				//First column
				if (i == 0 && (j == 0 || j == this.rowsNumber - 1))
					this.setOccupied(i, j);
				//Last column
				else if (i == this.columnsNumber - 1 && (j == 0 || j == this.rowsNumber - 1))
					this.setOccupied(i, j);
				else
					this.setUnOccupied(i, j);
			}
	}

	/**
	 * Add a new Quad to the Player's history.
	 * 
	 * @param quad position of the new Quad
	 * @return true if successful.
	 */
	public boolean placeQuad(Tile quad)
	{
		// Decrement first, restore on failure, so the stock never stays below zero. With 0 left it
		// drops to -1, fails, and returns to 0. Only this player's own tiles are checked here.
		if (--this.numberOfQuads >= 0 && !this.isOccupied(quad))
		{
			if (this.currentMove == null) //Set this when we can be sure that the placement is valid
				this.currentMove = new Move();
			this.currentMove.setQuad(quad);
			// A Quad closes the Move. Quasars added since the last Quad are stored with it, and
			// the next placement starts a new Move.
			this.playerHistory.add(this.currentMove);
			this.currentMove = null;
		}
		else
		{
			++this.numberOfQuads;
			return false;
		}

		this.setOccupied(quad);
		return true;
	}

	/**
	 * Process effects of a Quad.
	 * 
	 * @param quad
	 *            Position of the new quad.
	 * @param placer
	 *            Player that placed the new quad.
	 */
	public void quadPlaced(Tile quad, Player placer)
	{
		if (this == placer)
		{
			//Find if the current Quad completes any PreQuods
			int i;
			// The order matters. Completions are found first, then removed, then new PreQuods are
			// searched from the last history entry (placeQuad must already have run). Filtering
			// comes last, so new PreQuods whose fourth corner is taken are dropped.
			for (i = 0; i < this.preQuods.size(); i++)
				if(this.preQuods.get(i).completesQuod(quad))
				{
					this.preQuods.get(i).markAsQuod();
					this.quods.add(this.preQuods.get(i));
					this.filteredPreQuods.add(this.preQuods.get(i));
					Player.quodsToRemove.add(this.preQuods.get(i)); //schedule for removal
				}

			//Remove PreQuods that just become Quods
			for (i = 0; i < Player.quodsToRemove.size(); i++) //remove() does not work in for cycle!
				this.preQuods.remove(Player.quodsToRemove.get(i));
			Player.quodsToRemove.clear();

			//Find new PreQuods
			Quod.findPreQuods(this.playerHistory, this.preQuods); //Looks for preQuods with last Quad

			//Filter preQuods that become unavailable
			this.filterPreQuods();
		}
		else //Enemy placed a Quad
		{
			//Remove PreQuods that are completed by quad
			this.blockPreQuods(quad);
		}
	}

	/**
	 * Add a Quasar Move to the current Move.
	 * 
	 * @param quasar Position of the new Quasar.
	 * @return true on success.
	 */
	public boolean placeQuasar(Tile quasar)
	{
		if (--this.numberOfQuasars >= 0 && !this.isOccupied(quasar))
		{
			if (this.currentMove == null) //Set this when we can be sure that the placement is valid
				this.currentMove = new Move();
			// Quasars pile up in the current Move. It reaches history only when the next Quad is
			// placed.
			this.currentMove.addQuasar(quasar);
		}
		else
		{
			++this.numberOfQuasars;
			return false;
		}

		this.setOccupied(quasar);
		return true;
	}

	/**
	 * Process effects of a Quasar.
	 * 
	 * @param quasar Position of the new quasar.
	 */
	public void quasarPlaced(Tile quasar)
	{	
		this.blockPreQuods(quasar);
	}

	/**
	 * Remove PreQuods that are completed by given (quasar) position.
	 * 
	 * @param blocker Position of the blocker.
	 */
	private void blockPreQuods(Tile blocker)
	{
		// Blocked PreQuods are kept in filteredPreQuods, so unblockPreQuods can restore them when
		// the tile is freed.
		for (Quod pq : this.preQuods)
			if (pq.completesQuod().equals(blocker))
				this.filteredPreQuods.add(pq);
		this.preQuods.removeAll(this.filteredPreQuods);
	}

	/**
	 * Restore filtered PreQuods that are completed by the given tile.
	 * 
	 * @param tile Recently freed tile.
	 */
	public void unblockPreQuods(Tile tile)
	{
		for (Quod pq : this.filteredPreQuods)
			if (pq.completesQuod().equals(tile))
			{
				pq.markAsPreQuod();
				this.preQuods.add(pq);
			}
		// Removal runs after the loop. Removing while iterating with for-each would throw
		// ConcurrentModificationException.
		this.filteredPreQuods.removeAll(this.preQuods);
	}

	/**
	 * Remove the last Move from the history and undo its placement.
	 *  
	 * @return true if there was a Move to undo.
	 */
	public boolean undoLastMove()
	{
		if (this.playerHistory.isEmpty())
			return false;
		// Undoes the Quad and every Quasar of the Move. The enemy then gets back PreQuods those
		// tiles had blocked. Requires setEnemy to have been called.
		Move lastMove = this.playerHistory.remove(this.playerHistory.size() - 1);

		//Undo quad
		this.undoLastQuad(lastMove.getQuad());
		this.enemy.unblockPreQuods(lastMove.getQuad());

		//Undo quasars
		for (Tile quasar : lastMove.quasars)
		{
			this.undoLastQuasar(quasar);
			this.enemy.unblockPreQuods(quasar);
		}

		return true;
	}
	
	/**
	 * Undo the last Quad placement. To be specific, free the tile of the last Quad, remove PreQuods containing it and turn all completed Quods back into PreQuods.
	 * 
	 * @param lastQuad position of the Quad to remove
	 * @return true if successful.
	 */
	public boolean undoLastQuad(Tile lastQuad)
	{
		// Count back up only if still within MAX_QUADS and the tile is ours; otherwise restore the
		// counter and fail.
		if (++this.numberOfQuads <= this.MAX_QUADS && this.isOccupied(lastQuad)) 
			this.setUnOccupied(lastQuad);
		else
		{
			--this.numberOfQuads;
			return false;
		}

		//Remove PreQuods with the undone Quad
		for (Quod pq : this.preQuods)
			if (pq.contains(lastQuad))
				Player.quodsToRemove.add(pq);
		this.preQuods.removeAll(Player.quodsToRemove);
		Player.quodsToRemove.clear();

		//Turn completed Quods back into PreQuods
		if(!this.quods.isEmpty()) //Some Quods have been completed
		{
			for (Quod q : this.quods)
			{
				q.markAsPreQuod();
				this.filteredPreQuods.remove(q);
				this.preQuods.add(q);
			}
			this.quods.clear();
		}

		return true;
}

	/**
	 * Undo the last Quasar placement. To be specific, remove the last Quasar and restore PreQuods that were blocked by it.
	 * 
	 * @param lastQuasar position of the Quasar to remove
	 * @return true if successful.
	 */
	public boolean undoLastQuasar(Tile lastQuasar)
	{
		// Same bounds as undoLastQuad: never above MAX_QUASARS, and the tile must be ours.
		if (++this.numberOfQuasars <= this.MAX_QUASARS && this.isOccupied(lastQuasar))
		{
			this.setUnOccupied(lastQuasar);
			this.unblockPreQuods(lastQuasar);
			return true;
		}
		else
		{
			--this.numberOfQuasars;
			return false;
		}
	}

	/**
	 * Filter PreQuods. That means remove elements from preQuods whose last tile is not available.<br/>
	 * Use after a Tile has been occupied by something.
	 */
	private void filterPreQuods()
	{
		//remove PreQuods that are completed by an occupied Tile
		int i;
		// A fourth corner held by either player or lying off the board makes the PreQuod
		// unreachable.
		for (i = 0; i < this.preQuods.size(); i++)
			if (!this.isTileAvailable(this.preQuods.get(i).completesQuod()))
				Player.quodsToRemove.add(this.preQuods.get(i));

		for (i = 0; i < Player.quodsToRemove.size(); i++) //remove() does not work in for cycle!
			this.preQuods.remove(Player.quodsToRemove.get(i));
		Player.quodsToRemove.clear();
	}

	/**
	 * Clear history of moves (including currentMove), Quods, preQuods, filteredPreQuods and rebuild occupied[][] table with initial values.
	 */
	public void reset()
	{
		// playerScore is left unchanged.
		this.playerHistory.clear();
		this.quods.clear();
		this.preQuods.clear();
		this.filteredPreQuods.clear();
		this.currentMove = null;
		this.numberOfQuads = this.MAX_QUADS;
		this.numberOfQuasars = this.MAX_QUASARS;
		this.initOccupied();
	}

	/**
	 * Clone attributes relevant to model's function.
	 */
	@SuppressWarnings("unchecked")
	public Player modelClone()
	{
		// The constructor resets the counters to MAX, so current values are set after it.
		Player copy = new Player(this.playerType, this.playerColor, this.MAX_QUADS, this.MAX_QUASARS, this.rowsNumber, this.columnsNumber);
		copy.setNumberOfQuads(this.numberOfQuads);
		copy.setNumberOfQuasars(this.numberOfQuasars);
		try
		{
			// ArrayList.clone copies the list but shares its Move and Quod objects with this
			// player. filteredPreQuods and enemy are not carried over.
			copy.setPlayerHistory((ArrayList<Move>) this.playerHistory.clone());
			copy.setPreQuods((ArrayList<Quod>) this.preQuods.clone());
			copy.setQuods((ArrayList<Quod>) this.quods.clone());
		}
		catch (ClassCastException ex)
		{
			Log.e("Player", "Unexpected class type! " + ex);
		}
		// Each column is copied too, so trying moves on the copy leaves this player's tiles as they are.
		boolean[][] occupiedCopy = new boolean[this.occupied.length][];
		for (int i = 0; i < this.occupied.length; i++)
			occupiedCopy[i] = this.occupied[i].clone();
		copy.setOccupied(occupiedCopy);

		return copy;
	}

	/**
	 * Get the latest Move.
	 * 
	 * @return the latest Move, or <code>null</code> if this Player has not placed a Quad yet.
	 */
	public Move getLastMove()
	{
		return (this.playerHistory.isEmpty()) ? null : this.playerHistory.get(this.playerHistory.size() - 1);
	}

	/** The Move being built: quasars placed since the last Quad, or <code>null</code>. */
	public Move getCurrentMove()
	{
		return this.currentMove;
	}

	/** Gain a point. */
	public void score() {
		this.playerScore++;
	}

	/**
	 * Scores only when this player has the given color.
	 */
	public void score(PlayerColor winnerColor) {
		if (this.playerColor == winnerColor)
			this.playerScore++;
	}

	/** Lose a point. */
	public void deScore() {
		this.playerScore--;
	}
	
	public void deScore(PlayerColor descoreColor) {
		if (this.playerColor == descoreColor)
			this.playerScore--;
	}

	/** Check if no Quad placement has been used. */
	public boolean hasMaxQuads() {
		return (this.numberOfQuads == this.MAX_QUADS);
	}

	/** Check if no Quasar placement has been used. */
	public boolean hasMaxQuasars() {
		return (this.numberOfQuasars == this.MAX_QUASARS);
	}

	/** Check whether a tile is on the board and free. */
	public boolean isTileAvailable(int x, int y)
	{
		// Bounds are tested before indexing, so off-board coordinates give false instead of
		// throwing. Requires enemy to be set.
		return (0 <= x && x < this.columnsNumber) && (0 <= y && y < this.rowsNumber)
				&& (!this.isOccupied(x,y) && !this.enemy.isOccupied(x,y));
	}

	/** @see Player#isTileAvailable(int,int) */
	public boolean isTileAvailable(Tile tile) {
		// A null tile counts as unavailable.
		return ((tile == null) ? false : this.isTileAvailable(tile.x, tile.y));
	}

	/** Check whether an Element is on given Tile or not. */
	public boolean isOccupied(int x, int y) {
		// No bounds check; coordinates off the board throw ArrayIndexOutOfBoundsException.
		return occupied[x][y];
	}

	/** @see Player#isOccupied(int,int) */
	public boolean isOccupied(Tile tile) {
		return ((tile == null) ? false : this.isOccupied(tile.x, tile.y));
	}

	/** Set a tile as unoccupied. */
	public void setUnOccupied(int x, int y) {
		occupied[x][y] = false;
	}

	/** @see Player#setUnOccupied(int,int) */
	public void setUnOccupied(Tile tile) {
		this.setUnOccupied(tile.x, tile.y);
	}

	/** Set a tile as occupied. */
	public void setOccupied(int x, int y) {
		occupied[x][y] = true;
	}

	/** @see Player#setOccupied(int,int) */
	public void setOccupied(Tile tile) {
		this.setOccupied(tile.x, tile.y);
	}

	public void setOccupied(boolean[][] occupied) {
		this.occupied = occupied;
	}

	/** Get the type of a Quad of this player */
	public Game.Element getQuadType() {
		return this.quadType;
	}

	/** Get the type of a Quasar of this player */
	public Game.Element getQuasarType() {
		return this.quasarType;
	}

	public void setEnemy(Player enemy) {
		this.enemy = enemy;
	}

	public Player getEnemy() {
		return enemy;
	}

	public int getNumberOfQuads() {
		return numberOfQuads;
	}

	public int getNumberOfQuasars() {
		return numberOfQuasars;
	}

	public PlayerColor getPlayerColor() {
		return this.playerColor;
	}

	public void setPlayerHistory(ArrayList<Move> playerHistory) {
		this.playerHistory = playerHistory;
	}

	public ArrayList<Move> getPlayerHistory() {
		return this.playerHistory;
	}

	public int getPlayerScore() {
		return this.playerScore;
	}

	public boolean isHuman() {
		return (this.playerType == PlayerType.HUMAN);
	}

	public boolean isAI() {
		return (this.playerType == PlayerType.AI);
	}

	public boolean isBlue() {
		return (this.playerColor == PlayerColor.BLUE);
	}

	public void setQuods(ArrayList<Quod> quods) {
		this.quods = quods;
	}

	public ArrayList<Quod> getQuods()
	{
		return this.quods;
	}

	public void setPreQuods(ArrayList<Quod> preQuods) {
		this.preQuods = preQuods;
	}

	public ArrayList<Quod> getPreQuods() {
		return this.preQuods;
	}
	
	public void setNumberOfQuads(int numberOfQuads) {
		this.numberOfQuads = numberOfQuads;
	}
	
	public void setNumberOfQuasars(int numberOfQuasars) {
		this.numberOfQuasars = numberOfQuasars;
	}

	@Override
	public String toString() {
		return "Mr. " + this.playerColor.name();
	}
}
