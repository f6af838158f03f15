package net.dalverix.ui;

import android.support.v4.app.Fragment;

/**
 * Base of the support fragments hosted by the app's screens.
 */
public class BaseFragment extends Fragment {
}
