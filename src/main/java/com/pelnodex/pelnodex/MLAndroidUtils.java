/*
 * Static helpers that wrap Android platform calls: device and build facts, memory and storage
 * sizes, screen size in density-independent points, social and store links, sharing with an
 * optional file attachment, notification channels, permission checks and Play in-app updates. Most
 * methods take the caller's Activity and run on their own, one call at a time, without depending
 * on each other. The only shared state is the three public permission-status fields and the
 * request-code constants, which UserHasBlockedPermission maps to manifest permissions.
 * DoImmediateUpdate stores its AppUpdateManager on the MLUnityPlayerActivity it is given, and that
 * activity's onActivityResult recognises the update result by the same request code, 99919.
 */
package com.pelnodex.pelnodex;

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
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.text.NumberFormat;

public class MLAndroidUtils {
    /**
     * Public mutable status values that start at 0 and that callers may set and read directly.
     */
    public static int cameraPermissionsStatus = 0;
    public static int microphonePermissionsStatus = 0;
    public static int cameraRollPermissionsStatus = 0;

    /**
     * Type codes accepted by UserHasBlockedPermission, where 0, 1 and 2 select the camera,
     * audio-recording and external-storage-read permissions.
     */
    static final int PERMISSIONS_REQUEST_CAMERA = 0;
    static final int PERMISSIONS_REQUEST_MICROPHONE = 1;
    static final int PERMISSIONS_REQUEST_CAMERAROLL = 2;

    /**
     * Reads no state and always returns 1.0f.
     */
    public static float GetValue() //call this from Unity
    {
        return 1;
    }

    /**
     * hapticType goes unchanged to performHapticFeedback on the root content view, so it must be a
     * HapticFeedbackConstants value; whether feedback was actually performed is discarded.
     */
    public static void PerformAndroidHaptic(Activity activity, int hapticType)
    {
        activity.findViewById(android.R.id.content).performHapticFeedback(hapticType);
    }

