/*
 * Checks that Logger writes nothing by default, that enableAllLogs lets debug output through to
 * Android's log, and that restoreLogLevel silences it again. ShadowLog captures what reaches the
 * log.
 */
package com.cmcc.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  @Test
  public void logsNothingUntilAllLogsAreEnabled() {
    // Logger's level is set through static calls, so the test first restores the default and
    // clears earlier output.
    Logger.restoreLogLevel();
    ShadowLog.clear();
    Logger.logDebug("debug");
    Logger.logErrorMessage("error");
    assertTrue(ShadowLog.getLogs().isEmpty());
    assertFalse(Logger.isLogLevelChanged());

    Logger.enableAllLogs();
    assertTrue(Logger.isLogLevelChanged());
    Logger.logDebug("debug");
    assertEquals(Log.DEBUG, ShadowLog.getLogs().get(0).type);
    assertEquals("debug", ShadowLog.getLogs().get(0).msg);

    Logger.restoreLogLevel();
    assertFalse(Logger.isLogLevelChanged());
    Logger.logWarn("warn");
    // Only the debug line written while all logs were enabled is present; the warning after
    // restoring is not.
    assertEquals(1, ShadowLog.getLogs().size());
  }
}
