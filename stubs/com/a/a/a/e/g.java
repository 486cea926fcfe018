// Stand-in for the maps library's SupportMapFragment (obfuscated name g).
package com.a.a.a.e;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extends the platform Fragment, whereas SupportMapFragment extends the support library's
 * Fragment.
 */
public class g extends Fragment {
	private c map;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		map = new c(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		c(savedInstanceState);
	}

	/** Called once the activity is created. */
	public void c(Bundle savedInstanceState) {
	}

	public c J() {
		return map;
	}

	public Activity c() {
		return getActivity();
	}

	public Resources d() {
		return getResources();
	}

	public String a(int resId) {
		return getString(resId);
	}
}
