/*
 * Decodes one ElementBody and shows it in the section's body view, at the body width and with the
 * section's default font colours. submit sends the body's form payload as a POST from a background
 * thread. It hands the answer back through a Handler created on the calling thread, which hides
 * the progress indicator and shows the text in a dialog.
 */
package com.alvetra.android.caponate.section;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An info screen (type 3): one body of elements, and a form that it can submit.
 */
public class InfoScreen extends Section {
	public ElementBody body;

	public InfoScreen() {
		sectionType = TYPE_INFO;
	}

	/** Field order: the body (ElementBody). */
	@Override
	public void decode(DataInputStream dis) {
		try {
			body = new ElementBody(SectionManager.instance.activity);
			body.decode(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void loadView(RelativeLayout background) {
		super.loadView(background);
		body.setDefaultColorFont(default_style_font_color);
		body.setDefaultColorFontBold(default_style_font_bold_color);
		body.load(this, body_width);
		body_view.addView(body.view);
	}

	@Override
	public void unloadView(RelativeLayout background) {
		body.unload(true);
		super.unloadView(background);
	}

	/**
	 * Command 7: posts the body's text fields as a form (body.getAsPayload) to url on a thread,
	 * with the progress shown meanwhile, then shows the server's answer, or the error, in a dialog.
	 */
	@Override
	public void submit(final String url, byte method) {
		// The payload is read on the calling thread before the worker starts, so the worker thread
		// never touches the body's views.
		final String payload = body.getAsPayload();
		SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
				new AlertDialog.Builder(SectionManager.instance.activity)
					.setMessage((String) msg.obj)
					.setPositiveButton("OK", null)
					.show();
			}
		};
		new Thread() {
			public void run() {
				String answer;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(payload.getBytes("UTF-8"));
					out.close();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					// The answer is copied a byte at a time until read returns -1, then decoded as
					// UTF-8 in one piece, so multi-byte characters are not split.
					for (int b = in.read(); b >= 0; b = in.read())
						data.write(b);
					in.close();
					answer = data.toString("UTF-8");
				} catch (Exception e) {
					// On an exception, its text takes the answer's place, so the dialog still
					// shows and the progress indicator is still hidden.
					answer = e.toString();
				}
				handler.sendMessage(handler.obtainMessage(0, answer));
			}
		}.start();
	}
}
