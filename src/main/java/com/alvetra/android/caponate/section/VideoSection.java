/*
 * Plays a video whose URL is the section's only decoded field. decode must run before loadView,
 * which puts a VideoView with a media controller into body_view, centred and filling it, and
 * starts playback at once; unloadView stops playback before the base class unloads the view.
 */
package com.alvetra.android.caponate.section;

import android.net.Uri;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * A video (type 14).
 */
public class VideoSection extends Section {
	String url;
	VideoView video;

	public VideoSection() {
		sectionType = TYPE_VIDEO;
	}

	/** Field order: the video's URL string. */
	@Override
	public void decode(DataInputStream dis) {
		url = Util.getString(dis);
	}

	/** Plays the video centred in body_view, with the player's controls. */
	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		video = new VideoView(SectionManager.instance.activity);
		MediaController controller = new MediaController(SectionManager.instance.activity);
		// Anchoring to the video places the controller's bar over it.
		controller.setAnchorView(video);
		video.setMediaController(controller);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		body_view.addView(video, lp);
		video.setVideoURI(Uri.parse(url));
		video.start();
	}

	@Override
	public void unloadView(RelativeLayout background) {
		// Stopping first ends playback and frees the player before the view is unloaded.
		video.stopPlayback();
		super.unloadView(background);
	}
}
