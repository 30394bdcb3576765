package com.ms.security;

/** Stand-in for the Microsoft VM's permission names. */
public class PermissionID {
  public static final PermissionID SYSSTREAMS = new PermissionID();
  public static final PermissionID USERFILEIO = new PermissionID();
  public static final PermissionID SECURITY = new PermissionID();
}
