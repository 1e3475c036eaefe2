/*
 * Stand-in for Firebase Cloud Messaging's client (it needs Google's servers and Play services):
 * the registration token is minted on this device and kept until deleteToken; both calls answer
 * with Play services' real Tasks. See README.md.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            StringBuilder minted = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 32; i++) {
                minted.append(Character.forDigit(random.nextInt(36), 36));
            }
            token = minted.toString();
        }
        // The task is already complete when returned, unlike Firebase, whose token comes from its
        // servers and completes later.
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
