/*
 * Stand-in for the activity of the AIR runtime (air.airapp.AppEntry), a host program that a game
 * built on AIR runs in. The library's YGAIRAppActivity extends it; here it is a plain Activity.
 */
package air.airapp;

import android.app.Activity;

/**
 * The activity that AIR game screens extend.
 */
public class AppEntry extends Activity {
}
