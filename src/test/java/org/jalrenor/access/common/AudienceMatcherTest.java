/*
 * Checks AudienceMatcher.match against audiences in the name@id form, the name@* id wildcard and
 * the bare * wildcard. A match returns the matching entry itself; a null service id, an empty
 * audience or no matching entry returns an empty Optional.
 */
package org.jalrenor.access.common;

import com.google.common.collect.Lists;

import java.util.Collections;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The class-level Test annotation makes every public method a TestNG test.
 */
@Test
public class AudienceMatcherTest {

    public void refuseEmptyServiceId() {
        Assert.assertFalse(AudienceMatcher.match(null, Collections.singletonList("a")).isPresent());
    }

    public void emptyAudienceNeverMatches() {
        Assert.assertFalse(AudienceMatcher.match(new ServiceId("jf-mc", "123"), Collections.singletonList("")).isPresent(), "");
    }

    public void matchExactMatch() {
        Assert.assertEquals(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Collections.singletonList("jf-bt@123")).get(), "jf-bt@123");
    }

    public void matchWithWildcards() {
        Assert.assertEquals(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Collections.singletonList("jf-bt@*")).get(), "jf-bt@*");
    }

    public void matchWithAnyAudienceWildcard() {
        Assert.assertEquals(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Collections.singletonList("*")).get(), "*");
    }

    public void matchWithMultipleList() {
        // The first, non-matching entry is skipped and the later exact entry is returned.
        Assert.assertEquals(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Lists.newArrayList("jf@456", "jf-bt@123")).get(), "jf-bt@123");
    }

    public void noMatchWithSingleList() {
        Assert.assertFalse(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Collections.singletonList("jf@456")).isPresent());
    }

    public void noMatchWithMultiList() {
        // A wildcard id does not help a different name: jf-rt@* does not match jf-bt.
        Assert.assertFalse(AudienceMatcher.match(new ServiceId("jf-bt", "123"), Lists.newArrayList("jf@456", "jf-rt@*")).isPresent());
    }
}
