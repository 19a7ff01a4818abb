package com.apptimize;

// The customer's user id and the anonymous install id
class UserIdentity {
    private final String primaryId;
    private final String secondaryId;

    UserIdentity(String primaryId, String secondaryId) {
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    String getPrimaryId() {
        return primaryId;
    }

    String getSecondaryId() {
        return secondaryId;
    }
}
