package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for the PiracyChecker library, which no registry here serves: why a check refused.
 */
public enum PiracyCheckerError {
    NOT_SIGNED_WITH_PROVIDED_KEY,
    INVALID_INSTALLER_ID,
    USING_DEBUG_APP,
    USING_APP_IN_EMULATOR,
    UNAUTHORIZED,
    MARKET_URI_PREFIX,
    MARKET_ID_NULL,
    UNKNOWN
}
