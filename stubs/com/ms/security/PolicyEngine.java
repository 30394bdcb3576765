package com.ms.security;

/** Stand-in for the Microsoft VM's security engine: asserting a permission does nothing here. */
public class PolicyEngine {
  public static void assertPermission(PermissionID id) {
  }
}
