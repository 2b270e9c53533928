/*
 * Stand-in for Google Play services' advertising-id client, which no registry here serves.
 * Only the members that GSNTracker calls. The id is a random UUID made once per process and
 * then kept, as a device keeps its advertising id. Left out of the library's jar: a game
 * brings the real client.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(DEVICE_ID);
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
