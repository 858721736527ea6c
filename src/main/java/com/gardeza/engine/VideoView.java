package com.gardeza.engine;

import android.content.Context;

/**
 * The engine's video view, in which KissEngineMovie plays.
 */
public class VideoView extends android.widget.VideoView {
	public VideoView(Context context) {
		super(context);
	}
}
