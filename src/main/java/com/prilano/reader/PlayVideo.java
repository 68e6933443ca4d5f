/*
 * Builds its layout in code, a centered VideoView filling a FrameLayout. It registers an
 * end-of-playback listener, then points the view at the path and starts it.
 */
package com.prilano.reader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a video note (the "url" extra, a file path) full screen and closes when it ends.
 */
public class PlayVideo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout vLayout = new FrameLayout(this);
		VideoView vVideoView = new VideoView(this);
		vLayout.addView(vVideoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));
		setContentView(vLayout);

		// Registered before start, so even a very short clip closes the screen when it ends.
		vVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		vVideoView.setVideoPath(getIntent().getExtras().getString("url"));
		vVideoView.start();
	}
}
