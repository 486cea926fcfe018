// Stand-in for the maps library's BitmapDescriptorFactory (obfuscated name b).
package com.a.a.a.e.b;

import android.graphics.Bitmap;

public final class b {
	public static a_2 a(Bitmap image) {
		return new a_2(image);
	}
}
