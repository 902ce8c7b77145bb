package app.melnorex;

import android.content.Context;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.robolectric.util.ReflectionHelpers;

/**
 * An HTTPS server on localhost with a certificate that the client trusts; the server list, the
 * default server included, points at it, and the list counts as just refreshed.
 */
public final class LocalCloud {
    private static final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();

    public static MockWebServer start(Context context) throws IOException {
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
        // Replaces the process-wide default for HttpsURLConnection, so every later HTTPS
        // connection trusts only this certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        String url = "https://localhost:" + server.getPort();
        // Set on the current CloudPrefs singleton; once AppState clears it, start must be called
        // again.
        ReflectionHelpers.setField(CloudPrefs.getInstance(), "defaultServer", url);
        context.getSharedPreferences("bd.connect", 0).edit()
                .putString("dispatch_list", new JSONArray().put(url).toString())
                .putLong("dispatch_last_refresh_time", DateTimeUtils.currentTimeMillis())
                .commit();
        return server;
    }
}
