// Stand-in for the support library's NotificationCompat: its Builder is the framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        /**
         * This needs API 26, unlike the library's Builder, which also runs on older versions.
         */
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }
    }
}
