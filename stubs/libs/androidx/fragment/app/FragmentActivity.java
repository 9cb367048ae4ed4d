// Stand-in for androidx.fragment's FragmentActivity (served only from Google's Maven repository).
// zxing-android-embedded's IntentIntegrator names it; the JVM's verifier must load it to link
// IntentIntegrator (as in OrderListingActivity.onActivityResult), though the app never uses it.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
