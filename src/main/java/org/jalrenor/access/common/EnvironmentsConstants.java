/*
 * Shared string constants naming the DEV and PROD environments.
 */
package org.jalrenor.access.common;

import lombok.experimental.UtilityClass;

/**
 * Lombok makes this class final and blocks instantiation.
 */
@UtilityClass
public class EnvironmentsConstants {
    public static final String DEV = "DEV";
    public static final String PROD = "PROD";
}
