package kd.epm.eb.formplugin.others;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds where a class is loaded from and reads the manifest of that jar (or class folder), so the
 * helper form can show which build of a part is running.
 */
public class EpmHelperUtils {

    private static final String MANIFEST = "META-INF/MANIFEST.MF";

    public static String getManifestString(String className) {
        return getManifestString(className, null);
    }

    /**
     * The manifest of the jar or class folder that holds the class, as "name: value" lines. Each
     * place the class is found on the class path is handed to the consumer (if any), in class-path
     * order; the manifest shown is the one of the first place.
     */
    public static String getManifestString(String className, Consumer<URL> urlConsumer) {
        if (StringUtils.isBlank(className)) {
            return "class is empty";
        }
        // Example: "a.b.C" becomes "a/b/C.class". Only dots are replaced, so a nested class needs
        // its "$" name.
        String resourceName = className.trim().replace('.', '/') + ".class";
        List<URL> urls = new ArrayList<>(1);
        try {
            // The thread's context loader is tried first. This class's loader is used when the
            // thread has none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = EpmHelperUtils.class.getClassLoader();
            }
            Enumeration<URL> resources = loader.getResources(resourceName);
            while (resources.hasMoreElements()) {
                urls.add(resources.nextElement());
            }
        } catch (IOException e) {
            return "class not readable: " + className + ", " + e.getMessage();
        }
        if (urls.isEmpty()) {
            return "class not found: " + className;
        }
        // The consumer sees every place found, only after at least one was found, though only the
        // first manifest is read.
        if (urlConsumer != null) {
            urls.forEach(urlConsumer);
        }
        Manifest manifest;
        try {
            manifest = readManifest(urls.get(0), resourceName);
        } catch (IOException e) {
            return "manifest not readable: " + className + ", " + e.getMessage();
        }
        if (manifest == null) {
            return "no manifest: " + className;
        }
        return toString(manifest);
    }

    private static Manifest readManifest(URL classUrl, String resourceName) throws IOException {
        URLConnection connection = classUrl.openConnection();
        if (connection instanceof JarURLConnection) {
            // Caching is off so the jar file is opened afresh rather than taken from the JDK's
            // shared jar cache.
            connection.setUseCaches(false);
            return ((JarURLConnection) connection).getManifest();
        }
        String text = classUrl.toString();
        // For a class folder the resource path is cut off the URL. Example:
        // "…/classes/a/b/C.class" gives "…/classes/META-INF/MANIFEST.MF".
        URL manifestUrl = new URL(text.substring(0, text.length() - resourceName.length()) + MANIFEST);
        try (InputStream in = manifestUrl.openStream()) {
            return new Manifest(in);
        } catch (IOException notThere) {
            // A missing manifest gives null, which is reported as "no manifest" rather than as a
            // read error.
            return null;
        }
    }

    private static String toString(Manifest manifest) {
        List<String> lines = new ArrayList<>(16);
        for (Map.Entry<Object, Object> entry : manifest.getMainAttributes().entrySet()) {
            lines.add(entry.getKey() + ": " + entry.getValue());
        }
        // Main attributes come first, then each named section after a blank line, as in the
        // manifest file layout.
        for (Map.Entry<String, Attributes> section : manifest.getEntries().entrySet()) {
            lines.add("");
            lines.add("Name: " + section.getKey());
            for (Map.Entry<Object, Object> entry : section.getValue().entrySet()) {
                lines.add(entry.getKey() + ": " + entry.getValue());
            }
        }
        return String.join("\n", lines);
    }
}
