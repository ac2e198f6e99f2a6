package com.alvetra.android.fs;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file of a file system's data file: at most size bytes of in, then end of stream.
 */
public class FSInputStream extends InputStream {
	private final InputStream in;
	private int left;

	public FSInputStream(InputStream in, int size) {
		this.in = in;
		left = size;
	}

	@Override
	public int read() throws IOException {
		if (left <= 0) return -1;
		left--;
		return in.read();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
