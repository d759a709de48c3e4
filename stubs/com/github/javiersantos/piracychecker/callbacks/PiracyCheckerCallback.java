package com.github.javiersantos.piracychecker.callbacks;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

/**
 * Stand-in for the PiracyChecker library, which no registry here serves: the outcome of a check.
 */
public interface PiracyCheckerCallback {
    void allow();

    void doNotAllow(PiracyCheckerError error, PirateApp app);
}
