// Stand-in for androidx.fragment.app.FragmentActivity (the fragment library is not served here): a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike androidx FragmentActivity, this stub adds nothing to Activity, so it has no
 * getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
