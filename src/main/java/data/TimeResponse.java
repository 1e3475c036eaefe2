/*
 * Gson fills time from the reply; a reply without that field leaves it null.
 */
package data;

/**
 * The backend's clock: {"time": "yyyyMMdd HH:mm:ss"}.
 */
public class TimeResponse {
    private String time;

    public String getTime() {
        return time;
    }
}
