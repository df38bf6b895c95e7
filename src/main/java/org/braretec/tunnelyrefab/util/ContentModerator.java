/*
 * Validates a proposed server name and returns a verdict object instead of throwing, so a caller
 * can show the message as it is. The checks run in a fixed order and the first failure wins: null
 * or whitespace-only, then length, then a blocked-word scan.
 */
package org.braretec.tunnelyrefab.util;

import java.util.List;
import java.util.Locale;

/**
 * Checks names that other players will see in the server lists.
 */
public class ContentModerator {

    public static final int MAX_SERVER_NAME_LENGTH = 32;

    private static final List<String> BLOCKED_WORDS = List.of(
            "fuck", "shit", "bitch", "cunt", "nazi", "porn", "nigger", "faggot");

    public static class ValidationResult {
        public final boolean valid;
        public final String errorMessage;

        private ValidationResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Length counts the raw string, including any leading or trailing spaces. The word scan
     * lowercases with the root locale and matches each blocked word as a substring anywhere in the
     * name.
     */
    public static ValidationResult validateServerName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return new ValidationResult(false, "Server name cannot be empty");
        }
        if (name.length() > MAX_SERVER_NAME_LENGTH) {
            return new ValidationResult(false, "Server name must be " + MAX_SERVER_NAME_LENGTH + " characters or less");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : BLOCKED_WORDS) {
            if (lower.contains(word)) {
                return new ValidationResult(false, "Server name contains a blocked word");
            }
        }
        // A passing result carries a null message, so callers must check valid before using
        // errorMessage.
        return new ValidationResult(true, null);
    }
}
