// Stand-in for the missing calculation engine: a file of the local file system, relative names
// resolved against the main path.
package com.quatafen.dm;

import java.io.File;

public class LocalFile {
	private String fileName;

	public LocalFile(String fileName) {
		this.fileName = fileName;
	}

	public File getFile() {
		File f = new File(fileName);
		if (!f.isAbsolute() && Env.getMainPath() != null) {
			File m = new File(Env.getMainPath(), fileName);
			if (m.exists() || !f.exists()) return m;
		}
		return f;
	}
}
