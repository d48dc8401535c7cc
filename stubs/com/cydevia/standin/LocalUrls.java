// Stand-in for name resolution of the app's fixed server hosts: sends their http/https URLs to local servers on 127.0.0.1.
package com.cydevia.standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;

/**
 * redirect(host, localBase) makes every later http or https URL whose host is host open as
 * localBase followed by the URL's path and query, over plain HTTP (for example
 * "https://docs.google.com/uc?id=1" with localBase "http://127.0.0.1:8080" opens
 * "http://127.0.0.1:8080/uc?id=1"). The connection is the JDK's HttpURLConnection. Every other URL,
 * and every other protocol, is opened by the JDK's own handlers.
 *
 * The factory is JVM-wide and can be set only once, while each Robolectric sandbox loads this class
 * again in its own class loader. So the first call installs the factory, later calls from any class
 * loader see it installed (a system property), and the mapping itself lives in system properties
 * ("standin.redirect." + host), which the one installed factory reads on every connection. Install
 * it before anything else sets a URLStreamHandlerFactory; a second factory is refused by the JDK.
 */
public final class LocalUrls {
    static final String PROPERTY_PREFIX = "standin.redirect.";
    static final String INSTALLED_PROPERTY = "standin.redirect-factory-installed";

    private LocalUrls() {
    }

    /**
     * Sends host's http/https URLs to localBase ("http://127.0.0.1:PORT"); a null localBase ends
     * the redirection.
     */
    public static void redirect(String host, String localBase) {
        install();
        String key = PROPERTY_PREFIX + host.toLowerCase(Locale.ROOT);
        if (localBase == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, localBase.endsWith("/") ? localBase.substring(0, localBase.length() - 1) : localBase);
        }
    }

    private static void install() {
        synchronized (System.class) {
            if (System.getProperty(INSTALLED_PROPERTY) != null) {
                return;
            }
            Factory factory;
            try {
                // Made before the factory exists, these URLs keep the JDK's own handlers; URLs built
                // against them as context use those handlers too.
                factory = new Factory(new URL("http://127.0.0.1"), new URL("https://127.0.0.1"));
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            URL.setURLStreamHandlerFactory(factory);
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
    }

    private static final class Factory implements URLStreamHandlerFactory {
        private final URL httpContext;
        private final URL httpsContext;

        Factory(URL httpContext, URL httpsContext) {
            this.httpContext = httpContext;
            this.httpsContext = httpsContext;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if ("http".equalsIgnoreCase(protocol)) {
                return new Handler(httpContext, 80);
            }
            if ("https".equalsIgnoreCase(protocol)) {
                return new Handler(httpsContext, 443);
            }
            return null;
        }

        private final class Handler extends URLStreamHandler {
            private final URL context;
            private final int defaultPort;

            Handler(URL context, int defaultPort) {
                this.context = context;
                this.defaultPort = defaultPort;
            }

            @Override
            protected int getDefaultPort() {
                return defaultPort;
            }

            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return target(u).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                return target(u).openConnection(p);
            }

            /** The URL to open, built on the JDK's handler (local HTTP or the URL itself). */
            private URL target(URL u) throws MalformedURLException {
                String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
                String localBase = System.getProperty(PROPERTY_PREFIX + host);
                if (localBase != null) {
                    return new URL(httpContext, localBase + u.getFile());
                }
                return new URL(context, u.toExternalForm());
            }
        }
    }
}
