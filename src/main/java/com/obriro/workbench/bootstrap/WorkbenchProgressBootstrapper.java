/*
 * Acts both as the bundle activator that installs the URL handlers and as the static entry point
 * that deploys the application while reporting download progress. start must run first. It stores
 * the bundle context and cache service in static fields and registers the caching and validating
 * handlers, plus a development handler when the stripversions property is set. bootstrap then
 * either restarts the installed framework bundle, or prunes the cache, resolves and prefetches the
 * newest framework from the repository, and deploys it. In both cases WorkbenchDeployer deploys
 * the rest, fetching through cachedownload for progress, and done signals completion and hides the
 * progress dialog.
 */
package com.obriro.workbench.bootstrap;

import aQute.bnd.annotation.ProviderType;

import com.obriro.workbench.bootstrap.devenv.StripVersionsURLStreamHandlerService;
import com.obriro.workbench.bootstrap.validate.ValidatingURLStreamHandlerService;

import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.DownloadServiceListener;
import javax.swing.JDialog;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;
import org.osgi.service.url.AbstractURLStreamHandlerService;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;

import sun.awt.AppContext;

/**
 * <p>
 * Bootstraps the framework.
 * </p><p>
 * Bundles are delivered to the framework through a caching URL handler, and all deployed bundles
 * are loaded into that cache while progress is reported.
 * </p>
 */
@ProviderType
public class WorkbenchProgressBootstrapper implements BundleActivator {

    private static final Logger logger = Logger.getLogger(WorkbenchProgressBootstrapper.class.getName());

    /**
     * Set by start and read by the static bootstrap path, which has no context of its own, so
     * start must have run before bootstrap.
     */
    private static BundleContext bundleContext;

    private static CacheHttpURLStreamHandlerService cachehttpservice;

    @SuppressWarnings("unchecked")
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        WorkbenchProgressBootstrapper.bundleContext = bundleContext;
        // The cache directory is read from a framework property. The same service object later
        // serves cleanupCache.
        WorkbenchProgressBootstrapper.cachehttpservice = new CacheHttpURLStreamHandlerService(bundleContext.getProperty("obriro.cachehttp.cachedir"));
        registreURLStreamHandlerService(cachehttpservice, "cachehttp", "cachehttps");
        registreURLStreamHandlerService(new ValidatingURLStreamHandlerService(), ValidatingURLStreamHandlerService.PROTOCOLS_TO_HANDLE);
        // Token and user id are stored for the thread running start. JnlpTokenHolder is
        // thread-local, so cachedownload sends them only when it runs on that same thread.
        JnlpTokenHolder.getInstance().setJnlpToken(bundleContext.getProperty("jnlptoken"));
        JnlpTokenHolder.getInstance().setUserId(bundleContext.getProperty("userid"));

        logger.info("Registered URL Stream handler");

