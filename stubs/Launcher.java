// Stand-in for the Java Web Start launcher that embeds the OSGi framework: starts Apache Felix with
// the properties the bundle reads, installs the OBR bundles and target/security.jar, adds the
// repositories given on the command line and calls WorkbenchProgressBootstrapper.bootstrap with a
// listener that prints each call. With --reuse it calls bootstrap again, reusing the framework.
// Run from the project's root after mvn package (see the README):
//   java <--add-exports> -cp target/felix/org.apache.felix.framework-7.0.5.jar:/usr/share/icedtea-web/javaws.jar stubs/Launcher.java [--reuse] REPOSITORY-URL...

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;

import javax.jnlp.DownloadServiceListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class Launcher {

	public static void main(String[] args) throws Exception {
		List<String> repositories = new ArrayList<>(Arrays.asList(args));
		boolean reuse = repositories.remove("--reuse");
		File cacheDir = new File("target/launcher/cache").getAbsoluteFile();

		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/launcher/framework");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", "javax.jnlp,sun.awt,sun.net.www.protocol.http,sun.net.www.protocol.https");
		config.put("obriro.cachehttp.cachedir", cacheDir.getPath());
		config.put("jnlptoken", "stand-in-token");
		config.put("userid", "stand-in-user");
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		BundleContext context = framework.getBundleContext();
		// The OBR API must be there before the repository bundle starts, or it registers no RepositoryAdmin
		context.installBundle(new File("target/felix/org.osgi.service.obr-1.0.2.jar").toURI().toString());
		context.installBundle(new File("target/felix/org.apache.felix.bundlerepository-2.0.10.jar").toURI().toString()).start();
		Bundle bootstrap = context.installBundle(new File("target/security.jar").toURI().toString());
		bootstrap.start();

		Object admin = context.getService(context.getServiceReference("org.osgi.service.obr.RepositoryAdmin"));
		Method addRepository = bootstrap.loadClass("org.osgi.service.obr.RepositoryAdmin").getMethod("addRepository", URL.class);
		for (String repository : repositories) {
			addRepository.invoke(admin, new URL(repository));
		}

		Method bootstrapMethod = bootstrap.loadClass("com.obriro.workbench.bootstrap.WorkbenchProgressBootstrapper")
				.getMethod("bootstrap", DownloadServiceListener.class, boolean.class, int.class);
		int count = (int) bootstrapMethod.invoke(null, new PrintingListener(), false, 0);
		print(context, cacheDir, count);
		if (reuse) {
			count = (int) bootstrapMethod.invoke(null, new PrintingListener(), true, count);
			print(context, cacheDir, count);
		}
		framework.stop();
		framework.waitForStop(10000);
	}

	private static void print(BundleContext context, File cacheDir, int count) {
		String[] states = { "UNINSTALLED", "INSTALLED", "RESOLVED", "STARTING", "STOPPING", "ACTIVE" };
		for (Bundle bundle : context.getBundles()) {
			System.out.println("bundle " + bundle.getSymbolicName() + " " + bundle.getVersion() + " "
					+ states[Integer.numberOfTrailingZeros(bundle.getState())]);
		}
		System.out.println("cache " + new TreeSet<>(Arrays.asList(cacheDir.list())));
		System.out.println("count " + count);
	}

	static class PrintingListener implements DownloadServiceListener {
		public void progress(URL url, String version, long readSoFar, long total, int overallPercent) {
			System.out.println("progress " + url + " " + readSoFar + "/" + total + " " + overallPercent + "%");
		}

		public void validating(URL url, String version, long entry, long total, int overallPercent) {
			System.out.println("validating " + url);
		}

		public void upgradingArchive(URL url, String version, int patchPercent, int overallPercent) {
			System.out.println("upgrading " + url);
		}

		public void downloadFailed(URL url, String version) {
			System.out.println("failed " + url);
		}

		// Called by bootstrap when it ends, as the Web Start listener's own done() is
		void done() {
			System.out.println("done");
		}
	}
}
