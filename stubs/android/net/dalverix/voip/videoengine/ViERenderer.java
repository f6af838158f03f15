// Stand-in for the native video engine's renderer factory: a renderer is not rebuilt, so both
// windows are plain SurfaceViews that the SIP engine stand-in only keeps.
package net.dalverix.voip.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
	/** The window for the remote picture. */
	public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
		return new SurfaceView(context);
	}

	/** The window for the local camera picture. */
	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}
}
