package com.obriro.workbench.bootstrap;

import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.RepositoryAdmin;
import org.osgi.service.obr.Resolver;
import org.osgi.service.obr.Resource;

/**
 * Deploys the newest version of every bundle the OBR repositories list, once the framework has
 * been bootstrapped.
 */
public class WorkbenchDeployer {

    private static final Logger logger = Logger.getLogger(WorkbenchDeployer.class.getName());

    /**
     * Receives the URLs of the bundles about to be deployed, so they can be downloaded with
     * progress first.
     */
    public interface Cacher {
        void cache(Set<URL> urls);
    }

    /**
     * Returns the count handed back to the caller of bootstrap: one more than reuseCount with
     * reuse, 0 without.
     */
    public int deploy(Cacher cacher, boolean reuse, int reuseCount, BundleContext context) {
        ServiceReference sr = context.getServiceReference(RepositoryAdmin.class.getName());
        RepositoryAdmin obr = (RepositoryAdmin) context.getService(sr);

        // The newest resource of each symbolic name
        Map<String, Resource> newestByName = new TreeMap<>();
        for (Repository repository : obr.listRepositories()) {
            Resource[] all = repository.getResources();
            if (all != null) {
                for (Resource resource : all) {
                    Resource newest = newestByName.get(resource.getSymbolicName());
                    if (newest == null || resource.getVersion().compareTo(newest.getVersion()) > 0) {
                        newestByName.put(resource.getSymbolicName(), resource);
                    }
                }
            }
        }

        Set<String> installed = new HashSet<>();
        for (Bundle bundle : context.getBundles()) {
            installed.add(bundle.getSymbolicName() + ";" + bundle.getVersion());
        }

        final Resolver resolver = obr.resolver();
        Set<URL> urls = new HashSet<>();
        for (Resource resource : newestByName.values()) {
            if (!installed.contains(resource.getSymbolicName() + ";" + resource.getVersion())) {
                logger.fine("Adding " + resource.getSymbolicName() + " " + resource.getVersion());
                resolver.add(resource);
                urls.add(resource.getURL());
            }
        }
        if (!urls.isEmpty()) {
            if (!resolver.resolve()) {
                // an unresolved set is deployed anyway, as bootstrap does
                logger.warning("Unable to resolve all the bundles to deploy");
            }
            for (Resource resource : resolver.getRequiredResources()) {
                urls.add(resource.getURL());
            }
            cacher.cache(urls);
            resolver.deploy(true);
        }
        return reuse ? reuseCount + 1 : 0;
    }
}
