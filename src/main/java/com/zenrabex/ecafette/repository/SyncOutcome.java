package com.zenrabex.ecafette.repository;

/**
 * Résultat agrégé d'un cycle de synchronisation (tirage puis poussée).
 */
public class SyncOutcome {

    /** false si le tirage (pull) a échoué. */
    public final boolean pullSucceeded;

    /**
     * Counts from the push step; both are 0 when nothing was pushed.
     */
    public final int pushedCount;
    public final int failedPushCount;

    /** Message d'erreur lisible, le cas échéant. */
    public final String errorMessage;

    public SyncOutcome(boolean pullSucceeded, int pushedCount, int failedPushCount, String errorMessage) {
        this.pullSucceeded = pullSucceeded;
        this.pushedCount = pushedCount;
        this.failedPushCount = failedPushCount;
        this.errorMessage = errorMessage;
    }

    /**
     * Used when no cycle ran: the pull is marked failed and both counts are zero.
     */
    public static SyncOutcome offline(String errorMessage) {
        return new SyncOutcome(false, 0, 0, errorMessage);
    }
}
