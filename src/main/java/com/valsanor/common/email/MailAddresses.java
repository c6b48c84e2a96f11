/*
 * Holds the sender address and name plus three recipient lists for one mail. The lists start
 * empty, and the getters return the live lists, so callers add Cc and Bcc entries through
 * getCcRecipients() and getBccRecipients().
 */
package com.valsanor.common.email;

import java.util.ArrayList;
import java.util.List;

/**
 * Sender and recipients (To, Cc, Bcc) of one mail.
 */
public class MailAddresses {

    private String sender;
    private String senderName;
    private List<String> toRecipients = new ArrayList<>();
    private List<String> ccRecipients = new ArrayList<>();
    private List<String> bccRecipients = new ArrayList<>();

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public List<String> getToRecipients() {
        return toRecipients;
    }

    /**
     * Appends without checking for null or duplicates, so an address added twice appears twice.
     */
    public void addToRecipient(String recipient) {
        toRecipients.add(recipient);
    }

    public List<String> getCcRecipients() {
        return ccRecipients;
    }

    public List<String> getBccRecipients() {
        return bccRecipients;
    }
}