        enableDevenv(bundleContext);

    }

    /**
     * Registers one service for all the given protocols at once through the handler protocol
     * property, which takes a String array.
     */
    public void registreURLStreamHandlerService(AbstractURLStreamHandlerService service, String... protocols) {
        Dictionary properties = new Hashtable<>();
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, protocols);
        bundleContext.registerService(URLStreamHandlerService.class.getName(), service, properties);
    }

    /**
     * Services registered in start are left for the framework to unregister when the bundle stops.
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {

    }

    /**
     * Runs only when the stripversions system property exists; its value is never read.
     */
    private void enableDevenv(BundleContext context) {
        if (System.getProperty("stripversions") == null) {
            return;
        }
        Dictionary properties = new Hashtable<>();
        properties.put(URLConstants.URL_HANDLER_PROTOCOL, new String[]{"stripversionsfile"});
        StripVersionsURLStreamHandlerService urlservice = new StripVersionsURLStreamHandlerService();
        context.registerService(URLStreamHandlerService.class.getName(), urlservice, properties);
        logger.info("Registered devenv URL Stream handler");

    }

    public static int bootstrap(DownloadServiceListener downloadListener, boolean reuse, int reuseCount) {
        return new WorkbenchProgressBootstrapper().dobootstrap(downloadListener, reuse, reuseCount);
    }

    /**
     * Returns the count reported by WorkbenchDeployer.
     */
    private int dobootstrap(DownloadServiceListener downloadListener, boolean reuse, int reuseCount) {
        // On reuse only the installed framework bundle is started. Repository scanning, cache
        // cleanup and framework resolution are all skipped.
        if (reuse) {
            final Bundle[] bundles = bundleContext.getBundles();
            for (Bundle bundle : bundles) {
                if (bundle.getSymbolicName().equals("com.obriro.framework")) {
                    try {
                        bundle.start();
                    } catch (BundleException e) {
                        throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);
                    }
                }
            }
        } else {

            // Collects the URL and symbolic name of every resource in every repository, so
            // cleanupCache keeps anything still on offer.
            ServiceReference sr = bundleContext.getServiceReference(RepositoryAdmin.class.getName());
            Set<URL> allurls = new HashSet<>();
            Set<String> allnames = new HashSet<>();
            RepositoryAdmin obr = (RepositoryAdmin) bundleContext.getService(sr);
            for (Repository repository : obr.listRepositories()) {
                Resource[] all = repository.getResources();
                if (all != null) {
                    for (Resource resource : all) {
                        allurls.add(resource.getURL());
                        allnames.add(resource.getSymbolicName());
                    }
                }
            }
            cachehttpservice.cleanupCache(allurls, allnames);

            // get the newest framework
            Resource[] resources = obr.discoverResources("(symbolicname=com.obriro.framework)");
            if (resources == null || resources.length == 0) {
                throw new RuntimeException("Unable to find com.obriro.framework in OBR");
            }
            // Sorts by descending version so that resources[0] is the newest framework.
            Arrays.sort(resources, new Comparator<Resource>() {
                @Override
                public int compare(Resource o1, Resource o2) {
                    return o2.getVersion().compareTo(o1.getVersion());
                }
            });
            final Resolver resolver = obr.resolver();
            resolver.add(resources[0]);
            if (!resolver.resolve()) {
                // an unresolved framework is deployed anyway
            }
            // Prefetching runs only when a listener is given. The framework URL plus every
            // resource the resolver requires are cached within the 10 to 20 percent band.
            if (downloadListener != null) {

                URL url = resources[0].getURL();
                Set<URL> urls = new HashSet<>();
                urls.add(url);
                Resource[] required = resolver.getRequiredResources();
                for (Resource resource : required) {
                    urls.add(resource.getURL());
                }
                cachedownload(urls, downloadListener, 10, 20);
                logger.fine("Cached bootstrap resources");
            }

            // Deploys the resolved resources and starts them.
            resolver.deploy(true);
        }

        // The deployer calls back with the URLs it needs, and these are cached within the 20 to 90
        // percent band.
        WorkbenchDeployer.Cacher listener = new WorkbenchDeployer.Cacher() {
            public void cache(Set<URL> urls) {
                cachedownload(urls, downloadListener, 20, 90);
            }
        };
        int count = new WorkbenchDeployer().deploy(listener, reuse, reuseCount, bundleContext);


        if (downloadListener != null) {
            done(downloadListener);
        }

        return count;
    }

    /**
     * Calls the listener's no-argument done method by reflection, because it is not part of
     * DownloadServiceListener. getDeclaredMethod finds it only if the listener's own class
     * declares it; otherwise a progress call with -1 percent is sent instead. Any single visible
     * progress dialog is then hidden, and failures there are logged rather than thrown.
     */
    public static void done(DownloadServiceListener downloadListener) {
        Class<? extends DownloadServiceListener> downloadClazz = downloadListener.getClass();
        try {
            Method method = downloadClazz.getDeclaredMethod("done");
            method.setAccessible(true);
            method.invoke(downloadListener);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            logger.info("Caught NoSuchMethodException - running on post 1.6? " + e.getMessage());
            logger.info("Setting progress -1");
            downloadListener.progress(null, null, 0, -1, -1);
        }

        try {
            JDialog dialog = findVisibleProgressDialog();
            if (dialog != null) {
                logger.info("Hiding dialog: " + dialog);
                dialog.setVisible(false);
            }

        } catch (Throwable e) {
            logger.log(Level.WARNING, "Ignoring unexpected exception: " + e.getClass().getName() + ": " + e.getMessage(), e);
        }

    }

    /**
     * Scans the windows of every AppContext for visible plain JDialog instances (not subclasses)
     * whose title ends in three dots. It returns a dialog only when exactly one matches; with none
     * or several it returns null and logs each candidate, so no dialog is hidden by guesswork.
     */
    private static JDialog findVisibleProgressDialog() {

        ArrayList<JDialog> visibleProgressDialogs = new ArrayList<JDialog>();
        final Set<AppContext> appContexts = AppContext.getAppContexts();
        for (AppContext appContext : appContexts) {
            Window[] windows = getWindows(appContext);
            for (Window window : windows) {
                if (window instanceof JDialog && window.getClass().equals(JDialog.class)) {
                    JDialog dialog = (JDialog) window;
                    if (dialog.isVisible() && dialog.getTitle().endsWith("...")) {
                        visibleProgressDialogs.add(dialog);
                    }
                }
            }
        }
        if (visibleProgressDialogs.size() == 1) {
            return visibleProgressDialogs.get(0);
        } else {
            for (JDialog dialog : visibleProgressDialogs) {
                logger.info("Found multiple visible Progress Dialogs: \"" + dialog.getTitle() + "\" - " + dialog);
            }
            return null;
        }
    }

    /**
     * Copies the window list each AppContext keeps under the Window.class key, holding the Window
     * class lock meanwhile. Weak references that were cleared are dropped, so a list of 3 with one
     * cleared gives an array of 2. A context with no list gives an empty array.
     */
    private static Window [] getWindows(AppContext appContext) {
        Window realCopy[];
        Window fullCopy[];
        int realSize = 0, fullSize = 0;
        synchronized(Window.class) {
            Vector<WeakReference<Window>> windowList =
                    (Vector<WeakReference<Window>>)appContext.get(Window.class);
            if (windowList != null) {
                fullSize = windowList.size();
                fullCopy = new Window[fullSize];
                for (int i=0; i< fullSize; i++) {
                    WeakReference<Window> wr = windowList.get(i);
                    Window w = wr.get();
                    if (w != null) {
                        fullCopy[realSize++] = w;
                    }
                }
                if (fullSize != realSize) {
                    realCopy = Arrays.copyOf(fullCopy, realSize);
                } else {
                    realCopy = fullCopy;
                }
            } else {
                realCopy = new Window[0];
            }
        }
        return realCopy;
    }

    /**
     * Fetches each cachehttp or cachehttps URL that is not current, reporting progress between
     * minpct and maxpct. A first pass sends HEAD requests with the token headers; any response
     * other than 304 marks the URL for download and adds its content length to the total. The
     * second pass reads each marked URL fully through its handler and discards the bytes here.
     * URLs of other schemes are skipped, and a null URL or an I/O error ends in a
     * RuntimeException.
     */
    public static void cachedownload(Collection<URL> urls, DownloadServiceListener downloadListener, int minpct, int maxpct) {
        if (urls.isEmpty()) {
            return;
        }

        int i = 0;
        long totalSize = 0;
        boolean totalSizeUnknown = false;

        List<URL> todownload = new ArrayList<>();

        for (URL url : urls) {

            if (url == null || url.getProtocol() == null) {
                logger.log(Level.SEVERE, "Tried to load a bundle with null-url, this is most likely due to either a missing bundle or invalid configuration");
                throw new RuntimeException("Cannot initialise with null-URL");
            }
            if (url.getProtocol().equals("cachehttp") || url.getProtocol().equals("cachehttps")) {

                try {

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("HEAD");

                    logger.log(
                            Level.FINEST, () -> String.format("Setting jnlptoken in request, '%s'"
                             , anonimizeToken(JnlpTokenHolder.getInstance().getJnlpToken())));
                    connection.setRequestProperty("jnlptoken", JnlpTokenHolder.getInstance().getJnlpToken());
                    connection.setRequestProperty("userId", JnlpTokenHolder.getInstance().getUserId());
                    // 304 means the cached copy is current, so the URL is neither downloaded nor
                    // counted.
                    if (connection.getResponseCode() != 304) {
                        todownload.add(url);
                        int length = connection.getContentLength();
                        // An unknown length of -1 switches progress from counting bytes to
                        // counting files.
                        if (length != -1) {
                            totalSize += length;
                        } else {
                            logger.warning("Got no content-length for: " + url);
                            totalSizeUnknown = true;
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);

                }
            }
        }

        long readbytes = 0;
        // A zero total, for example when every reported length is 0, also selects file-count
        // progress, which avoids dividing by totalSize below.
        if (totalSize == 0) {
            totalSizeUnknown = true;
        }

        for (URL url : todownload) {
            if (totalSizeUnknown) {
                downloadListener.progress(url, null, readbytes, -1, (minpct + (maxpct - minpct) * (100 * i / todownload.size())) / 100 + minpct);
            } else {
                downloadListener.progress(url, null, readbytes, totalSize, (int) (minpct + (maxpct - minpct) * (100 * readbytes / totalSize)) / 100 + minpct);

            }
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                logger.log(Level.FINEST, () -> String.format("Setting jnlptoken in request, '%s'",
                        anonimizeToken(JnlpTokenHolder.getInstance().getJnlpToken())));
                connection.setRequestProperty("jnlptoken", JnlpTokenHolder.getInstance().getJnlpToken());
                connection.setRequestProperty("userId", JnlpTokenHolder.getInstance().getUserId());
                // 1 MiB read buffer; progress is reported after every read.
                byte[] buf = new byte[1024 * 1024];
                try (InputStream is = connection.getInputStream()) {
                    int count;
                    while ((count = is.read(buf)) != -1) {
                        readbytes += count;
                        if (totalSizeUnknown) {
                            downloadListener.progress(url, null, readbytes, -1, (minpct + (maxpct - minpct) * (100 * i / todownload.size())) / 100 + minpct);
                        } else {
                            downloadListener.progress(url, null, readbytes, totalSize, (int) (minpct + (maxpct - minpct) * (100 * readbytes / totalSize)) / 100 + minpct);
                        }
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Received unexpected: " + e.getClass() + ": " + e.getMessage(), e);
            }
            i++;
            // After the last URL, progress is set to exactly maxpct.
            if (i == todownload.size()) {
                downloadListener.progress(url, null, 0, totalSize, maxpct);
            }
        }

    }

    /**
     * Null or empty tokens are logged as they are; any other value is replaced by a placeholder,
     * so the token itself does not reach these log lines.
     */
    private static String anonimizeToken(String jnlpToken) {
        return jnlpToken != null && !"".equals(jnlpToken) ? "[jnlpToken]" : jnlpToken;
    }
}
