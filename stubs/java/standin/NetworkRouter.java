/**
 * Stand-in for the network between the SDK and its servers (the real hosts, their names and their
 * TLS cannot be had here): every http and https address, written in code or set, is opened as a
 * plain http connection to the stand-in server on localhost, which routes by path.
 *
 * URL.setURLStreamHandlerFactory can be set only once per JVM, while several class loaders
 * (Robolectric sandboxes) may call routeTo, so the port and the "installed" mark live in System
 * properties; each routeTo points the one factory at the given port.
 * Characters a URL may not carry raw (non-ASCII, spaces, quotes, braces...) are sent UTF-8
 * percent-encoded, as Android's own HTTP client does.
 */
package standin;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class NetworkRouter {
    private static final String PORT_PROPERTY = "standin.router.port";
    private static final String INSTALLED_PROPERTY = "standin.router.installed";

    public static synchronized void routeTo(int port) {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        if (System.getProperty(INSTALLED_PROPERTY) != null) {
            return;
        }
        System.setProperty(INSTALLED_PROPERTY, "true");
        final URL base;
        try {
            // Made before the factory exists, so it keeps the JDK's own http handler.
            base = new URL("http://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!protocol.equals("http") && !protocol.equals("https")) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            return new URL(base, "http://localhost:" + System.getProperty(PORT_PROPERTY)
                                    + escape(u.getFile())).openConnection();
                        }
                    };
                }
            });
        } catch (Error e) {
            // A factory was already set in this JVM; nothing can replace it.
        }
    }

    private static String escape(String file) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < file.length(); i++) {
            char c = file.charAt(i);
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                out.append(c);
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < file.length() ? i + 2 : i + 1;
                for (byte b : file.substring(i, end).getBytes("UTF-8")) {
                    out.append(String.format("%%%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return out.toString();
    }
}
