/*
 * Tests the static MLAndroidUtils helpers against a Robolectric-built MLUnityPlayerActivity.
 * Shadows stage device properties, storage stats, locale, installed packages, permission rationale
 * and which intents resolve. Each test calls a helper and then reads back its effect, mostly
 * through the next started intent or a shadowed system service. Several helpers take a String
 * array in which each position carries a separate argument, and the tests fix that order.
 */
package com.pelnodex.mugliff;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MLAndroidUtilsTest {

    private Activity activity;

    @Before
    public void launch() {
        // setup drives the activity through create, start and resume, so its content view exists
        // for the haptic test.
        activity = Robolectric.buildActivity(MLUnityPlayerActivity.class).setup().get();
    }

    private String nextStarted() {
        // Takes the oldest intent the activity started and returns its data; it throws if nothing
        // was started, so every caller expects a start.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    /** Only a browser takes the web page: any other intent finds no activity. */
    private void onlyBrowserFor(String url) {
        // With checking on, starting an intent that resolves to no activity throws
        // ActivityNotFoundException instead of being recorded, so app-link intents now fail.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only a view intent for exactly this URL resolves, so each page needs its own call.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
    }

    @Test
    public void socialPagesOpenTheAppLinkElseTheWebPage() {
        // Before checking is on, Robolectric records any intent, so the app link comes out first.
        MLAndroidUtils.OpenTwitter(activity);
        assertEquals("twitter://user?user_id=000000000000000000", nextStarted());
        MLAndroidUtils.OpenFacebook(activity);
        assertEquals("fb://page/000000000000000", nextStarted());

        onlyBrowserFor("https://www.twitter.com/ExampleApp");
        onlyBrowserFor("https://www.facebook.com/ExampleApp");
        // The app links can no longer resolve, so the web page is the expected result.
        MLAndroidUtils.OpenTwitter(activity);
        assertEquals("https://www.twitter.com/ExampleApp", nextStarted());
        MLAndroidUtils.OpenFacebook(activity);
        assertEquals("https://www.facebook.com/ExampleApp", nextStarted());
    }

    @Test
    public void storePageOpensTheMarketElseTheWebPage() {
        MLAndroidUtils.OpenPlayStorePage(activity);
        // The market scheme is tried first, and the web store page is used once nothing handles
        // it.
        assertEquals("market://details?id=com.pelnodex.pelnodex", nextStarted());

        String web = "http://play.google.com/store/apps/details?id=com.pelnodex.pelnodex";
        onlyBrowserFor(web);
        MLAndroidUtils.OpenPlayStorePage(activity);
        assertEquals(web, nextStarted());
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        ShadowBuild.setHardware("shiba");
        // The CPU ABI is expected to be the first of the supported ABIs.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        // The carrier country comes from the network country code on the shadowed telephony
        // service.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");

        assertEquals("Pixel 8", MLAndroidUtils.GetAndroidModel());
        assertEquals("Google", MLAndroidUtils.GetAndroidManufacturer());
        assertEquals("google", MLAndroidUtils.GetAndroidBrand());
        assertEquals("shiba", MLAndroidUtils.GetAndroidHardware());
        assertEquals("arm64-v8a", MLAndroidUtils.GetAndroidCPUABI());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), MLAndroidUtils.GetAndroidAPILevel());
        assertEquals(1, MLAndroidUtils.GetAndroidVersionNumber(activity));
        assertEquals("de", MLAndroidUtils.getCarrierCountryCodeAndroid(activity));
        assertEquals(1f, MLAndroidUtils.GetValue(), 0f);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void screenSizeInPoints() {
        // At xxhdpi one dp is three pixels, so a 1080 by 2340 pixel screen is expected back as 360
        // by 780 points, the pixels divided by the density.
        assertEquals(360f, MLAndroidUtils.GetDeviceScreenPointWidth(activity), 0f);
        assertEquals(780f, MLAndroidUtils.GetDeviceScreenPointHeight(activity), 0f);
    }

    @Test
    public void memoryAndStorage() {
        // The arguments are path and then the total, free and available block counts; with the
        // shadow's 4096-byte blocks, 25 available blocks give 102,400 bytes.
        ShadowStatFs.registerStats("/data", 100, 50, 25);
        assertEquals(25L * 4096, MLAndroidUtils.GetBytesAvailable(activity, "/data"));
        // 15,625,000 blocks of 4096 bytes are 64,000,000,000 bytes, and the expected 64 is that
        // count in units of 10^9 bytes, read from the external files directory.
        ShadowStatFs.registerStats(activity.getExternalFilesDir(null), 15_625_000, 0, 0);
        assertEquals(64, MLAndroidUtils.getTotalInternalMemorySize(activity));
        assertEquals(0, MLAndroidUtils.getUsedMemAndroid(activity));
    }

    @Test
    public void appSettingsForThisPackage() {
        MLAndroidUtils.OpenSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page targets this app through a package: URI built from its package name.
        assertEquals("package:com.pelnodex.pelnodex", settings.getDataString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void priceFollowsTheConfigurationsLocale() {
        // The JVM default is US, yet the expected string is German, with a no-break space before
        // the euro sign, so the format follows the activity's configuration locale.
        Locale.setDefault(Locale.US);
        assertEquals("1,99\u00a0\u20ac", MLAndroidUtils.GetFormattedCurrencyAndroid(activity, 1.99f));
    }

    @Test
    public void shareAttachesAFileUnderThisClassesAuthority() throws Exception {
        File log = new File(activity.getFilesDir(), "log.txt");
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("log");
        }
        // Argument order: subject, body, attachment path, MIME type, recipient.
        MLAndroidUtils.AndroidShare(activity, new String[]{"Subject", "Body", log.getPath(), "text/plain", "to@example.com"});

        // The started intent is a chooser, and the share intent itself travels in its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", share.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"to@example.com"}, share.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("text/plain", share.getType());
        Uri attachment = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file under getFilesDir is exposed as a content URI. Its authority is this class's
        // package plus .fileprovider, and its files segment names that directory.
        assertEquals("content://com.pelnodex.mugliff.fileprovider/files/log.txt", attachment.toString());

        MLAndroidUtils.AndroidShare(activity, new String[]{"Subject", "Body"});
        // With only a subject and a body, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationChannelsAndWhetherNotificationsAreEnabled() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Array order: id, name, description, importance, sound choice. The sound choice -1 gives
        // no sound, 1 gives a sound URI that must open, and 0 gives the system default
        // notification sound.
        MLAndroidUtils.CreateNotificationChannelAndroid(activity, new String[]{"quiet", "Quiet", "No sound", "2", "-1"});
        MLAndroidUtils.CreateNotificationChannelAndroid(activity, new String[]{"ding", "Ding", "Ding sound", "4", "1"});
        MLAndroidUtils.CreateNotificationChannelAndroid(activity, new String[]{"default", "Default", "Default sound", "3", "0"});

        assertEquals(2, manager.getNotificationChannel("quiet").getImportance());
        assertNull(manager.getNotificationChannel("quiet").getSound());
        Uri ding = manager.getNotificationChannel("ding").getSound();
        // The ding channel's sound has to open as a stream through the content resolver.
        try (InputStream sound = activity.getContentResolver().openInputStream(ding)) {
            assertNotNull(sound);
        }
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, manager.getNotificationChannel("default").getSound());

        // The result follows the notification manager's own enabled setting.
        assertTrue(MLAndroidUtils.CheckNotificationsEnabled(activity));
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(MLAndroidUtils.CheckNotificationsEnabled(activity));
    }

    @Test
    public void permissionIsBlockedWhenNoRationaleWouldShow() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request codes 0, 1 and 2 map in order to the camera, record audio and read external
        // storage permissions.
        for (int code = 0; code < permissions.length; ++code) {
            // A permission counts as blocked while no rationale would show; once the shadow says
            // one would, the same code reports not blocked.
            assertTrue(MLAndroidUtils.UserHasBlockedPermission(activity, code));
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[code], true);
            assertFalse(MLAndroidUtils.UserHasBlockedPermission(activity, code));
        }
    }

    @Test
    public void applicationInstalled() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        // Only the package installed through the shadow package manager is found.
        assertTrue(MLAndroidUtils.CheckForApplication(activity, "com.example.installed"));
        assertFalse(MLAndroidUtils.CheckForApplication(activity, "com.example.missing"));
    }

    @Test
    public void hapticFeedbackOnTheContentView() {
        MLAndroidUtils.PerformAndroidHaptic(activity, HapticFeedbackConstants.LONG_PRESS);
        // The feedback is performed on the android.R.id.content view, so that view's shadow
        // records it.
        assertEquals(HapticFeedbackConstants.LONG_PRESS,
                shadowOf((View) activity.findViewById(android.R.id.content)).lastHapticFeedbackPerformed());
    }
}
