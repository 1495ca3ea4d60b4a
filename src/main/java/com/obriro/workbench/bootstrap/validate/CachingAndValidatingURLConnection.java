/*
 * Serves http and https resources from a disk cache as an HttpURLConnection, and also accepts URLs
 * carrying a leading "cache" prefix. The constructor maps the URL path to a content file and a
 * ".meta" file of serialized headers. It also decides whether the first read must ask the server,
 * sending the cached Digest and Last-Modified values so the server can answer 304. getInputStream
 * does all network and disk work once, and the other getters call it first. A static set of URIs
 * lets later connections in the same JVM skip the server, and every returned stream passes through
 * SigningHelper.verify.
 */
package com.obriro.workbench.bootstrap.validate;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.bootstrap.JnlpTokenHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

@ProviderType
public class CachingAndValidatingURLConnection
	extends HttpURLConnection {
	private static final Logger log = Logger.getLogger(CachingAndValidatingURLConnection.class.getName());
	/**
	 * Shared by every instance; a URI added after a successful download is served straight from
	 * disk, and entries are removed only in loadCachedHeaders.
	 */
	private static final Set<URI> checked = new HashSet<>();

	private final File cachefile;
	private final File metafile;
	/**
	 * Set once by getInputStream and returned on every later call.
	 */
	private InputStream inputStream;
	private Map<String, List<String>> responseHeaders;
	/**
	 * Fixed in the constructor: true when the URI was not in checked at that moment.
	 */
	private final boolean requestOnOpen;
	private final URI uri;
	/**
	 * Copied onto the HttpClient request in getInputStream.
	 */
	private final Map<String, String> requestHeaders = new TreeMap<>();

	public CachingAndValidatingURLConnection(File cacheDir, URL originalUrl) {
		super(originalUrl);

		final String url;
		{
			String lUrl = originalUrl.toString();
			if (lUrl.toLowerCase().startsWith("cache")) {
				lUrl = lUrl.substring(5);
			}
			if (!lUrl.toLowerCase().startsWith("http://") && !lUrl.toLowerCase().startsWith("https://")) {
				throw new IllegalArgumentException("Unknown protocol: " + originalUrl);
			}
			url = lUrl;
		}
		uri = URI.create(url);
		// Only the path names the cache files; the host and query are not part of the name:
		// "/lib/a.jar" gives "lib--a.jar" and "lib--a.jar.meta".
		String encodedpath = encode(uri.getPath());

		cachefile = new File(cacheDir, encodedpath);
		metafile = new File(cacheDir, contentPathToMeta(encodedpath));

		// Runs before the checked test because it removes the URI from checked when the cache file
		// is missing or its metadata can't be read, which forces a request.
		loadCachedHeaders();

		if (!checked.contains(uri)) {
			requestOnOpen = true;

			log.fine("Checking: " + uri);
			// Reads the headers just loaded from the metadata file, not from a response; null when
			// nothing is cached.
			String digest = getLastHeaderField("Digest");
			if (digest != null) {
				requestHeaders.put("Digest", digest);
			}

			log.log(Level.FINEST, "Setting jnlptoken in request");
			requestHeaders.put("jnlptoken", JnlpTokenHolder.getInstance().getJnlpToken());
			requestHeaders.put("userid", JnlpTokenHolder.getInstance().getUserId());
			String lastModified = getLastHeaderField("Last-Modified");
			// The conditional header is sent only when both cached values exist; without a cached
			// Digest the request carries no If-Modified-Since.
			if (lastModified != null && digest != null) {
				requestHeaders.put("If-Modified-Since", lastModified);
				requestHeaders.put("Digest", digest);
			}

			log.fine("Digest: " + digest + ", last modified: " + lastModified);
		} else {
			requestOnOpen = false;

			log.fine("Already checked: " + uri + " is ok");
		}
	}

	@Override
	public void disconnect() {
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public void connect() {
	}

	@Override
	public int getContentLength() {
		try {
			getInputStream();
		} catch (IOException e) {
			log.log(Level.SEVERE, "Failed while making the response available", e);
			return -1;
		}

		// A positive Obriro-Content-Length wins. Otherwise Content-Length is used, and -1 if that
		// is missing too.
		int obriroLength = getHeaderFieldInt("Obriro-Content-Length", -1);
		if (obriroLength > 0) {
			return obriroLength;
		} else {
			return getHeaderFieldInt("Content-Length", -1);
		}

	}

	@Override
	public int getResponseCode() {
		try {
			getInputStream();
		} catch (IOException e) {
			log.log(Level.SEVERE, "Failed while making the response available", e);
			return -1;
		}
		return responseCode;
	}

	@Override
	public InputStream getInputStream()
			throws IOException {

		// The request runs at most once per connection, and later callers share the same stream
		// and its read position.
		if (inputStream != null) {
			return inputStream;
		}

		InputStream newInputStream = null;

		try {
			if (requestOnOpen) {
				// method is the inherited request method, "GET" unless setRequestMethod changed
				// it; only HEAD skips the body.
				boolean isContentWanted = !method.equals("HEAD");
				final HttpRequestBase request;
				if (isContentWanted) {
					request = new HttpGet(uri);
				} else {
					request = new HttpHead(uri);
				}

				for (Map.Entry<String, String> kv : requestHeaders.entrySet()) {
					request.setHeader(kv.getKey(), kv.getValue());
				}
				log.fine(() -> "Created request: " + request);
				try (CloseableHttpClient client = HttpClients.createSystem()) {
					try (CloseableHttpResponse response = client.execute(request)) {
						// A 304 keeps the cached body, and its headers are reloaded from the
						// metadata file instead of being taken from the response.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
							loadCachedHeaders();
						} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// Names keep the server's case and TreeMap compares them
							// case-sensitively, so "content-length" does not find
							// "Content-Length".
							responseHeaders = new TreeMap<>();
							for (Header header : response.getAllHeaders()) {
								log.fine(() -> "Response header: " + header.getName() + ": " + header.getValue());
								responseHeaders.computeIfAbsent(header.getName(),
										n -> new ArrayList<>()).add(header.getValue());
							}
							if (isContentWanted) {
								storeResponseContentInCache(response);
							}
						} else {
							throw new IOException("Failed while requesting " + request + " from server, got: "
									+ response.getStatusLine());
						}

						if (isContentWanted) {
							newInputStream = new BufferedInputStream(new FileInputStream(this.cachefile));
							responseCode = HttpURLConnection.HTTP_OK;
						} else {
							// With no body, verify sees fewer than two bytes and passes the empty
							// data through unverified.
							newInputStream = new NullInputStream();
							responseCode = response.getStatusLine().getStatusCode();
						}
					}
				}
			} else {
				// No request is made; the headers are reread from the metadata file as it is at
				// this call.
				log.fine("Using cached stream for: " + uri);
				responseCode = HttpURLConnection.HTTP_OK;
				loadCachedHeaders();
				newInputStream = new BufferedInputStream(new FileInputStream(cachefile));
				log.fine("Found inputstream for: " + uri);
			}

			// verify reads the whole stream into memory and returns a new in-memory stream, so
			// closing the file stream in finally does not affect what the caller reads.
			return this.inputStream = SigningHelper.verify(getURL().toString(), newInputStream);
		} finally {
			if (newInputStream != null) {
				newInputStream.close();
			}
		}
	}

	private void storeResponseContentInCache(CloseableHttpResponse response)
			throws IOException {
		try {
			log.fine("Downloading " + uri + " to " + cachefile);
			try (InputStream is = response.getEntity().getContent()) {
				FileUtils.copyInputStreamToFile(is, cachefile);
			}

			try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(responseHeaders);
				// Closing flushes ObjectOutputStream's internal buffer into bos before
				// toByteArray; the later close by try-with-resources has nothing left to do.
				oos.close(); // close early
				FileUtils.writeByteArrayToFile(metafile, bos.toByteArray());
			}

			// Only this path adds to checked, so after a 304 the URI stays unchecked and the next
			// connection asks the server again.
			checked.add(uri);
			log.fine("Done downloading " + uri);
		} catch (Exception e) {
			if (cachefile.isFile()) {
				FileUtils.forceDelete(cachefile);
			}
			if (metafile.isFile()) {
				FileUtils.forceDelete(metafile);
			}
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
	private void loadCachedHeaders() {
		try {
			log.fine("Looking for: " + cachefile.getName() + " in cache");
			if (cachefile.exists()) {
				this.responseHeaders = loadMetadata(metafile);

				log.fine("Found: " + cachefile.getName() + " in cache");
			} else {
				checked.remove(uri);

				log.fine("Did not find: " + cachefile.getName() + " in cache");
			}
		} catch (FileNotFoundException e) {
			checked.remove(uri);
			log.fine("Did not find: " + cachefile.getName() + " in cache");
		} catch (Exception e) {
			checked.remove(uri);
			log.log(Level.SEVERE, "Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);

			try {
				if (!cachefile.delete()) {
					log.warning("Deleting bad file failed: " + cachefile);
				}
				if (!metafile.delete()) {
					log.warning("Deleting bad file failed: " + metafile);
				}
			} catch (Exception se) {
				log.warning("Deleting bad file failed: " + uri + ": " + se.getMessage());
			}
		}
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		try {
			getInputStream();
		} catch (IOException e) {
			throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);
		}
		return responseHeaders;
	}

	@Override
	public String getHeaderField(String name) {
		// Returns the last value stored under the exact-case name: for Digest values ["a", "b"] it
		// gives "b".
		final Map<String, List<String>> fields = getHeaderFields();
		final List<String> field = fields.get(name);

		if (field != null && !field.isEmpty()) {
			return field.get(field.size() - 1);
		} else {
			return null;
		}
	}

	/**
	 * Unlike getHeaderField, this never triggers the request, so the constructor can use it; it
	 * returns null before any headers are loaded.
	 */
	public String getLastHeaderField(String name) {
		final Map<String, List<String>> fields = responseHeaders;
		if (responseHeaders != null) {
			final List<String> field = fields.get(name);
			if (field != null && !field.isEmpty()) {
				return field.get(field.size() - 1);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> loadMetadata(File metafile)
			throws IOException, ClassNotFoundException {
		// Reads back, with Java serialization, the map that storeResponseContentInCache wrote.
		try (InputStream is = new BufferedInputStream(new FileInputStream(metafile))) {
			ObjectInputStream ios = new ObjectInputStream(is);
			return (Map<String, List<String>>) ios.readObject();
		}
	}

	public static String encode(String path) {
		// One leading slash is dropped and each remaining slash becomes "--": "/a/b.jar" becomes
		// "a--b.jar".
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path.replace("/", "--");
	}

	public static String contentPathToMeta(String path) {
		return path + ".meta";
	}
}
