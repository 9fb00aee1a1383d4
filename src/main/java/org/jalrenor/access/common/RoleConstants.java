/*
 * Holds the display names of six access roles as shared string constants, in a class that Lombok's
 * @UtilityClass makes final and impossible to instantiate.
 */
package org.jalrenor.access.common;

import lombok.experimental.UtilityClass;

/**
 * Constants for Access Roles.
 */
@UtilityClass
public class RoleConstants {

  public static final String PROJECT_ADMIN = "Project Admin";
  public static final String RELEASE_MANAGER = "Release Manager";
  public static final String SECURITY_MANAGER = "Security Manager";
  public static final String CONTRIBUTOR = "Contributor";
  public static final String VIEWER = "Viewer";
  public static final String DEVELOPER = "Developer";

}
