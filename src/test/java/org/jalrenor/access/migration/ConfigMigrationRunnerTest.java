/*
 * Tests ConfigMigrationRunner.migrateIfNeeded against mocked configs, versions and converters. The
 * runner reads the config's current version and does nothing when that version is the latest.
 * Otherwise it walks the versions in allVersions that come after the current one. For each such
 * version it runs every converter on the config, then records the new version and saves. Each test
 * checks its result only through Mockito verify calls on the mocks.
 */
package org.jalrenor.access.migration;

import java.util.Arrays;
import java.util.Collections;

import org.jalrenor.access.migration.api.MigratableConfig;
import org.jalrenor.access.migration.api.MigratableConfigConverter;
import org.jalrenor.access.migration.api.MigratableConfigVersion;
import org.testng.annotations.Test;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConfigMigrationRunnerTest {

    @Test
    public void testNoMigrationNeeded() throws Exception {
        MigratableConfigVersion currentVersion = mock(MigratableConfigVersion.class);
        // With isLatest true the runner must stop here, so allVersions and getConverters need no
        // stubbing.
        when(currentVersion.isLatest()).thenReturn(true);

        MigratableConfig propertiesConfiguration = mock(MigratableConfig.class);
        when(propertiesConfiguration.getConfigVersion()).thenReturn(currentVersion);

        ConfigMigrationRunner migrationRunner = new ConfigMigrationRunner();
        migrationRunner.migrateIfNeeded(propertiesConfiguration);

        // Neither a save nor a version update may happen when the config is already current.
        verify(propertiesConfiguration, never()).save();
        verify(propertiesConfiguration, never()).updateVersion(any());
    }

    @Test
    public void testApplyOneVersion() throws Exception {
        MigratableConfigConverter configConverter = mock(MigratableConfigConverter.class);

        MigratableConfigVersion v200 = mock(MigratableConfigVersion.class);
        // The answer builds a new one-element list on each call to getConverters.
        when(v200.getConverters()).thenAnswer(invocationOnMock -> Collections.singletonList(configConverter));

        MigratableConfigVersion currentVersion = mock(MigratableConfigVersion.class);
        when(currentVersion.isLatest()).thenReturn(false);
        // The current version is listed first. If the runner also applied that entry, it would
        // call updateVersion and save a second time and the times(1) check below would fail.
        when(currentVersion.allVersions()).thenReturn(Arrays.asList(currentVersion, v200));

        MigratableConfig propertiesConfiguration = mock(MigratableConfig.class);
        when(propertiesConfiguration.getConfigVersion()).thenReturn(currentVersion);

        ConfigMigrationRunner migrationRunner = new ConfigMigrationRunner();
        migrationRunner.migrateIfNeeded(propertiesConfiguration);

        // The same config object that was loaded is the one handed to the converter.
        verify(configConverter).convert(propertiesConfiguration);
        verify(propertiesConfiguration, times(1)).save();
        verify(propertiesConfiguration).updateVersion(v200);
    }

    @Test
    public void testApplyMultipleVersions() throws Exception {
        MigratableConfigConverter configConverter1 = mock(MigratableConfigConverter.class);
        MigratableConfigVersion v200 = mock(MigratableConfigVersion.class);
        when(v200.getConverters()).thenAnswer(invocationOnMock -> Collections.singletonList(configConverter1));

        MigratableConfigConverter configConverter2 = mock(MigratableConfigConverter.class);
        MigratableConfigConverter configConverter3 = mock(MigratableConfigConverter.class);
        MigratableConfigVersion v300 = mock(MigratableConfigVersion.class);
        // Both converters of this one version must run against the config.
        when(v300.getConverters()).thenAnswer(invocationOnMock -> Arrays.asList(configConverter2, configConverter3));

        MigratableConfigVersion currentVersion = mock(MigratableConfigVersion.class);
        when(currentVersion.isLatest()).thenReturn(false);
        // Three entries with the current one first mean two migration steps: to v200, then to
        // v300.
        when(currentVersion.allVersions()).thenReturn(Arrays.asList(currentVersion, v200, v300));

        MigratableConfig propertiesConfiguration = mock(MigratableConfig.class);
        when(propertiesConfiguration.getConfigVersion()).thenReturn(currentVersion);

        ConfigMigrationRunner migrationRunner = new ConfigMigrationRunner();
        migrationRunner.migrateIfNeeded(propertiesConfiguration);

        verify(configConverter1).convert(propertiesConfiguration);
        verify(configConverter2).convert(propertiesConfiguration);
        verify(configConverter3).convert(propertiesConfiguration);

        verify(propertiesConfiguration).updateVersion(v200);
        verify(propertiesConfiguration).updateVersion(v300);
        // One save per applied version: v200 and v300 give two, and the current version adds none.
        verify(propertiesConfiguration, times(2)).save();
    }
}
