/*
 * Accepts a file name when it contains the given text anywhere, ignoring the directory argument;
 * the match is case-sensitive.
 */
package prinebex.software.co.droidsplitter;

import java.io.File;
import java.io.FilenameFilter;

public class CustomFileFilter implements FilenameFilter {

	private String name;

	public CustomFileFilter(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File file, String name) {
		if(name.contains(this.name)) {
			return true;
		} else {
			return false;
		}
	}
}
