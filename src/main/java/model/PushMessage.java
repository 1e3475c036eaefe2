/*
 * A mutable holder of one alert, with a getter and a setter for each field; the boxed types let
 * every field be null, the id included. The tests build it positionally, store it through the DAO,
 * load it back by id and serialize it with Gson to pass it in an Intent extra.
 */
package model;

/**
 * An alert pushed by the backend: stored in the "Mensaje" table by MensajeDao and sent to Dart as
 * JSON under these field names.
 */
public class PushMessage {
    /**
     * Row key: the tests load a message by this id, and a push delivered twice with the same id is
     * stored only once.
     */
    private Long id;
    private String image;
    private Boolean isBackground;
    private String subtitle;
    private String title;
    private String message;
    private String type;
    private String subtype;
    private String timestamp;
    /**
     * The tests expect a notification tap to set this true, and updateAllAlerts to set it false on
     * every stored message.
     */
    private Boolean isClicked;

    /**
     * Arguments follow the field order; the tests pass, for example, (5L, "", false, "", "t", "m",
     * "ALERTA", "DEFAULT", "", false).
     */
    public PushMessage(Long id, String image, Boolean isBackground, String subtitle, String title,
                       String message, String type, String subtype, String timestamp, Boolean isClicked) {
        this.id = id;
        this.image = image;
        this.isBackground = isBackground;
        this.subtitle = subtitle;
        this.title = title;
        this.message = message;
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
        this.isClicked = isClicked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Boolean isBackground() {
        return isBackground;
    }

    public void setBackground(Boolean isBackground) {
        this.isBackground = isBackground;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the boxed value, so a null field throws NullPointerException wherever it is unboxed
     * to a boolean.
     */
    public Boolean isClicked() {
        return isClicked;
    }

    public void setClicked(Boolean isClicked) {
        this.isClicked = isClicked;
    }
}
