package com.evratix.quod.GameLogic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Models a Quod (or PreQuod) object.<br/><br/>
 * Represents a square on a 2D plane.
 */
public class Quod implements Serializable
{
	public final static int MAX_CORNERS = 4;

	/**
	 * Scratch tiles shared by all Quods. isIsoscelesPerpendicular and completesQuod overwrite
	 * them, so their results must be read before the next such call.
	 */
	private static Tile workTile1 = new Tile();
	private static Tile workTile2 = new Tile();

	private Tile[] position;
	private boolean isPreQuod;
	
	public Quod(Tile pos1, Tile pos2, Tile pos3, Tile pos4) throws IllegalArgumentException
	{	
		this.position = new Tile[MAX_CORNERS];

		this.setCorner(1, pos1);
		this.setCorner(2, pos2);
		this.setCorner(3, pos3);
		this.setCorner(4, pos4);
		this.isPreQuod = false;
	}
	
	public Quod(Tile pos1, Tile pos2, Tile pos3, Tile pos4, boolean preQuod) throws IllegalArgumentException {
		this(pos1, pos2, pos3, pos4);
		this.isPreQuod = preQuod;
	}

	/**
	 * Set a corner of the square.
	 * 
	 * @param c Corner of the square, see Quod.getCorner().
	 * @param pos New position.
	 * @throws IllegalArgumentException if c is out of bounds, or pos is null.
	 */
	private void setCorner(int c, Tile pos) throws IllegalArgumentException
	{
		// Corners are numbered 1 to 4, not 0 to 3.
		if (c < 1 || c > this.position.length)
			throw new IllegalArgumentException("Index out of bounds");
		if (pos == null)
			throw new IllegalArgumentException("Tile is null");
		this.position[c - 1] = pos;
	}

	/**
	 * Test whether three points form a perpendicular isosceles triangle. The right angle is in position2.
	 * 
	 * @param pos1
	 *            Position of 1st point
	 * @param pos2
	 *            Position of 2nd point (The right angle)
	 * @param pos3
	 *            Position of 3rd point
	 * @return boolean
	 */
	public static boolean isIsoscelesPerpendicular(Tile pos1, Tile pos2, Tile pos3)
	{
		// With v1 = pos2 - pos1 and v2 = pos3 - pos2: a dot product of 0 means perpendicular, and
		// equal squared lengths mean equal legs. For (0,0),(2,0),(2,2): v1=(2,0), v2=(0,2), dot 0,
		// lengths 4 and 4.
		workTile1.set(pos2.x - pos1.x, pos2.y - pos1.y);
		workTile2.set(pos3.x - pos2.x, pos3.y - pos2.y);
		
		return (workTile1.x * workTile2.x + workTile1.y * workTile2.y) == 0	/* is perpendicular*/
				&& (workTile1.x * workTile1.x + workTile1.y * workTile1.y) == (workTile2.x * workTile2.x + workTile2.y * workTile2.y); //is isoscele;
	}
	
	/**
	 * Given two tiles of a pre quod, compute candidate positions of the remaining corners. Write the new positions to array provided.
	 * @param start First point of the base of the preQuod.
	 * @param end Second point of the base of the preQuod.
	 * @param out The result is written to this array. Must have 6 tiles.
	 */
	public static void completesPreQuod(Tile start, Tile end, Tile[] out)
	{
		// A null or wrongly sized array is left untouched. Every entry must already be a non-null
		// Tile.
		if (out == null || out.length != 6)
			return;
		
		//Rotate end around start by 90 degrees, both directions
		out[0].set(start.x + start.y - end.y, -start.x + start.y + end.x);
		out[1].set(start.x - start.y + end.y, start.x + start.y - end.x);
		
		//Start rotated around end, both directions: the far corners when start and end form a side
		out[2].set(start.y + end.x - end.y, -start.x + end.x + end.y);
		out[3].set(-start.y + end.x + end.y, start.x - end.x + end.y);
		
		//Remaining corners when start and end form a diagonal
		out[4].set((start.x + start.y + end.x - end.y) / 2, (-start.x + start.y + end.x + end.y) / 2);
		out[5].set((start.x - start.y + end.x + end.y) / 2, (start.x + start.y - end.x + end.y) / 2);
	}
	
	/**
	 * Returns a corner of this Quod. Corners are counted from one.
	 * 
	 * @param i Position of a corner, starting from 1.
	 * @return Position of the corner.
	 */
	private Tile getCorner(int i) {
		return this.position[i - 1];
	}

	public boolean contains(Tile pos)
	{
		return this.getCorner(1).equals(pos)
				|| this.getCorner(2).equals(pos)
				|| this.getCorner(3).equals(pos)
					|| (!this.isPreQuod && this.getCorner(4).equals(pos));
	}

