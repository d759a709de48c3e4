/*
 * The chained enable calls and callback() configure a checker, and start() runs the checks and
 * reports before it returns. destroy() only drops the callback, so a later start() reports
 * nothing.
 */
package com.github.javiersantos.piracychecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PiracyChecker library, which no registry here serves. start() runs the enabled
 * checks for real, in this order: the installer of this app against the enabled stores, the
 * debuggable flag, the emulator's build fields. The first that fails goes to doNotAllow, else
 * allow() is called.
 */
public class PiracyChecker {
    private final Context context;
    private final List<InstallerID> installerIDs = new ArrayList<>();
    private boolean debugCheck;
    private boolean emulatorCheck;
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker enableInstallerId(InstallerID... installerIDs) {
        this.installerIDs.addAll(List.of(installerIDs));
        return this;
    }

    public PiracyChecker enableDebugCheck() {
        debugCheck = true;
        return this;
    }

    /**
     * deep adds no check here: only the build fields are read.
     */
    public PiracyChecker enableEmulatorCheck(boolean deep) {
        emulatorCheck = true;
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        PiracyCheckerError error = firstFailure();
        if (callback == null)
            return;
        if (error == null)
            callback.allow();
        else
            callback.doNotAllow(error, null);
    }

    public void destroy() {
        callback = null;
    }

    private PiracyCheckerError firstFailure() {
        if (!installerIDs.isEmpty() && !installedFromStore())
            return PiracyCheckerError.INVALID_INSTALLER_ID;
        if (debugCheck && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return PiracyCheckerError.USING_DEBUG_APP;
        if (emulatorCheck && isEmulator())
            return PiracyCheckerError.USING_APP_IN_EMULATOR;
        return null;
    }

    private boolean installedFromStore() {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        for (InstallerID id : installerIDs)
            if (id.toIDs().contains(installer))
                return true;
        return false;
    }

    private static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
