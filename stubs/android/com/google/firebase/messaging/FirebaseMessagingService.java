// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: an android
// Service the app extends. On creation it calls onNewToken with the install's token (from
// FirebaseInstanceId) when this app has not been given that token before (kept in its own
// SharedPreferences), as the real service does when a token is issued. Messages reach
// onMessageReceived when the host calls it with a RemoteMessage; Google's push service is not rebuilt.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        SharedPreferences prefs = getSharedPreferences("com.google.firebase.messaging", MODE_PRIVATE);
        if (!token.equals(prefs.getString("token", null))) {
            prefs.edit().putString("token", token).commit();
            onNewToken(token);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
