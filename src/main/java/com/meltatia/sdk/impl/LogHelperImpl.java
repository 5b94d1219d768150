/*
 * The LogHelper that getLogHelper returns; it adds no members.
 */
package com.meltatia.sdk.impl;

import com.meltatia.LogHelper;

public class LogHelperImpl implements LogHelper {
}
