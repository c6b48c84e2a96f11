/*
 * Base for mail preparators that fill in the sender and the To, Cc and Bcc lists of a MimeMessage
 * from a MailAddresses object, leaving the content to subclasses. setAddresses must be called
 * before Spring invokes prepare with the message to fill.
 */
package com.valsanor.common.imp.email;

import com.valsanor.common.email.MailAddresses;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * Email MimeMessagePreparator
 * Ορίζει αποστολέα και παραλήπτες στο μήνυμα
 */
abstract public class BasePreparator implements MimeMessagePreparator {

    /**
     * Must be set before prepare runs, because prepare dereferences it without a null check.
     */
    protected MailAddresses addresses;

    @Override
    public void prepare(MimeMessage mimeMessage) throws MessagingException {

        MimeMessageHelper message = new MimeMessageHelper(mimeMessage);

        // Only the sender address is read here; a null sender falls back to a fixed no-reply
        // address with a display name.
        if(this.addresses.getSender() != null) {
            message.setFrom(this.addresses.getSender());
        } else {
            try {
                message.setFrom("noreply@mailer.example", "Mailer");
            } catch (UnsupportedEncodingException e) {
                // The two-argument setFrom can throw UnsupportedEncodingException for the display
                // name, so it is wrapped to fit prepare's MessagingException signature.
                throw new MessagingException("Invalid default mail sender details.", e);
            }
        }
        // Null or empty recipient collections become empty arrays, so these setters never receive
        // null.
        message.setTo(convertToInternetAddress(this.addresses.getToRecipients()));
        message.setCc(convertToInternetAddress(this.addresses.getCcRecipients()));
        message.setBcc(convertToInternetAddress(this.addresses.getBccRecipients()));
    }

    /**
     * @return mail addresses
     */
    public MailAddresses getAddresses() {
        return this.addresses;
    }

    /**
     * @param addresses mail addresses
     */
    public void setAddresses(MailAddresses addresses) {
        this.addresses = addresses;
    }

    /**
     * Each string is parsed by the InternetAddress constructor, which throws AddressException on a
     * malformed address; a bad Cc entry, say, leaves To set but stops prepare before Cc and Bcc.
     */
    private InternetAddress[] convertToInternetAddress(Collection<String> strEmails) throws AddressException {

        if(strEmails != null && !strEmails.isEmpty()) {
            int index = 0;
            // The array is sized from the collection and filled in its iteration order.
            InternetAddress[] internetAddress = new InternetAddress[strEmails.size()];

            for(String email : strEmails) {

                InternetAddress internetAddres = null;
                internetAddres = new InternetAddress(email);

                internetAddress[index] = internetAddres;
                index++;
            }

            return internetAddress;

        } else {
            return new InternetAddress[0];
        }
    }
}
