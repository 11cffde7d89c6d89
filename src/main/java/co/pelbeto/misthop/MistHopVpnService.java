/*
 * Runs as a foreground service that holds at most one tunnel descriptor. Any start intent other
 * than STOP, including the null intent of a sticky restart, shows the notification, establishes
 * the tunnel once, and then publishes the connected state through MistHopCore and
 * MainActivity.notifyState. STOP, or a failed establish, calls stopSelf, and onDestroy closes the
 * descriptor and publishes the disconnected state.
 */
package co.pelbeto.misthop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

/** Holds the tunnel for MainActivity: START brings it up, STOP takes it down. */
public class MistHopVpnService extends VpnService {

    /**
     * The tunnel is non-null only while established, and repeated start commands reuse it instead
     * of building another.
     */
    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "co.pelbeto.misthop.STOP".equals(intent.getAction())) {
            // onDestroy closes the tunnel and reports the disconnected state.
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists adds no second channel, so repeated starts
        // can run this.
        nm.createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, "vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("MistHop")
                .setContentText(MistHopCore.currentNode)
                .build());
        if (tunnel == null) {
            try {
                tunnel = new Builder()
                        .setSession("MistHop")
                        .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                        .establish();
            } catch (IOException ignored) {}
        }
        // establish gives null when the app is not prepared or was revoked: there is no tunnel.
        if (tunnel == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        MistHopCore.connected = true;
        MainActivity.notifyState(true, MistHopCore.currentNode);
        // After START_STICKY the system may restart the service with a null intent, which takes
        // the start path above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (tunnel != null) {
            try { tunnel.close(); } catch (IOException ignored) {}
            // Nulling the field keeps a later onDestroy or start from using the closed descriptor.
            tunnel = null;
        }
        MistHopCore.connected = false;
        MainActivity.notifyState(false, null);
        super.onDestroy();
    }
}
