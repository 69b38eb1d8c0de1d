package com.brivelia.LocalPlayer.component.activity;

import android.app.Activity;

/**
 * The main screen that StartupActivity opens.
 */
public class MainScreenActivity extends Activity {
}
