package com.caldatro.app.account;

import java.io.Serializable;

/**
 * One message of the api/myMessages list. Serializable so that the list hands it to the detail
 * screen in a Bundle. In the list the sender is the row's title and the text its body.
 */
public class Message implements Serializable {
    private String id;
    private String type;
    private String message;
    private String senderName;
    private String senderId;
    private String agency;
    private boolean read;
    private String time;

    public Message(String id, String type, String message, String senderName, String senderId,
                   String agency, boolean read, String time, String status) {
        this.id = id;
        this.type = type;
        this.message = message;
        this.senderName = senderName;
        this.senderId = senderId;
        this.agency = agency;
        this.read = read;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getAgency() {
        return agency;
    }

    public String getTitle() {
        return senderName;
    }

    public String getBody() {
        return message;
    }

    /**
     * The time as the server sent it, "yyyy-MM-dd HH:mm:ss".
     */
    public String getDate() {
        return time;
    }

    public boolean isRead() {
        return read;
    }
}
