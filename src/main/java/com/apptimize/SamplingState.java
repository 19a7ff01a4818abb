/*
 * Two-valued sampling outcome: SAMPLED or NOT_SAMPLED.
 */
package com.apptimize;

enum SamplingState {
    SAMPLED, NOT_SAMPLED
}
