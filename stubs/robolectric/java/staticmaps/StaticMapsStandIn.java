// Stand-in for Google's Static Maps server (outside network): the map picture of a push notification.
package staticmaps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;

public final class StaticMapsStandIn {
    private StaticMapsStandIn() {
    }

    /**
     * Stands in for Google's Static Maps server (outside network): a picture while the property
     * staticmaps.up is set, otherwise an unknown host. Once per JVM, as URL allows one factory.
     */
    public static synchronized void install() {
        if (System.getProperty("staticmaps.installed") != null) {
            return;
        }
        System.setProperty("staticmaps.installed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!Boolean.getBoolean("staticmaps.up") || !url.getPath().equals("/maps/api/staticmap")) {
                    throw new UnknownHostException(url.getHost());
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // Always a blank 40x40 PNG, whatever size, centre or markers are asked; Google's
                // server draws the requested map.
                ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
                return new HttpURLConnection(url) {
                    public void connect() { }
                    public void disconnect() { }
                    public boolean usingProxy() { return false; }
                    public InputStream getInputStream() { return new ByteArrayInputStream(png.toByteArray()); }
                };
            }
        });
    }
}
