package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.NavigableWebView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

/**
 * A web page (type 12).
 */
public class WebSection extends Section {
	String url;
	NavigableWebView web;

	public WebSection() {
		sectionType = TYPE_WEB;
	}

	/** Field order: the page's URL string. */
	@Override
	public void decode(DataInputStream dis) {
		url = Util.getString(dis);
	}

	/**
	 * The page fills body_view; its start and end show and hide the progress, and its EXIT goes
	 * back while this is still the section shown (a late EXIT after leaving does nothing).
	 */
	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		final WebSection section = this;
		web = new NavigableWebView(SectionManager.instance.activity);
		web.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (SectionManager.instance == null)
					return;
				switch (msg.what) {
					case NavigableWebView.START:
						SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);
						break;
					case NavigableWebView.LOADED:
						SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
						break;
					case NavigableWebView.EXIT:
						if (SectionManager.instance.section == section)
							SectionManager.instance.back();
						break;
				}
			}
		});
		body_view.addView(web, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		web.loadUrl(url);
	}

	/** Goes back in the page's history first; with none left, false lets the section be left. */
	@Override
	public boolean back() {
		return web.goBack();
	}
}
