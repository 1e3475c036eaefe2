/*
 * Keeps the token and the list exactly as passed, without copying the list.
 */
package model;

import java.util.List;

/**
 * What getAllAlerts hands to Dart: the FCM token and every stored message.
 */
public class BugReport {
    private String token;
    private List<PushMessage> alerts;

    public BugReport(String token, List<PushMessage> alerts) {
        this.token = token;
        this.alerts = alerts;
    }
}
