/*
 * Tests splitting a scope string into tokens and collecting group names from scope tokens.
 * scopeToList is expected to split on runs of whitespace outside double quotes. Quoted segments
 * stay inside one token with their quotes, and leading and trailing space is dropped.
 * scopeToGroups is expected to gather names from both member-of-groups: and
 * applied-permissions/groups: tokens.
 */
package org.jalrenor.access.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TokenScopeUtilsTest {

    @Test(dataProvider = "validScopesProvider")
    public void testScopeToList(String scope, List<String> expectedList) {
        List<String> scopeTokens = TokenScopeUtils.scopeToList(scope);
        // List equality is ordered, so the tokens must come back in input order.
        Assert.assertEquals(expectedList, scopeTokens);
    }

    @Test(dataProvider = "lessSimpleGroups")
    public void testLessSimpleAddGroups(String scopeToken, Set<String> groupNames) {
        // Copying into a HashSet makes the check ignore order and duplicates, so a group named in
        // two tokens counts once.
        HashSet<String> actualGroups = new HashSet<>(TokenScopeUtils.scopeToGroups(scopeToken));
        Assert.assertEquals(actualGroups, groupNames);
    }

    @DataProvider
    public Object[][] validScopesProvider () {

        // Null and empty scopes both give an empty list, not null. In the quoted rows, 'g1,g2 with
        // space,g3' stays inside one token because its spaces are within quotes, and commas never
        // split a token. The padded row, with leading, doubled and trailing spaces, must give the
        // same three tokens as the single-spaced row. The last rows change the token order and mix
        // quoted and unquoted values, checking that quoting is handled wherever the token sits.
        return new Object[][] {
                new Object[]{ null, new ArrayList<>() },
                new Object[]{ "", new ArrayList<>() },
                new Object[]{ "api/* member-of-groups:g1,g2,g3 jfrt@localhost:admin",
                    Stream.of("api/*", "member-of-groups:g1,g2,g3", "jfrt@localhost:admin").collect(Collectors.toList())},
                new Object[]{ "api/* member-of-groups:\"g1,g2 with space,g3\" jfrt@localhost:admin",
                        Stream.of("api/*", "member-of-groups:\"g1,g2 with space,g3\"", "jfrt@localhost:admin").collect(Collectors.toList())},
                new Object[]{ "  api/*   member-of-groups:\"g1,g2 with space,g3\"  jfrt@localhost:admin ",
                    Stream.of("api/*", "member-of-groups:\"g1,g2 with space,g3\"", "jfrt@localhost:admin").collect(Collectors.toList())},
                new Object[]{ "api/* member-of-groups:\"g1,g2 with space,g3\" jfrt@localhost:\"admin,john lennon\"",
                        Stream.of("api/*", "member-of-groups:\"g1,g2 with space,g3\"", "jfrt@localhost:\"admin,john lennon\"").collect(Collectors.toList())},
                new Object[]{ "api/*:api1,api2 member-of-groups:\"g1,g2 with space,g3\" jfrt@localhost:\"admin,john lennon\"",
                        Stream.of("api/*:api1,api2", "member-of-groups:\"g1,g2 with space,g3\"", "jfrt@localhost:\"admin,john lennon\"").collect(Collectors.toList())},
                new Object[]{ "api/*:\"api1,api2,api3 with space\" member-of-groups:\"g1,g2 with space,g3\" " +
                        "jfrt@localhost:\"admin,john lennon\"",
                        Stream.of("api/*:\"api1,api2,api3 with space\"", "member-of-groups:\"g1,g2 with space,g3\"", "jfrt@localhost:\"admin,john lennon\"")
                        .collect(Collectors.toList())},
                new Object[]{ "member-of-groups:\"g1,g2 with space,g3\" api/*:\"api1,api2,api3 with space\" " +
                        "jfrt@localhost:\"admin,john lennon\"",
                        Stream.of("member-of-groups:\"g1,g2 with space,g3\"", "api/*:\"api1,api2,api3 with space\"", "jfrt@localhost:\"admin,john lennon\"")
                        .collect(Collectors.toList())},
                new Object[]{ "member-of-groups:\"g1,g2,g3\" api/*:\"api1,api2,api3\" jfrt@localhost:admin",
                        Stream.of("member-of-groups:\"g1,g2,g3\"", "api/*:\"api1,api2,api3\"", "jfrt@localhost:admin")
                        .collect(Collectors.toList())}
        };
    }

    @DataProvider
    public static Object[][] lessSimpleGroups() {
        // g2 appears in both tokens of the second row and g1 in both tokens of the third, yet each
        // is expected once. The wildcard '*' is kept as a literal group name.
        return new Object[][]{
                {"member-of-groups:g1 applied-permissions/groups:g2",  Sets.newLinkedHashSet(Arrays.asList("g1", "g2"))},
                {"member-of-groups:g1,g2 applied-permissions/groups:g2,g3", Sets.newLinkedHashSet(Arrays.asList("g1", "g2", "g3"))},
                {"applied-permissions/groups:g1 member-of-groups:g1,g2,g3", Sets.newLinkedHashSet(Arrays.asList("g1", "g2", "g3"))},
                {"applied-permissions/groups:*", Sets.newLinkedHashSet(List.of("*"))},


        };
    }
}
