/*
 * Static helpers that each take the caller's Activity (or nothing) and wrap one Android platform
 * call: opening external apps or web pages, reading device and build info, measuring screen,
 * memory and storage, formatting prices, creating notification channels and checking permissions
 * and installed packages. The methods share no state and need no particular call order. Several
 * accept positional String arrays and parse them by index, so callers must keep each array's
 * layout. Failures are mostly caught and logged, and the method then returns a fallback such as 0,
 * -1 or a web URL.
 */
package com.pelnodex.mugliff;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

public class MLAndroidUtils {

    /**
     * Request codes that UserHasBlockedPermission maps to manifest permission names; any other
     * value maps to the string "none".
     */
    static final int PERMISSIONS_REQUEST_CAMERA = 0;
    static final int PERMISSIONS_REQUEST_MICROPHONE = 1;
    static final int PERMISSIONS_REQUEST_CAMERAROLL = 2;
    public static int cameraPermissionsStatus;
    public static int microphonePermissionsStatus;
    public static int cameraRollPermissionsStatus;

    /**
     * Tries the app-scheme URI first; if starting it throws, for example when no installed app
     * handles that scheme, the same profile is opened as a web page instead.
     */
    public static void OpenTwitter(Activity activity) {
        try {
            activity.getPackageManager().getLaunchIntentForPackage("com.twitter.android");
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=000000000000000000")));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.twitter.com/ExampleApp")));
        }
    }

    public static void OpenFacebook(Activity activity) {
        try {
            activity.getPackageManager().getLaunchIntentForPackage("com.facebook.katana");
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/000000000000000")));
        } catch (Exception e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExampleApp")));
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can change permissions
     * that can no longer be requested in-app.
     */
    public static void OpenSettings(Activity activity) {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(i);
    }

    public static String GetAndroidAPILevel() {
        return Build.VERSION.SDK;
    }

    /**
     * Before API 22 the single legacy CPU_ABI field is returned; from then on the first
     * SUPPORTED_ABIS entry is returned, which the platform lists in order of preference.
     */
    public static String GetAndroidCPUABI() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            return Build.CPU_ABI;
        else {
            if (Build.SUPPORTED_ABIS[0] != null) {
                Log.i("PelnoDex", "CPU_ABI: " + Build.SUPPORTED_ABIS[0]);
                return Build.SUPPORTED_ABIS[0];
            } else {
                return "Unkown";
            }
        }
    }

    public static float GetValue() {
        return 1;
    }

    public static boolean CheckNotificationsEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    /**
     * Opens the store listing for this package; the flags keep the store out of this app's back
     * stack and run it as a separate document task.
     */
    public static void OpenPlayStorePage(Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    public static String GetAndroidModel() {
        return Build.MODEL;
    }

    public static String GetAndroidManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String GetAndroidBrand() {
        return Build.BRAND;
    }

    public static String GetAndroidHardware() {
        return Build.HARDWARE;
    }

    /**
     * The type argument is passed straight to View.performHapticFeedback, so it must be one of the
     * platform's haptic feedback constants; the content root view is used because it exists on any
     * laid-out activity.
     */
    public static void PerformAndroidHaptic(Activity activity, int type) {
        View v = activity.findViewById(android.R.id.content);
        v.performHapticFeedback(type);
    }

    public static String getCarrierCountryCodeAndroid(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getNetworkCountryIso();
    }

    /**
     * getLongVersionCode combines the major version and versionCode into one long; the int cast
     * keeps only the low 32 bits. Any exception yields 0.
     */
    public static int GetAndroidVersionNumber(Activity _activity) {
        int versionNumber;
        try {
            PackageInfo pInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0);
            versionNumber = (int) PackageInfoCompat.getLongVersionCode(pInfo);
        } catch (Exception e) {
            versionNumber = 0;
            e.printStackTrace();
        }
        return versionNumber;
    }

    /**
     * args must hold, in order: subject, body, attachment path, MIME type, recipient. An array
     * shorter than five entries, or a null subject-independent field such as recipient or
     * mimeType, throws inside the try and is only logged, so no chooser appears.
     */
    public static void AndroidShare(Activity _activity, String[] args) {
        try {
            String emailSubject = args[0];
            String emailBody = args[1];
            String attachmentPath = args[2];
            String mimeType = args[3];
            String recipient = args[4];

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            if (!recipient.isEmpty())
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});

            if (!mimeType.isEmpty()) {
                sendIntent.setType(mimeType);
                // setFlags replaces every flag on the intent, so this must come before any other
                // flag that should survive; read permission lets the receiving app open the
                // content URI.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            if (attachmentPath != null && !attachmentPath.isEmpty()) {

                File file = new File(attachmentPath);

                if (file.exists()) {
                    // The authority string must match the provider declared in the app manifest,
                    // otherwise getUriForFile throws and the whole share is abandoned through the
                    // catch.
                    Uri contentUri = FileProvider.getUriForFile(_activity, "com.pelnodex.mugliff.fileprovider", file);

                    if (contentUri == null)
                        Log.i("Mug Life", "URI is null");

                    if (contentUri != null) {
                        String packageName = _activity.getPackageName();
                        Log.i("Mug Life", "Granting File access for URI for package: " + packageName);
                        Log.i("Mug Life", "Got URI: " + contentUri);
                        Log.i("Mug Life", "Attempting to add Log File as attachment");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    } else {
                        Log.i("Mug Life", "URI was null");
                    }
                } else {
                    Log.i("Mug Life", "Email Attachment didn't exist when it was supposed to");
                }
            }

            // Wrapping in a chooser always shows the app picker, even when the user has a default
            // handler for the type.
            _activity.startActivity(Intent.createChooser(sendIntent, "Send With:"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("Mug Life", "Failed to share via email: " + e);
        }
    }

    /**
     * Converts pixels to density-independent points by dividing by the density factor; e.g. 1080
     * px at density 2.625 gives about 411.4.
     */
    public static float GetDeviceScreenPointWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = activity.getResources().getDisplayMetrics().density;
        return outMetrics.widthPixels / density;
    }

    public static float GetDeviceScreenPointHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        float height = outMetrics.heightPixels / density;

        return height;
    }

    /**
     * Queries memory info for this process only and returns its total PSS, which the platform
     * reports in kilobytes; 0 is returned when no entry comes back.
     */
    public static int getUsedMemAndroid(Activity context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memory = 0;

        int[] pids = new int[1];
        pids[0] = pid;

        Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
        if (memoryInfo == null || memoryInfo.length == 0) {
            Log.i("PelnoDex", "Couldn't find process id for android memory useage, returning 0");
            return 0;
        } else
            memory = memoryInfo[0].getTotalPss();

       return memory;
    }

    /**
     * Free bytes equal block size times available blocks, e.g. 4096 × 1000 = 4,096,000. The
     * activity argument is not used.
     */
    public static long GetBytesAvailable(Activity activity, String path) {
        final StatFs stats = new StatFs(path);
        long result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        } else {
            // The casts to long happen before multiplying so the product cannot overflow int on
            // large volumes.
            result = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
        }

        return result;
    }

    /**
     * Measures the volume holding the app's external files directory and returns its size in whole
     * decimal gigabytes, truncated by integer division: 63,999,999,999 bytes gives 63. A null
     * directory or any other failure returns -1.
     */
    public static long getTotalInternalMemorySize(Activity activity) {
        try {
                StatFs stat = new StatFs(activity.getExternalFilesDir(null).getAbsolutePath());
                long totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();

                return totalBytes / 1000000L / 1000L;
        } catch (Exception e) {
            Log.i("PelnoDex", "Couldn't get storage size for device.");
            return -1;
        }


    }

    /**
     * The Locale.US default is overwritten on both branches; from API 24 the first locale in the
     * user's preference list is used. Example: 4.99 formats as "$4.99" in en-US and "4,99 €" in
     * de-DE.
     */
    public static String GetFormattedCurrencyAndroid(Activity activity, float price) {
        Locale locale = Locale.US;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = activity.getResources().getConfiguration().getLocales().get(0);
         else
            locale = activity.getResources().getConfiguration().locale;

        NumberFormat format = NumberFormat.getCurrencyInstance(locale);

        return format.format(price);
    }

    /**
     * values must hold, in order: channel id, display name, description, importance and sound
     * type, with the last two as integer strings; non-numeric text makes parseInt throw out of
     * this method. Below API 26 channels do not exist, so nothing happens.
     */
    public static void CreateNotificationChannelAndroid(Activity activity, String[] values) {
        Log.i("PelnoDex", "Notifications build version: " + Integer.toString(Build.VERSION.SDK_INT));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        String id = values[0];
        String name = values[1];
        String description = values[2];
        String importance = values[3];
        String soundType = values[4];

        int importanceVal = Integer.parseInt(importance);
        int soundTypeVal = Integer.parseInt(soundType);

        Log.i("PelnoDex", "Creating Notification Channel: " + id + ", " + name + "import: " + importance);

        Log.i("PelnoDex", "ImportanceVal = " + importanceVal);

        NotificationChannel channel = new NotificationChannel(id, name, importanceVal);
        channel.setDescription(description);

        // Sound type: 0 keeps the default sound, -1 mutes the channel, 1 uses the bundled "ding" sound
        if (soundTypeVal != 0) {
            if (soundTypeVal == -1)
                channel.setSound(null,null);
            else if (soundTypeVal == 1) {
                // setSound is a setter, so the second call below replaces this URI and these
                // attributes; the channel ends up with the extension-less raw resource and
                // notification-usage attributes.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                Uri soundUri = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/ding.mp3");
                channel.setSound(soundUri,audioAttributes);

                Uri soundUri2 = Uri.parse("android.resource://" + activity.getPackageName() + "/raw/ding");
                AudioAttributes audioAttributes2 = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                channel.setSound(soundUri2,audioAttributes2);
            }
        }


        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        // Creating a channel with an id that already exists does not reset its sound or
        // importance, since the platform keeps user-visible settings once a channel is created.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns true whenever the platform would not show a rationale for the permission, and false
     * only when it would, meaning the user denied it once without blocking further requests.
     */
    public static boolean UserHasBlockedPermission(Activity activity, int permission) {
        String permissionString;
        switch (permission) {
            case PERMISSIONS_REQUEST_CAMERA:
                permissionString = Manifest.permission.CAMERA;
                break;

            case PERMISSIONS_REQUEST_MICROPHONE:
                permissionString = Manifest.permission.RECORD_AUDIO;
                break;

            case PERMISSIONS_REQUEST_CAMERAROLL:
                permissionString = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;

            default:
                permissionString = "none";
        }

        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString);

        if (!showRationale)
            return true;
        else
            return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed or not visible
     * to this app, which is read here as not installed.
     */
    public static boolean CheckForApplication(Activity activity, String packageName) {
        boolean installed = false;

        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }
}
