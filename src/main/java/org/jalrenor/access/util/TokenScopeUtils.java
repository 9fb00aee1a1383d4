package org.jalrenor.access.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the scope claim, a string of entries separated by spaces. A double-quoted part of an
 * entry may hold spaces, for example member-of-groups:"g1,g2 with space".
 */
public final class TokenScopeUtils {

    private static final List<String> GROUP_SCOPE_PREFIXES = List.of("member-of-groups:", "applied-permissions/groups:");

    private TokenScopeUtils() {
    }

    /**
     * Null or blank gives an empty list. Quotes stay in the entries and runs of spaces give no
     * empty entries. An unclosed quote runs to the end of the string.
     */
    public static List<String> scopeToList(String scope) {
        List<String> scopeTokens = new ArrayList<>();
        if (StringUtils.isBlank(scope)) {
            return scopeTokens;
        }
        StringBuilder scopeToken = new StringBuilder();
        boolean inQuotes = false;
        for (char c : scope.toCharArray()) {
            // Spaces inside quotes stay in the entry: a:"x y" b gives the two entries a:"x y" and
            // b.
            if (c == ' ' && !inQuotes) {
                addIfNotEmpty(scopeTokens, scopeToken);
                scopeToken.setLength(0);
            } else {
                if (c == '"') {
                    inQuotes = !inQuotes;
                }
                scopeToken.append(c);
            }
        }
        // Flushes the last entry, which has no trailing space to end it.
        addIfNotEmpty(scopeTokens, scopeToken);
        return scopeTokens;
    }

    private static void addIfNotEmpty(List<String> scopeTokens, StringBuilder scopeToken) {
        if (scopeToken.length() > 0) {
            scopeTokens.add(scopeToken.toString());
        }
    }

    /**
     * The comma-separated group names of the member-of-groups: and applied-permissions/groups:
     * entries, in order and with repeats. A quoted list is unquoted first; "*" is kept as a name.
     */
    public static List<String> scopeToGroups(String scope) {
        List<String> groups = new ArrayList<>();
        for (String scopeToken : scopeToList(scope)) {
            for (String prefix : GROUP_SCOPE_PREFIXES) {
                if (scopeToken.startsWith(prefix)) {
                    // unwrap strips quotes only when both ends carry one, so an unclosed quote
                    // stays on a group name.
                    String groupList = StringUtils.unwrap(scopeToken.substring(prefix.length()), '"');
                    // split drops trailing empty strings: "a,b," gives a and b, ",a" gives "" and
                    // a, and an empty list gives one empty name.
                    groups.addAll(Arrays.asList(groupList.split(",")));
                }
            }
        }
        return groups;
    }
}
