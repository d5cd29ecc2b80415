package com.dalderio.gatekeeper;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/** Texts for the message keys the Gatekeeper throws, from messages.properties. */
@Service
public class TextService {

    private final ResourceBundle messages = ResourceBundle.getBundle("messages");

    public String getText(GatekeeperException e) {
        return MessageFormat.format(getText(e.getMessage()), e.getArgs().stream().map(String::valueOf).toArray());
    }

    public String getText(String key) {
        try {
            return messages.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }
}
