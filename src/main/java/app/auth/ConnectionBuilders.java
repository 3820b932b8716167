package app.auth;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * Connection builders for the endpoints. AppAuth's DefaultConnectionBuilder opens https only.
 */
public final class ConnectionBuilders {
    private static final int TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);

    /**
     * Opens http as well as https, for a server that does not require https.
     */
    public static final ConnectionBuilder custom = uri -> {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        return conn;
    };

    private ConnectionBuilders() {
    }
}
