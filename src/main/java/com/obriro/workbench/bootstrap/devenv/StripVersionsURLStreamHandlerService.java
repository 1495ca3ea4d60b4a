package com.obriro.workbench.bootstrap.devenv;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * Opens "stripversionsfile:/dir/name-1.2.3.jar" as the local file "/dir/name.jar", so bundles
 * built in a workspace can stand in for released ones.
 */
public class StripVersionsURLStreamHandlerService extends AbstractURLStreamHandlerService {

	@Override
	public URLConnection openConnection(URL url) throws IOException {
		return new File(stripVersion(url.getPath())).toURI().toURL().openConnection();
	}

	/**
	 * Removes a "-" or "_" followed by a digit, up to the extension, from the file name only.
	 */
	static String stripVersion(String path) {
		int nameStart = path.lastIndexOf('/') + 1;
		return path.substring(0, nameStart) + path.substring(nameStart).replaceFirst("[-_]\\d.*?(\\.[^.]*)?$", "$1");
	}
}
