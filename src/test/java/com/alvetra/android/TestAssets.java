package com.alvetra.android;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step (not a test): writes a text file system name.ndx/name.fs (the format FileSystem
 * reads) for each folder of the first argument into the second; a folder's files, sorted by name,
 * are the file system's files. Run by the pom before the tests' assets are packed.
 */
public class TestAssets {
	public static void main(String[] args) throws Exception {
		for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
			write(dir, new File(args[1]));
		}
	}

	/** ndx: count int, then per file a length byte, its name and its offset int; then the end offset. */
	static void write(File dir, File out) throws Exception {
		File[] files = dir.listFiles();
		Arrays.sort(files, (a, b) -> a.getName().compareTo(b.getName()));
		try (DataOutputStream ndx = new DataOutputStream(new FileOutputStream(new File(out, dir.getName() + ".ndx")));
				FileOutputStream fs = new FileOutputStream(new File(out, dir.getName() + ".fs"))) {
			ndx.writeInt(files.length);
			int offset = 0;
			for (File f : files) {
				byte[] name = f.getName().getBytes("UTF-8");
				ndx.writeByte(name.length);
				ndx.write(name);
				ndx.writeInt(offset);
				byte[] data = Files.readAllBytes(f.toPath());
				fs.write(data);
				offset += data.length;
			}
			ndx.writeByte(0);
			ndx.writeInt(offset);
		}
	}
}
