/*
 * Plays the instruction video whose address comes from a string resource. onCreate attaches a
 * MediaController and starts VideoUrlResolver. On a background thread, the resolver opens the
 * address and reads the Location response header. onPostExecute then plays that target if one was
 * found, and the original address otherwise. The progress bar stays until the player is prepared,
 * and the activity finishes when playback completes or when it is paused.
 */
package com.solrenex.valrt.activities;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.valrt.R;

import java.net.HttpURLConnection;
import java.net.URL;

public class VideoPlayerActivity extends AppCompatActivity {

	public VideoView videoView;
	public ProgressBar progressBar;
	public Uri videoUri;
	/**
	 * The position that onResume seeks to; it stays 0 until onConfigurationChanged records one.
	 */
	public int savedPosition;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (videoView != null){
			videoView.stopPlayback();
		}
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = newConfig.orientation;
		// Android calls this only for configuration changes the activity handles itself. Here the
		// player seeks to its own current position and keeps playing.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) || (orientation == Configuration.ORIENTATION_PORTRAIT)) {
			savedPosition = videoView.getCurrentPosition();
			videoView.seekTo(savedPosition);
			videoView.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplayer);

		videoView = (VideoView) findViewById(R.id.videoplayer_video_view);
		progressBar = (ProgressBar) findViewById(R.id.videoplayer_progressbar);
		videoUri = Uri.parse(getString(R.string.instruction_video_link));
		MediaController mc = new MediaController(VideoPlayerActivity.this);
		videoView.setMediaController(mc);
		videoView.requestFocus();
		new VideoUrlResolver().execute(videoUri);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				progressBar.setVisibility(View.GONE);

			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (videoView != null){
			videoView.stopPlayback();
		}
		// Finishing on pause means leaving the screen ends the activity, so the next visit starts
		// a new activity with the video from the beginning.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (videoView != null){
			// On the first resume savedPosition is 0 and the URI may not be set yet; the video is
			// started again in onPostExecute once the address is resolved.
			videoView.seekTo(savedPosition);
			videoView.start();
		}
	}

	public class VideoUrlResolver extends AsyncTask<Uri, Void, Uri> {

		public Uri originalUrl;

		@Override
		public Uri doInBackground(Uri... params) {

			originalUrl = params[0];

			Uri finalUrl = null;
			URL url = null;
			HttpURLConnection con = null;
			try {

				url = new URL(originalUrl.toString());

				con = (HttpURLConnection) url.openConnection();

				// Only the response header is read. Any exception here leaves finalUrl null, and
				// onPostExecute then falls back to the original address.
				finalUrl = Uri.parse(con.getHeaderField("Location"));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}

			return finalUrl;
		}

		@Override
		public void onPostExecute(Uri finalUrl) {

			if (finalUrl != null) {
				videoView.setVideoURI(finalUrl);
			} else {
				videoView.setVideoURI(originalUrl);
			}
			videoView.start(); // you must explicitly call this method to start.
		}
	}

}
