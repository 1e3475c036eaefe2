/*
 * Gson fills error from the reply's JSON; it stays null when the field is absent.
 */
package data;

/**
 * The backend's answer to an action: {"error": false} when it was done.
 */
public class ActionResponse {
    private Boolean error;

    public Boolean getError() {
        return error;
    }
}
