/*
 * Opens connections for the caching URL schemes and prunes the on-disk cache those connections
 * fill. Each openConnection passes the shared cache directory and the URL to
 * CachingAndValidatingURLConnection. cleanupCache then deletes cache files whose names do not come
 * from a URL still in use, except entries stored by bundle name whose symbolic name is still
 * wanted.
 */
package com.obriro.workbench.bootstrap;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.bootstrap.validate.CachingAndValidatingURLConnection;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.osgi.service.url.AbstractURLStreamHandlerService;

@ProviderType
public class CacheHttpURLStreamHandlerService extends AbstractURLStreamHandlerService {

    private static final Logger log = Logger.getLogger(CacheHttpURLStreamHandlerService.class.getName());
    private final File cachedir;

    public CacheHttpURLStreamHandlerService(String cachedir) {
        this.cachedir = new File(cachedir);
    }

    public URLConnection openConnection(URL url) throws IOException {
        return new CachingAndValidatingURLConnection(cachedir, url);
    }

    /**
     * Builds the set of names to keep, for both the content file and its .meta companion, using
     * the same encoding the connection uses. It then compares the last segment of each cache file
     * name against that set. Example: bundlesbyname--foo.jar.meta has the last segment
     * foo.jar.meta and the symbolic name foo, so it survives whenever foo is in keepNames, even if
     * no URL maps to it.
     */
    public void cleanupCache(Set<URL> keep, Set<String> keepNames) {
        Set<String> pskeep = new HashSet<>(keep.size() * 2);
        for (URL url : keep) {
            String psurl = CachingAndValidatingURLConnection.encode(url.getPath());
            log.finest("Keeping: " + url + ", psurl: " + psurl);
            pskeep.add(getLastPathName(psurl));
            pskeep.add(getLastPathName(CachingAndValidatingURLConnection.contentPathToMeta(psurl)));
        }
        // Now we have all the files we want to keep - clear all the rest
        final String[] names = cachedir.list();
        // A cache dir that does not exist yet, as on the first run, has nothing to clear
        if (names == null) {
            return;
        }
        for (String name : names) {
            String lastpathname = getLastPathName(name);
            String symbolicname = lastpathname;
            if (symbolicname.endsWith(".meta")) {
                symbolicname = symbolicname.substring(0, symbolicname.length() - 5);
            }
            // .meta is stripped before .jar, so foo.jar.meta reduces to foo.
            if (symbolicname.endsWith(".jar")) {
                symbolicname = symbolicname.substring(0, symbolicname.length() - 4);
            }
            if (!pskeep.contains(lastpathname)) {
                // Entries stored by bundle name are kept while their symbolic name is still wanted
                if (!keepNames.contains(symbolicname) || !name.startsWith("bundlesbyname--")) {
                    log.info("Deleting cached entry: " + name);
                    File file = new File(cachedir, name);
                    // A failed delete is only logged, and cleanup goes on with the remaining
                    // files.
                    if (!file.delete()) {
                        log.warning("Unable to delete; " + file);
                    }
                }
            }
        }

    }

    /**
     * Returns the text after the last "--", or the whole path if there is none; for a--b--c.jar
     * that is c.jar.
     */
    private static String getLastPathName(String path) {
        int i = path.lastIndexOf("--");
        if (i != -1) {
            return path.substring(i + 2);
        } else {
            return path;
        }
    }


}
