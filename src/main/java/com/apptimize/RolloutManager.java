/*
 * Decides which rollout level this install gets and keeps it in static state that the query
 * methods read. initialize first loads a cached level, either a feature-flag override or a number
 * read from a file. It then parses the app key as a UUID and picks a level from the eligibility
 * check, the cached level and buckets taken from the UUID's low bits. With
 * Apptimize.isLoggingSymbolTrace set, most steps do not stop at a match, so later steps overwrite
 * earlier ones. Call initialize before the query methods; until then state is UNSET and none of
 * them returns true.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {
    private static final String logTag = RolloutManager.class.getSimpleName();

    /**
     * Level the query methods report; once initialize starts it is never UNSET again.
     */
    private static RolloutLevel state = RolloutLevel.UNSET;
    /**
     * Set by loadState; when not UNSET it wins in initialize and makes isInBucket accept that same
     * level without hashing.
     */
    private static RolloutLevel cachedState = RolloutLevel.UNSET;

    private static final String[] strings;

    public static void initialize(Context context, String appKey, EligibilityCheck eligibility) {
        final boolean isLoggingSymbolTrace = Apptimize.isLoggingSymbolTrace;
        // DEFAULT is what remains if the app key does not parse or no later step assigns a level.
        state = RolloutLevel.DEFAULT;

        loadState(context);

        UUID uuid;
        try {
            uuid = UUID.fromString(appKey);
        } catch (Exception e) {
            // An app key that is not a UUID leaves the level at DEFAULT and skips the final log
            // line.
            return;
        }

        // check eligibility for rollout; with the flag set, each step falls through to the next one
        decided: {
            // With active eligibility no bucket is used: the cached level is taken, otherwise
            // ENABLED when visible, otherwise DEFAULT.
            if (eligibility.isActive()) {
                if (cachedState != RolloutLevel.UNSET) {
                    state = cachedState;
                    if (!isLoggingSymbolTrace) {
                        break decided;
                    }
                }
                if (eligibility.isVisible()) {
                    state = RolloutLevel.ENABLED;
                    if (!isLoggingSymbolTrace) {
                        break decided;
                    }
                }
                state = RolloutLevel.DEFAULT;
                if (!isLoggingSymbolTrace) {
                    break decided;
                }
            }

            if (cachedState != RolloutLevel.UNSET) {
                state = cachedState;
                if (!isLoggingSymbolTrace) {
                    break decided;
                }
            }

            if (eligibility.isVisible()) {

                if (isInBucket(uuid, RolloutLevel.ENABLED)) {
                    state = RolloutLevel.ENABLED;
                } else {
                    state = RolloutLevel.NOT_ENABLED;
                }

                // This break ignores the flag, so a visible install is promoted only when it is in
                // the ENABLED bucket and also in the FULLY_ENABLED bucket.
                if (state != RolloutLevel.ENABLED || !isInBucket(uuid, RolloutLevel.FULLY_ENABLED)) {
                    break decided;
                }
                state = RolloutLevel.FULLY_ENABLED;
                if (!isLoggingSymbolTrace) {
                    break decided;
                }
            }

            // Not visible: the RESTRICTED bucket is tried first, then FULLY_ENABLED; an install in
            // neither keeps DEFAULT.
            if (isInBucket(uuid, RolloutLevel.RESTRICTED)) {
                state = RolloutLevel.RESTRICTED;
                if (!isLoggingSymbolTrace) {
                    break decided;
                }
            }
            if (isInBucket(uuid, RolloutLevel.FULLY_ENABLED)) {
                state = RolloutLevel.FULLY_ENABLED;
            }
        }

        Logger.debugRemote(logTag, strings[5] + state.getValue());
    }

    /*
     * Rollout State checks
     */
    public static int getState() {
        return state.getValue();
    }

    public static boolean isActive() {
        if (state == RolloutLevel.ENABLED || state == RolloutLevel.FULLY_ENABLED) {
            return true;
        } else
            return false;
    }

    public static boolean isRestricted() {
        if (state == RolloutLevel.RESTRICTED) {
            return true;
        } else
            return false;
    }

    public static boolean isFullyEnabled() {
        if (state == RolloutLevel.FULLY_ENABLED) {
            return true;
        } else
            return false;
    }

    /*
     * Rollout check helper function
     */
    private static boolean isInBucket(UUID uuid, RolloutLevel flag) {
        // A cached level equal to the requested one counts as inside the bucket, whatever the
        // UUID.
        if (cachedState == flag) {
            return true;
        } else {
            long localUUID = uuid.getLeastSignificantBits();
            // Keeps the low 28 bits, 0 to 268435455, and divides by that maximum. For example,
            // 0x08000000 (134217728) gives about 0.5, which falls inside any bucket whose fraction
            // is above 0.5.
            localUUID = (localUUID & 0x000000000fffffffL);

            //convert bucket to range [0,1]
            double percentage = (double) localUUID / 268435455.0;

            // The comparison is strict, so a fraction of 0 admits no UUID and a fraction of 1
            // admits all but the maximum.
            if (percentage < flag.getFraction()) {
                return true;
            } else
                return false;
        }
    }

    private static void loadState(Context context) {
        final boolean isLoggingSymbolTrace = Apptimize.isLoggingSymbolTrace;
        // An override from FeatureFlags replaces the stored value and skips the file read.
        if (FeatureFlags.rolloutLevelOverride != RolloutLevel.UNSET) {
            cachedState = FeatureFlags.rolloutLevelOverride;
            Logger.debugRemote(logTag, strings[3] + cachedState.getValue());
            return;
        } else {
            cachedState = RolloutLevel.UNSET;
            long levelFromDisk = cachedState.getValue();

            File file = new File(strings[4], strings[1]);
            String fromDiskStr = ApptimizeUtils.readFirstToken(file);
            // A missing or unparsable token leaves levelFromDisk at UNSET's value.
            if (fromDiskStr != null) {
                try {
                    levelFromDisk = Long.parseLong(fromDiskStr);
                } catch (Exception e) {
                    Logger.debugRemoteWithThrowable(logTag, strings[0] +
                            fromDiskStr, e);
                }
            }

            RolloutLevel[] values = RolloutLevel.values();
            int length = values.length;

            int i = 0;
            // Looks for the level whose value equals the number read. Without the flag it stops at
            // the first match; with it, only the first entry of values() is compared.
            while (i < length) {
                RolloutLevel level = values[i];
                if (level.getValue() == levelFromDisk) {
                    cachedState = level;
                    if (!isLoggingSymbolTrace) {
                        break;
                    }
                }
                i++;
                if (isLoggingSymbolTrace) {
                    break;
                }
            }
            if (fromDiskStr != null) {
                Logger.debugRemote(logTag, strings[2] + cachedState.getValue());
            }
        }
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(String s) {
        // Each char is XORed with a key chosen by its index modulo 5, so applying the function
        // twice returns the input. intern hands back the pooled instance.
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            char key;
            switch (n % 5) {
                case 0: {
                    key = 'b';
                    break;
                }
                case 1: {
                    key = '\b';
                    break;
                }
                case 2: {
                    key = '\n';
                    break;
                }
                case 3: {
                    key = 'w';
                    break;
                }
                default: {
                    key = '*';
                    break;
                }
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Log prefixes and the file location used by loadState and initialize, read by index.
        strings = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }
}
