package com.evratix.quod.GameLogic;

import java.io.Serializable;

/**
 * A position on the game board, x being the column and y the row.
 */
public class Tile implements Serializable {

    /**
     * Means no position: (0, 0) is a PLAIN corner, where nothing is ever placed.
     */
    public static final Tile zeroTile = new Tile();

    public int x;
    public int y;

    public Tile() {
        this(0, 0);
    }

    public Tile(int x, int y) {
        set(x, y);
    }

    public Tile(Tile tile) {
        set(tile);
    }

    /**
     * Returns a copy of a scratch tile, which keeps its value when the scratch tile changes.
     */
    public static Tile getStaticTile(Tile tile) {
        return new Tile(tile);
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(Tile tile) {
        set(tile.x, tile.y);
    }

    public boolean equals(int x, int y) {
        return this.x == x && this.y == y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tile && equals(((Tile) o).x, ((Tile) o).y);
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
