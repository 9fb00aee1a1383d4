/*
 * Checks that renaming a file to a template replaces ${date} with the current local time in
 * yyyyMMddHHmmss form.
 */
package org.jalrenor.access.util;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jalrenor.access.test.TestUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class FileUtilsTest {

    @Test
    public void testRenameFileToTemplate() throws Exception {
        File dir = TestUtils.createCleanTestDir(FileUtilsTest.class);
        try {
            File file = new File(dir, "access.log");
            Assert.assertTrue(file.createNewFile());
            // Starting 100 ms into a fresh second keeps the timestamp read next and the one used
            // by the rename in the same second, as long as both happen within about 900 ms.
            TestUtils.waitForNextRoundSecond(100);
            String date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            FileUtils.renameFileToTemplate(file, "access.${date}.log");
            Assert.assertEquals(dir.list(), new String[]{"access." + date + ".log"});
        } finally {
            // Cleaning in finally leaves the shared temp directory empty even when an assertion
            // fails.
            TestUtils.cleanDir(dir);
        }
    }
}
