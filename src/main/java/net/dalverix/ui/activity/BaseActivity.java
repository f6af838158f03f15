package net.dalverix.ui.activity;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's screens: an ActionBarSherlock fragment activity, so they get the support
 * fragment manager, the Sherlock action bar and its menu callbacks. Activity results go through
 * the inherited dispatch to the fragments.
 */
public class BaseActivity extends SherlockFragmentActivity {
}
