package com.github.javiersantos.piracychecker.enums;

/**
 * Stand-in for the PiracyChecker library, which no registry here serves: the pirate app a check
 * found. The checks here look for none, so they hand on null.
 */
public class PirateApp {
}
