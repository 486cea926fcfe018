// Stand-in for the maps library's BitmapDescriptor (obfuscated name a_2).
package com.a.a.a.e.b;

import android.graphics.Bitmap;

public final class a_2 {
	final Bitmap bitmap;

	a_2(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
