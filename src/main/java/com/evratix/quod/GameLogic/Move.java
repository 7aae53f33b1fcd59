/*
 * Records one turn: a quad tile, the quasar tiles placed before it, an integer value and a link to
 * another move. Game and Model place every quasar and then the quad, and Game's undo reads both
 * back.
 */
package com.evratix.quod.GameLogic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class defines a quod move.
 */
public class Move implements Serializable {

    public Tile quad;
    public ArrayList<Tile> quasars;
    public Move next;
    private int value;

    /**
     * Quasars start as an empty list here and in the other constructor, so callers can loop over
     * them or add to them without a null check.
     */
    public Move() {
        this.quad = new Tile();
        this.quasars = new ArrayList<Tile>(0);
    }

    public Move(Tile quad) {
        this.quad = quad;
        this.quasars = new ArrayList<Tile>(0);
    }

    public void addQuasar(Tile quasar) {
        this.quasars.add(quasar);
    }

    public void setQuad(Tile quad) {
        this.quad = quad;
    }

    public ArrayList<Tile> getQuasars() {
        return this.quasars;
    }

    public void setQuasars(ArrayList<Tile> quasars) {
        this.quasars = quasars;
    }

    public Tile getQuad() {
        return this.quad;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Quasars are joined with no separator between them, and a null quad prints as null.
        String ret = "[[";
        if (this.quad != null) {
            ret += this.quad + ";; ";
        } else {
            ret += "null;; ";
        }
        if (this.quasars != null) {
            for (Tile t : this.quasars) {
                ret += t;
            }
        }
        ret += " (" + this.value + ") ]]";
        return ret;
    }
}
