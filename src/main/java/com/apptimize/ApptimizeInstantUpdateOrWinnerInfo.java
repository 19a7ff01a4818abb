/*
 * Value object filled once by its package-private constructor. All its fields are final and
 * package-visible with no getters, so code outside the package cannot read them. The Date objects
 * are stored as passed, not copied.
 */
package com.apptimize;

import java.util.Date;

// An active instant update or winner for this user
public class ApptimizeInstantUpdateOrWinnerInfo {
    final InstantUpdateType type;
    final String winnerTestName;
    final String winnerId;
    final String instantUpdateName;
    final String instantUpdateId;
    final Date startDate;
    final Date endDate;
    final String userId;
    final String appKey;

    ApptimizeInstantUpdateOrWinnerInfo(InstantUpdateType type, String winnerTestName, String winnerId,
                                       String instantUpdateName, String instantUpdateId, Date startDate,
                                       Date endDate, String userId, String appKey) {
        this.type = type;
        this.winnerTestName = winnerTestName;
        this.winnerId = winnerId;
        this.instantUpdateName = instantUpdateName;
        this.instantUpdateId = instantUpdateId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userId = userId;
        this.appKey = appKey;
    }
}
