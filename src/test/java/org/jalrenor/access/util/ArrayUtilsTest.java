/*
 * Checks that concatenate joins two byte arrays, first then second, when either or both are empty.
 * Also checks that toBytes maps each ASCII char to the byte of the same value.
 */
package org.jalrenor.access.util;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ArrayUtilsTest {

    @Test
    public void testConcatenate() throws Exception {
        Assert.assertEquals(ArrayUtils.concatenate(new byte[0], new byte[0]), new byte[0]);
        Assert.assertEquals(ArrayUtils.concatenate(new byte[]{0, 1, 2, 3}, new byte[0]), new byte[]{0, 1, 2, 3});
        Assert.assertEquals(ArrayUtils.concatenate(new byte[0], new byte[]{0, 1, 2, 3}), new byte[]{0, 1, 2, 3});
        Assert.assertEquals(ArrayUtils.concatenate(new byte[]{0, 1}, new byte[]{2, 3}), new byte[]{0, 1, 2, 3});
    }

    @Test
    public void testToBytes() throws Exception {
        Assert.assertEquals(ArrayUtils.toBytes(new char[0]), new byte[0]);
        char[] chars = {'a', 'b', 'c'};
        Assert.assertEquals(ArrayUtils.toBytes(chars), new byte[]{'a', 'b', 'c'});
        // Verifies that toBytes leaves its input array unchanged rather than clearing it.
        Assert.assertEquals(chars, new char[]{'a', 'b', 'c'});
    }
}
