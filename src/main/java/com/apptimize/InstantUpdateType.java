/*
 * Two constants, WINNER and INSTANT_UPDATE.
 */
package com.apptimize;

public enum InstantUpdateType { WINNER, INSTANT_UPDATE }
