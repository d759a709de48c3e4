package com.github.javiersantos.piracychecker.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the PiracyChecker library, which no registry here serves: a store and the installer
 * packages that it installs apps with.
 */
public enum InstallerID {
    GOOGLE_PLAY("com.android.vending", "com.google.android.feedback");

    private final List<String> packages;

    InstallerID(String... packages) {
        this.packages = Arrays.asList(packages);
    }

    public List<String> toIDs() {
        return packages;
    }
}