    public static void OpenTwitter(Activity activity)
    {
        try
        {
            PackageManager packageManager = activity.getPackageManager();
            packageManager.getLaunchIntentForPackage("com.twitter.android");
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?user_id=YOUR_TWITTER_USER_ID")));
        }
        catch (Exception e)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.twitter.com/ExamplePhotoApp")));
        }
    }

    public static void OpenFacebook(Activity activity)
    {
        try
        {
            PackageManager pm = activity.getPackageManager();
            pm.getLaunchIntentForPackage("com.facebook.katana");
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")));
        }
        catch (Exception e)
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExamplePhotoApp")));
        }
    }

    /**
     * Returns true when the package manager returns info for packageName; NameNotFoundException,
     * thrown for a package that is absent or not visible to this app, gives false.
     */
    public static boolean CheckForApplication(Activity activity, String packageName)
    {
        try
        {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    public static void OpenPlayStorePage(Activity activity)
    {
        String packageName = activity.getPackageName();

        // creating a ref to the market page for this app, so this will link to Google Play's version
        Uri marketUri = Uri.parse("market://details?id=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        // setting some flags
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            activity.startActivity(intent);

        }
        catch (ActivityNotFoundException e)
        {
            //If we couldn't find the play store then we will open the web page
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static String GetAndroidModel()
    {
        return Build.MODEL;
    }
    public static String GetAndroidManufacturer()
    {
        return Build.MANUFACTURER;
    }
    public static String GetAndroidHardware()
    {
        return Build.HARDWARE;
    }
    public static String GetAndroidBrand() { return Build.BRAND; }

    /**
     * Build.VERSION.SDK holds the same level as SDK_INT, as text, for example "30".
     */
    public static String GetAndroidAPILevel()
    {
        return Build.VERSION.SDK;
    }

    public static String GetAndroidCPUABI()
    {
        String cpuAbi = "Unkown";
        // Below API 22 it reads the single legacy CPU_ABI; from 22 on it reads the first
        // SUPPORTED_ABIS entry, which is the most preferred ABI, for example "arm64-v8a".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            cpuAbi = Build.CPU_ABI;
        }
        else
        {
            // The initial fallback string is returned only when this first entry is null.
            if(Build.SUPPORTED_ABIS[0] != null)
            {
                Log.i("PelnoDex", "CPU_ABI: " + Build.SUPPORTED_ABIS[0]);
                cpuAbi = Build.SUPPORTED_ABIS[0];
            }

        }

        return cpuAbi;
    }

    static public void AndroidShare(Activity activity, String[] args)
    {

        //Strings need to decode as follows
        // 0 = subject
        // 1 = body
        // 2 = attachmentFilePath if exists, otherwise null/empty
        // 3 = MIME type for attachment, if exists, otherwise null/empty
        // 4 = Email of recipient

        try
        {
            // Create the share Intent
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            // All five indexes are read, so args needs at least five entries; a shorter array
            // throws ArrayIndexOutOfBoundsException, which the outer catch logs without sharing
            // anything.
            String subject = args[0];
            String body = args[1];
            String attachmentFilePath = args[2];
            String mimeType = args[3];
            String recipientEmail = args[4];

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            // isEmpty is called on the recipient and MIME type without a null check, so a null
            // there throws NullPointerException and ends up in the outer catch. The attachment
            // path is the only argument checked for null.
            if(!recipientEmail.isEmpty())
            {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipientEmail});
            }

            if (!mimeType.isEmpty()) {
                emailIntent.setType(mimeType);
                // setFlags replaces all existing flags with the read grant, so the app the user
                // picks can open the content URI placed in EXTRA_STREAM. The grant is set only
                // when a MIME type was given.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            }

            if (attachmentFilePath != null && !attachmentFilePath.isEmpty()) {
                File myFile = new File(attachmentFilePath);
                if (myFile.exists()) {
                    // getUriForFile throws IllegalArgumentException when the file lies outside the
                    // paths configured for this FileProvider authority; the outer catch then logs
                    // it and nothing is shared.
                    Uri fileURI = FileProvider.getUriForFile(activity, "com.pelnodex.pelnodex.fileprovider", myFile);

                    if(fileURI == null)
                    {
                        Log.i("Mug Life", "URI is null");
                    }

                    if(fileURI != null) {
                        Log.i("Mug Life", "Granting File access for URI for package: " + activity.getPackageName());

                        Log.i("Mug Life", "Got URI: " + fileURI);
                        Log.i("Mug Life", "Attempting to add Log File as attachment");
                        emailIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                    }
                    else
                    {
                        Log.i("Mug Life", "URI was null");
                    }

                } else {
                    Log.i("Mug Life", "Email Attachment didn't exist when it was supposed to");
                }
            }

            // And start the activity
            // The chooser makes the user pick a target on every share instead of using a saved
            // default.
            activity.startActivity(Intent.createChooser(emailIntent, "Send With:"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.i("Mug Life", "Failed to share via email: " + e);
        }
    }

    static public String getCarrierCountryCodeAndroid(Activity activity) {
        // Returns the ISO country code of the registered network in lower case, for example "us",
        // or an empty string when the device is not registered on a network.
        TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getNetworkCountryIso();
    }

    public static int getUsedMemAndroid(Activity activity){
        int pid = android.os.Process.myPid();
        // Queries only this process's pid, so at most one MemoryInfo comes back. Its total PSS is
        // in kilobytes, so 250000 means about 250 MB.
        Debug.MemoryInfo[] memoryInfos = ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE))
                .getProcessMemoryInfo(new int[]{pid});
        if(memoryInfos != null && memoryInfos.length != 0)
        {
            return memoryInfos[0].getTotalPss();
        }
        else
        {
            Log.i("PelnoDex", "Couldn't find process id for android memory useage, returning 0");
            return 0;
        }

    }

    public static float GetDeviceScreenPointWidth(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        // Converts pixels to density-independent points, for example 1080 px at density 2.75 gives
        // about 392.7.
        float dpWidth  = outMetrics.widthPixels / density;

        return dpWidth;
    }

    public static float GetDeviceScreenPointHeight(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        // Converts pixels to points in the same way, for example 2340 px at density 2.75 gives
        // about 850.9.
        float dpHeight  = outMetrics.heightPixels / density;

        return dpHeight;
    }

    public static String GetFormattedCurrencyAndroid(Activity activity, float value)
    {
        // Uses the default locale's currency and format, so 4.99f under a US locale gives "$4.99".
        // The float is widened to double first, so its binary rounding can show in the output.
        String formattedCurrency = NumberFormat.getCurrencyInstance().format(value);
        return formattedCurrency;
    }

    /**
     * args holds the channel id, name, description, importance as a decimal IMPORTANCE_* value,
     * and sound type. Once a channel id exists, creating it again updates only its name and
     * description, so a later importance or sound change needs a new id.
     */
    public static void CreateNotificationChannelAndroid(Activity activity, String[] args)
    {
        //Don't run on older API levels
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        // Create the NotificationChannel, but only on API 26+

        String channelId = args[0];
        String name = args[1];
        String description = args[2];
        String importanceVal = args[3];
        String soundTypeVal = args[4];
        // Non-numeric text throws NumberFormatException here, and nothing in this method catches
        // it, so the caller receives it.
        int importance = Integer.parseInt(importanceVal);
        int soundType = Integer.parseInt(soundTypeVal);
        Log.i("PelnoDex", "Creating Notification Channel: " + channelId + ", " + name + "import: " + importanceVal);
        Log.i("PelnoDex", "ImportanceVal = " + importance);

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);

        // The sound types are 0 for the system default, -1 for silent, and 1 for the bundled raw
        // resource; any other value also leaves the default sound in place.
        if(soundType != 0) // Default sound, don't override it
        {
            if(soundType == -1) // Silent
            {
                channel.setSound(null, null);
            }
            else if (soundType == 1) //The R.raw.echo sound
            {
                AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build() ;
                // An android.resource URI made of this package name and the resource id points the
                // channel at the sound packed inside the APK.
                Uri soundUri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.echo);

                channel.setSound(soundUri, attributes);
            }

        }



// Add the channel
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public static boolean CheckNotificationsEnabled(Activity activity)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        // Reflects the app-wide notification switch, not the state of any single channel.
        return notificationManager.areNotificationsEnabled();
    }
    public static int GetAndroidVersionNumber(Activity activity)
    {
        int versionNumber;
        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The cast keeps only the low 32 bits of the long version code, so any major-version
            // part is dropped. Any lookup failure returns 0.
            versionNumber = (int) PackageInfoCompat.getLongVersionCode(pInfo);
        }

        catch (Exception e)
        {
            versionNumber = 0;
            e.printStackTrace();
        }
        return versionNumber;
    }

    public static long getTotalInternalMemorySize(Activity activity)
    {
        try
        {
            // Measures the volume that holds the app's external files directory. When that storage
            // is unavailable, getExternalFilesDir returns null and the resulting exception gives
            // -1.
            File path = activity.getExternalFilesDir(null);
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();

            // Integer division truncates at each step, e.g. 64,000,000,000 / 1000000 = 64000, then
            // / 1000 = 64.
            return totalBlocks * blockSize / 1000000L / 1000L;
        }
        catch (Exception e)
        {
            Log.i("PelnoDex", "Couldn't get storage size for device.");
            return -1;
        }
    }

    public static boolean UserHasBlockedPermission(Activity activity, int aPermissionsType)
    {
        String permissionToCheck = "none";
        // Any other type code leaves the "none" string, which is then passed to the rationale
        // check as it stands.
        switch (aPermissionsType)
        {
            case (PERMISSIONS_REQUEST_CAMERA):
                permissionToCheck = android.Manifest.permission.CAMERA;
                break;
            case (PERMISSIONS_REQUEST_MICROPHONE):
                permissionToCheck = android.Manifest.permission.RECORD_AUDIO;
                break;
            case (PERMISSIONS_REQUEST_CAMERAROLL):
                permissionToCheck = android.Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
        }

        // The result is true whenever the rationale call returns false. That covers a permanent
        // denial, but also a permission that was never requested or is already granted, so callers
        // must check the grant state separately.
        return !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionToCheck);
    }

    public static long GetBytesAvailable(Activity activity, String aDirPath)
    {
        // StatFs throws IllegalArgumentException for a path it cannot stat, and that exception
        // reaches the caller.
        StatFs statFs = new StatFs(aDirPath);
        long blockSize;
        long availableBlocks;
        // The long getters exist from API 18; on older versions the int getters are assigned to
        // long before multiplying, so the product cannot overflow int. For example, 4096-byte
        // blocks times 1,000,000 free blocks gives 4,096,000,000 bytes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }

        return blockSize * availableBlocks;
    }

    static public void DoImmediateUpdate( final MLUnityPlayerActivity activity )
    {
        // The manager is created once and kept on the activity, whose onActivityResult reads only
        // a non-null manager.
        if(activity.appUpdateManager == null)
        {
            activity.appUpdateManager = AppUpdateManagerFactory.create(activity);
        }
        Log.i("Mug Life", "Attempting to update app");
        // Requests the update info and starts an immediate update once it arrives, if one is available
        activity.appUpdateManager.getAppUpdateInfo().addOnSuccessListener((AppUpdateInfo appUpdateInfo) ->
        {
            Log.i("Mug Life", "App update availability is: " + appUpdateInfo.updateAvailability());
            // The listener runs asynchronously after the update info arrives; every state other
            // than UPDATE_AVAILABLE, including an update already in progress, ends here.
            if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE)
            {
                return;
            }
            Log.i("Mug Life", "App update is available");
            try
            {
                Log.i("Mug Life", "App Update Try");
                // The request code 99919 must match the one MLUnityPlayerActivity.onActivityResult
                // tests. A SendIntentException from starting the flow is caught and logged.
                activity.appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                        AppUpdateType.IMMEDIATE, activity, 99919);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.i("Mug Life", "Failed to update app: " + e);
            }
        });
    }
}
