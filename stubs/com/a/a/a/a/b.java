// Stand-in for the play services client's connection interfaces holder (obfuscated name b).
package com.a.a.a.a;

import android.os.Bundle;

public final class b {
	/** Connection callbacks. */
	public interface a {
		void a(Bundle connectionHint);

		/** Disconnected. */
		void a();
	}

	/** Connection-failed listener. */
	public interface b_2 {
		void a(a_2 result);
	}
}
