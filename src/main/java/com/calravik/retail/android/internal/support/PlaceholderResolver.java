/*
 * Fills placeholders of the form {name} in a template, matching names regardless of case. Values
 * come from an id and a label, a map of values and a map of defaults. Unknown placeholders stay as
 * written.
 */
package com.calravik.retail.android.internal.support;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceholderResolver {
    /**
     * Names may contain letters, digits, hyphen and underscore: {Store_1} matches, {store 1} does
     * not.
     */
    public static Pattern PLACEHOLDER_PATTERN = Pattern.compile("(?i)\\{([a-z\\-_0-9]+)\\}");

    public static String resolve(
            final String template,
            final String placeholderId,
            final String placeholderLabel,
            final Map<String, String> placeholderDefaults,
            final Map<String, String> placeholderValues) {
        if (template == null) {
            return "";
        }
        final Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        final StringBuffer buffer = new StringBuffer(template.length());
        while (matcher.find()) {
            final String originalPlaceholder = matcher.group(1);
            // Map lookups use the lowercased name, so keys must be lowercase: {City} finds the key
            // city, never City.
            final String placeholder = originalPlaceholder.toLowerCase(Locale.US);
            final String replacement;
            // The id and label placeholders take precedence over both maps.
            if ("geofenceid".equals(placeholder) || "beaconid".equals(placeholder)) {
                replacement = placeholderId;
            } else if ("geofencelabel".equals(placeholder) || "beaconlabel".equals(placeholder)) {
                replacement = placeholderLabel;
            } else if (placeholderValues.containsKey(placeholder)) {
                replacement = placeholderValues.get(placeholder);
            } else {
                String placeholderValue = placeholderDefaults.get(placeholder);
                if (placeholderValue == null) {
                    // With no default, the whole match, braces included, is put back, so {unknown}
                    // stays {unknown}.
                    placeholderValue = matcher.group();
                }
                replacement = placeholderValue;
            }
            // quoteReplacement keeps $ and backslash in values literal, so a value like $5 is not
            // read as a group reference.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