	/**
	 * Test whether the last tile of this square is on given position.
	 * 
	 * @param lastPos position to check against
	 * @return true if and only if two tiles are on same position
	 */
	public boolean completesQuod(Tile lastPos) {
		return (this.getCorner(4).equals(lastPos));
	}

	/**
	 * Returns last corner of this square (fourth).
	 */
	public Tile completesQuod() {
		return this.getCorner(4);
	}
	
	/**
	 * Compute coordinates of tile that completes given Quod.
	 * 
	 * @param pos1 Initial position
	 * @param pos2 Second position
	 * @param pos3 Third position
	 * @return fourth position that completes this Quod, or null if there is no such tile.
	 * @throws IllegalArgumentException if any position is null.
	 */
	public static Tile completesQuod(Tile pos1, Tile pos2, Tile pos3) throws IllegalArgumentException
	{
		if (pos1 == null || pos2 == null || pos3 == null)
			throw new IllegalArgumentException("Argument is null");
		// workTile1 and workTile2 are pos2 turned 90 degrees around pos1, each way. The one whose
		// opposite corner (itself plus pos2 - pos1) equals pos3 is the fourth corner. For
		// (0,0),(1,0),(1,1) the result is (0,1).
		workTile1.set(pos1.x + pos1.y - pos2.y, -pos1.x + pos1.y + pos2.x);
		workTile2.set(pos1.x - pos1.y + pos2.y, pos1.x + pos1.y - pos2.x);
		
		return (pos3.equals(workTile1.x + pos2.x - pos1.x, workTile1.y + pos2.y - pos1.y)) ? Tile.getStaticTile(workTile1)
				: ((pos3.equals(workTile2.x + pos2.x - pos1.x, workTile2.y + pos2.y - pos1.y)) ? Tile.getStaticTile(workTile2) : null);
	}
	
	/**
	 * Finds whether there exist a Quod formed by given triangle.
	 * 
	 * @param pos1 First corner of the triangle.
	 * @param pos2 Corner of the triangle common to both perpendiculars.
	 * @param pos3 Third corner of the triangle.
	 * @return The Quod, if it exist. Otherwise returns null.
	 */
	private static Quod tryQuod(Tile pos1, Tile pos2, Tile pos3)
	{
		// pos2 must be the right-angle corner.
		if(Quod.isIsoscelesPerpendicular(pos1, pos2, pos3))
		{
			//Try to complete a Quod
			Tile q = Quod.completesQuod(pos1, pos2, pos3);
			if (q != null) {
				// Created as a PreQuod whose fourth corner q is not yet placed.
				return new Quod(pos1, pos2, pos3, q, true);
			}
		}
		return null;
	}

	/**
	 * Find all PreQuods involving the lastQuad.
	 * 
	 * @param quads Moves of the player, the last one holds the lastQuad.
	 * @param preQuods Write to this list the new PreQuods.
	 */
	public static void findPreQuods(ArrayList<Move> quads, ArrayList<Quod> preQuods)
	{
		// History must not be empty; its last Move holds the Quad just placed.
		Tile lastQuad = quads.get(quads.size() - 1).getQuad();
		
		//Brute force 
		for (int i = 0; i < quads.size() - 1; i++)
		{
			// The bound skips the last entry, which is lastQuad itself. Each earlier pair is tried
			// once.
			for (int j = i + 1; j < quads.size() - 1; j++)
			{
				Tile quad_i = quads.get(i).getQuad();
				Tile quad_j = quads.get(j).getQuad();
					
				//Try each of the three tiles as the right-angle corner
				Quod quod = Quod.tryQuod(lastQuad, quad_i, quad_j);
				if (quod != null) {
					preQuods.add(quod);
				} else {
					quod = Quod.tryQuod(quad_i, lastQuad, quad_j);
					if (quod != null) {
						preQuods.add(quod);
					} else {
						quod = Quod.tryQuod(quad_i, quad_j, lastQuad);
						if (quod != null) {
							preQuods.add(quod);
						}
					}
				}
			}
		}
	}

	public void markAsQuod() {
		this.isPreQuod = false;
	}

	public void markAsPreQuod() {
		this.isPreQuod = true;
	}

	public Tile[] getPosition() {
		return position;
	}

	public boolean isPreQuod() {
		return this.isPreQuod;
	}

	@Override
	public String toString()
	{
		String ret = "";
		Tile corner;
		// Stops at the first null corner.
		for (int i = 1; i <= MAX_CORNERS && ((corner = this.getCorner(i)) != null); i++)
			ret += corner.toString() + "; ";
		return ret;
	}
}
