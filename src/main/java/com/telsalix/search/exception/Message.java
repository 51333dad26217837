package com.telsalix.search.exception;

import com.telsalix.search.model.ValidateParams;

import io.javalin.http.Context;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns translated message based on locale
 */
public class Message {

    private static final Logger LOGGER = LoggerFactory.getLogger(Message.class);

    /**
     * Call with valid locale from session or header
     */
    private final Locale locale;

    /**
     * Constructor
     *
     * @param locale desired
     */
    private Message(final Locale locale) {
        this.locale = locale;
    }

    public static String decode(final String message) {
        Message messages = new Message(Locale.ENGLISH);
        return messages.decodeMessage(message);
    }

    /**
     * Decodes message Key^param0^param1, will be used as format for final message.
     * IE. format: hs.key=Only {0} elements allowed for {1}
     * will become: Only 1 elements allowed for blah
     *
     * @param message encoded with parameters
     * @return decoded with parameters inserted
     */
    public static String decode(final Context context, final String message) {
        Message messages = new Message(ValidateParams.locale(context));
        return messages.decodeMessage(message);
    }

    private String decodeMessage(final String message) {
        ResourceBundle lang = ResourceBundle.getBundle("Messages", locale);
        // Text without the "hs." prefix is returned unchanged, so plain messages pass through
        // untranslated.
        if (!message.startsWith("hs.")) {
            LOGGER.warn("Message has no translation: " + message);
            return message;
        }
        if (!message.contains("^")) {
            return lang.getString(message);
        }
        // Get parameters from string to be used in format
        String[] parts = message.split("\\^");
        String[] values = Arrays.copyOfRange(parts, 1, parts.length);
        // Get message
        String key = parts[0];
        String translatedFormat = lang.getString(key);
        if (StringUtils.isEmpty(translatedFormat)) {
            return lang.getString(message);
        }
        // Check that the format has a placeholder for the last usable parameter
        int countLeft = getContainCharCount(translatedFormat, "{");
        int countRight = getContainCharCount(translatedFormat, "}");
        // Counting "{" and "}" gives the number of placeholders, assuming the format has no nested
        // or quoted braces.
        int count = Math.min(countLeft, countRight);
        // With two values and placeholders {0} and {1}, the last usable ID is "{1}"; with no
        // values it becomes "{-1}" and fails the check.
        int lastCount = Math.min(values.length, count);
        String lastID = "{" + (lastCount - 1) + "}";
        // Formatting only goes ahead when the format has a placeholder for the last parameter it
        // can fill.
        if (translatedFormat.contains(lastID)) {
            MessageFormat messageFormat = new MessageFormat(translatedFormat, locale);
            return messageFormat.format(values);
        } else {
            return "Format error, expected: " + lastID + " but got:" + translatedFormat;
        }
    }

    private int getContainCharCount(final String txt, final String ch ) {
        int count = 0;
        for (int i = 0; i < txt.length(); i++) {
            if (txt.charAt(i) == ch.charAt(0)) {
                count++;
            }
        }
        return count;
    }
}
