// Stand-in for the maps library's GoogleMap (obfuscated name c) and its listener interfaces.
package com.a.a.a.e;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.a.a.a.e.b.i;
import com.a.a.a.e.b.j;
import com.a.a.a.e.b.m;
import com.a.a.a.e.b.n;

import java.util.ArrayList;
import java.util.List;

public final class c {
	/** Camera-change listener. */
	public interface a {
		void a(com.a.a.a.e.b.c position);
	}

	/** Map-click listener. */
	public interface b {
		void a(i point);
	}

	/** Marker-click listener. */
	public interface c_2 {
		boolean a(m marker);
	}

	/** My-location-button listener. */
	public interface d {
		boolean a();
	}

	/** World width in dp at zoom 0 (Web Mercator). */
	private static final double TILE_SIZE = 256;
	private static final float MAX_ZOOM = 21;

	final View view;
	private final List<m> markers = new ArrayList<m>();
	private int nextMarkerId;
	private i target = new i(0, 0);
	private float zoom = 2;
	private boolean myLocationEnabled;
	private a cameraListener;
	private b clickListener;
	private c_2 markerListener;
	private d myLocationListener;

	c(Context context) {
		view = new Surface(context);
	}

	/** Moves the camera. */
	public void a(a_2 update) {
		if (update.bounds == null) {
			target = update.target;
			zoom = update.zoom;
		} else {
			fit(update.bounds, update.padding);
		}
		// Unlike GoogleMap, moving the camera here never calls the camera-change listener; only
		// the first layout does.
		view.invalidate();
	}

	public void a(boolean enabled) {
		// Only the flag is kept: no location dot or button is shown, so the my-location-button
		// listener is never called.
		myLocationEnabled = enabled;
	}

	public boolean b() {
		return myLocationEnabled;
	}

	public void a(d listener) {
		myLocationListener = listener;
	}

	public void a(c_2 listener) {
		markerListener = listener;
	}

	public void a(b listener) {
		clickListener = listener;
	}

	public void a(a listener) {
		cameraListener = listener;
	}

	public m a(n options) {
		m marker = new m("m" + nextMarkerId++, options, markers, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	/** Centres on bounds at the largest zoom that fits them in the view less padding. */
	private void fit(j bounds, int padding) {
		int width = view.getWidth();
		int height = view.getHeight();
		// An unlaid-out view falls back to 480 by 800 pixels, whereas GoogleMap throws
		// IllegalStateException when bounds are fitted before layout.
		if (width == 0 || height == 0) {
			width = 480;
			height = 800;
		}
		double west = worldX(bounds.southwest.b);
		double east = worldX(bounds.northeast.b);
		double north = worldY(bounds.northeast.a);
		double south = worldY(bounds.southwest.a);
		target = new i(latitude((north + south) / 2), longitude((west + east) / 2));
		double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west),
				Math.max(1, height - 2 * padding) / (south - north));
		double tile = TILE_SIZE * view.getResources().getDisplayMetrics().density;
		zoom = (float) Math.max(0, Math.min(MAX_ZOOM, Math.log(scale / tile) / Math.log(2)));
	}

	/** Pixels per world unit at the current zoom; the world is TILE_SIZE dp wide at zoom 0. */
	private double scale() {
		return TILE_SIZE * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	private float screenX(i point) {
		return (float) (view.getWidth() / 2.0 + (worldX(point.b) - worldX(target.b)) * scale());
	}

	private float screenY(i point) {
		return (float) (view.getHeight() / 2.0 + (worldY(point.a) - worldY(target.a)) * scale());
	}

	/** Longitude to Web Mercator x, 0..1 from west to east. */
	private static double worldX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to Web Mercator y, 0..1 from north to south. */
	private static double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private static double longitude(double worldX) {
		return worldX * 360 - 180;
	}

	private static double latitude(double worldY) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
	}

	private void tap(float x, float y) {
		for (int k = markers.size() - 1; k >= 0; k--) {
			m marker = markers.get(k);
			Bitmap bitmap = marker.bitmap;
			float left = screenX(marker.c()) - bitmap.getWidth() / 2f;
			float bottom = screenY(marker.c());
			if (x >= left && x <= left + bitmap.getWidth() && y >= bottom - bitmap.getHeight() && y <= bottom) {
				if (markerListener != null) {
					// The listener's return value is ignored; GoogleMap centres on the marker and
					// opens its info window when the listener returns false.
					markerListener.a(marker);
				}
				return;
			}
		}
		if (clickListener != null) {
			double pointX = worldX(target.b) + (x - view.getWidth() / 2.0) / scale();
			double pointY = worldY(target.a) + (y - view.getHeight() / 2.0) / scale();
			clickListener.a(new i(latitude(pointY), longitude(pointX)));
		}
	}

	/** The map's view: a plain background with each marker's bitmap anchored bottom-centre at its place. */
	private final class Surface extends View {
		private boolean laidOut;

		Surface(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (!laidOut) {
				laidOut = true;
				// Once loaded, the map reports its first camera position.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (cameraListener != null) {
							cameraListener.a(new com.a.a.a.e.b.c(target, zoom));
						}
					}
				});
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0xFFE8E4DA);
			for (m marker : markers) {
				Bitmap bitmap = marker.bitmap;
				canvas.drawBitmap(bitmap, screenX(marker.c()) - bitmap.getWidth() / 2f,
						screenY(marker.c()) - bitmap.getHeight(), null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Only lifting a finger counts as a tap; there are no pan or zoom gestures as in
			// GoogleMap.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				tap(event.getX(), event.getY());
			}
			return true;
		}
	}
}
