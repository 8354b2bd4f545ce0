/*
 * An empty public class that declares no fields or methods.
 */
package com.cmcc.sso.util;

public class BaseFileUtils {
}
