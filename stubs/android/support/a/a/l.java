// Stand-in for the support library's FragmentManager (obfuscated name l).
package android.support.a.a;

import android.app.Fragment;
import android.app.FragmentManager;

public class l {
	private final FragmentManager manager;

	l(FragmentManager manager) {
		this.manager = manager;
	}

	public Fragment a(int id) {
		return manager.findFragmentById(id);
	}
}
