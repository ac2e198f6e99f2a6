package com.alvetra.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: writes an app.dat in the field order that SectionManager.load and the decoders
 * read, and puts it where the app reads it (the class path's /assets/app.dat). Each method writes
 * one piece, in stream order; counts are written by the caller before their entries.
 */
public class AppDat {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	public AppDat b(int... values) throws IOException {
		for (int v : values) out.writeByte(v);
		return this;
	}

	public AppDat s(int v) throws IOException {
		out.writeShort(v);
		return this;
	}

	public AppDat i(int v) throws IOException {
		out.writeInt(v);
		return this;
	}

	public AppDat f(float v) throws IOException {
		out.writeFloat(v);
		return this;
	}

	/** Util.getString's format: a length byte (0 for null; 255 and a short for long ones), UTF-8. */
	public AppDat str(String s) throws IOException {
		if (s == null) return b(0);
		byte[] data = s.getBytes("UTF-8");
		if (data.length > 254) b(255).s(data.length);
		else b(data.length);
		out.write(data);
		return this;
	}

	/** Header, app id and version, build time, one language, no flags, solid shadings (RGB). */
	public AppDat head(int... solidColors) throws IOException {
		out.write("MAMTL_3.00".getBytes("US-ASCII"));
		str("test").str("1.0").i(0).b(1).b(0, 0, 0, 0, 0, 0, 0, 0);
		b(solidColors.length);
		for (int c : solidColors) b(1).i(c);
		return this;
	}

	/** A font resource (type 3): name, face and size. */
	public AppDat font(String name, int size) throws IOException {
		return b(3, 0).str(name).str("sans").str("" + size);
	}

	/** An image resource (type 2): name, fit, scale %. */
	public AppDat image(String name, boolean fit, int scale) throws IOException {
		return b(2, 0).str(name).b(fit ? 1 : 0).s(scale);
	}

	/** A text resource (type 1): a file of t<lang>, or online a URL. */
	public AppDat text(String name, boolean online) throws IOException {
		return b(1, online ? 1 : 0).str(name);
	}

	/**
	 * The seven default style bytes (background and font colours are shadings, font a font
	 * resource), the menu styles (font colours), the calendar styles (font, font colour, marked
	 * day's shading: the background), empty map and RSS style tables and the skipped byte.
	 */
	public AppDat styles(int background, int fontColor, int font) throws IOException {
		return b(background, background, background, fontColor, fontColor, font, font)
				.b(2, fontColor, fontColor).b(3, font, fontColor, background).b(0, 0).b(0);
	}

	/** Command labels (none: no command manager), then no ads, no browser script. */
	public AppDat labels(String... identifiers) throws IOException {
		b(identifiers.length);
		if (identifiers.length > 0) {
			b(-1, 0, 0);
			for (String id : identifiers) str(id);
			str(null);
		}
		return this;
	}

	/** No ads, no browser script and tracking, no pop-ups, no bars. */
	public AppDat plain() throws IOException {
		return b(0, 0, 0, 0);
	}

	public AppDat sections(int start, int loading, int count) throws IOException {
		return s(start).s(loading).s(count);
	}

	/**
	 * A section's common part up to its images: type, anchor (true: back stops here), the
	 * commands as {label, action, parameter} (parameter null when the action has none), no timer,
	 * the background shading, no styles, no header, no bars.
	 */
	public AppDat section(int type, boolean anchor, int background, Object[]... commands) throws IOException {
		b(type, anchor ? 0 : 1, commands.length);
		for (int k = 0; k < commands.length; k++) {
			b(k, (Integer) commands[k][0], (Integer) commands[k][1]);
			if (commands[k][2] != null) str((String) commands[k][2]);
		}
		return b(-1, background, 0, 0, 0);
	}

	/** Element's fields: action [, parameter], alignment, [children's alignment], width %, shading. */
	public AppDat element(int action, String parameter, boolean children, int perW) throws IOException {
		b(action);
		if (parameter != null) str(parameter);
		b(0, 0);
		if (children) b(0, 0);
		return s(perW).s(-1);
	}

	/** A text element (type 2) showing text resource name, with font resource and colour shading. */
	public AppDat textElement(String name, int font, int color) throws IOException {
		return b(2).element(-1, null, true, 100).str(name).str(null).b(0, font, color, color);
	}

	/** An image element (type 1) of image resource res. */
	public AppDat imageElement(int res, int perW) throws IOException {
		return b(1).element(-1, null, false, perW).s(res).str(null);
	}

	/** A body's fields and its element count; the elements follow. */
	public AppDat body(int action, String parameter, int count) throws IOException {
		return element(action, parameter, true, 100).b(count);
	}

	public byte[] toBytes() {
		return bytes.toByteArray();
	}

	/** Where the app reads it: the class path's /assets/app.dat, ahead of the shipped one. */
	public void install() throws IOException {
		File f = new File(AppDat.class.getResource("/").getFile(), "assets/app.dat");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), toBytes());
	}
}
