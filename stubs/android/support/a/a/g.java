// Stand-in for the support library's FragmentActivity (obfuscated name g).
package android.support.a.a;

import android.app.Activity;

public class g extends Activity {
	public l f() {
		return new l(getFragmentManager());
	}
}
