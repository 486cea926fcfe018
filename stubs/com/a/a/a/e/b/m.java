// Stand-in for the maps library's Marker (obfuscated name m).
package com.a.a.a.e.b;

import android.graphics.Bitmap;
import android.view.View;

import java.util.List;

public final class m {
	private final String id;
	private final i position;
	public final Bitmap bitmap;
	private final List<m> owner;
	private final View view;

	/** Made by the map, which keeps its markers in owner and draws them in view. */
	public m(String id, n options, List<m> owner, View view) {
		this.id = id;
		this.position = options.position;
		this.bitmap = options.icon.bitmap;
		this.owner = owner;
		this.view = view;
	}

	/** Removes the marker from the map. */
	public void a() {
		owner.remove(this);
		view.invalidate();
	}

	public String b() {
		return id;
	}

	public i c() {
		return position;
	}
}
