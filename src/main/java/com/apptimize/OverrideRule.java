/*
 * An immutable holder for one override: its id, whether it is a winner or an instant update, the
 * matching name, its active window and its rules.
 */
package com.apptimize;

import java.util.Date;
import java.util.List;

// An instant update or winner: the rules it applies and when
class OverrideRule {
    private final String id;
    /**
     * This is the only kind flag, and isInstantUpdate is its negation, so every rule is exactly
     * one of the two kinds.
     */
    private final boolean winner;
    private final String winnerTestName;
    private final String instantUpdateName;
    private final Date startTime;
    private final Date endTime;
    /**
     * The list is kept exactly as it was passed in, and getRules returns that same list.
     */
    private final List<Rule> rules;

    // A winner has a winnerTestName, an instant update an instantUpdateName
    OverrideRule(String id, boolean winner, String winnerTestName, String instantUpdateName, Date startTime, Date endTime, List<Rule> rules) {
        this.id = id;
        this.winner = winner;
        this.winnerTestName = winnerTestName;
        this.instantUpdateName = instantUpdateName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rules = rules;
    }

    List<Rule> getRules() {
        return rules;
    }

    String getId() {
        return id;
    }

    boolean isWinner() {
        return winner;
    }

    String getWinnerTestName() {
        return winnerTestName;
    }

    boolean isInstantUpdate() {
        // True whenever winner is false, whether or not instantUpdateName is set.
        return !winner;
    }

    String getInstantUpdateName() {
        return instantUpdateName;
    }

    Date getStartTime() {
        return startTime;
    }

    Date getEndTime() {
        return endTime;
    }
}
