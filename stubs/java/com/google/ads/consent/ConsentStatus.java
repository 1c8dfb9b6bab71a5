/*
 * Stand-in for the ads consent library's status (an ad service, not rebuilt).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
