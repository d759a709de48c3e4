package com.google.firebase;

import android.app.Activity;

/**
 * Stand-in for the game engine's player activity from Firebase's Unity SDK, which no registry
 * here serves: a plain Activity with nothing added, so that the app's activities can run.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
