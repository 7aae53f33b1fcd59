package com.evratix.quod.GameLogic;

import java.io.Serializable;

/**
 * Settings instance for AI abilities.
 *
 * @see SettingsFactory
 */
public class AISettings implements Serializable {

    /**
     * Time limit for the move computation (in seconds).
     */
    public final int aiTimeSeconds;
    /**
     * Time limit for the move computation (in milliseconds).
     */
    public final int aiTimeMilliSeconds;
    /**
     * Flag of the minimax usage (otherwise basic normal AI is used instead).
     */
    public final boolean isMinimax;
    /**
     * Flag of allowance to use alpha-beta prunning in the minimax algorithm.
     */
    public final boolean abPruningAllowed;
    /**
     * Search depth of the minimax algorithm.
     */
    public final int depth;
    /**
     * Minimum number of successor move in each depth of the minimax algorithm.
     */
    public final int minMovesSize;


    /**
     * Creates a new instance of {@link AISettings} for advanced AI with {@link AISettings#isMinimax} enabled.
     *
     * @param abPruningAllowed
     * @param aiTimeSeconds
     * @param depth
     * @param minMovesSize
     */
    public AISettings(final boolean abPruningAllowed, final int aiTimeSeconds, final int depth, final int minMovesSize) {
        this.abPruningAllowed = abPruningAllowed;
        this.aiTimeSeconds = aiTimeSeconds;
        this.depth = depth;
        this.minMovesSize = minMovesSize;
        isMinimax = true;
        // Derived once for the timer; 5 seconds gives 5000, and values above about 2147483 seconds
        // overflow int.
        aiTimeMilliSeconds = aiTimeSeconds * 1000;
    }

    /**
     * Creates a new instance of {@link AISettings} for basic AI with {@link AISettings#isMinimax} disabled.
     *
     * @param aiTimeSeconds
     */
    public AISettings(final int aiTimeSeconds) {
        this.aiTimeSeconds = aiTimeSeconds;
        // The basic AI ignores depth, pruning and minMovesSize, so they are fixed at neutral
        // values here.
        isMinimax = false;
        aiTimeMilliSeconds = aiTimeSeconds * 1000;
        abPruningAllowed = false;
        depth = 0;
        minMovesSize = 0;
    }
}
