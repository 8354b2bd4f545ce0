/*
 * Checks OperatorHelper under Robolectric: its static checks that sort IMSIs by operator, and, for
 * helpers built on the test application context, whether the SIM is mobile and which operator type
 * code comes back. Tests install one or two IMSIs through DeviceSetup.sims, then build a new
 * helper for each assertion, so every result reflects the SIMs set up at that point.
 */
package com.cmcc.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cmcc.sso.DeviceSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OperatorHelperTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void tellsTheOperatorOfEachSim() {
    // These IMSIs differ only in their fourth and fifth digits, so the static checks tell
    // operators apart by those digits alone.
    assertTrue(OperatorHelper.isMobileImsi("460071234567890"));
    assertFalse(OperatorHelper.isMobileImsi("460011234567890"));
    assertTrue(OperatorHelper.isUnicomImsi("460011234567890"));
    assertTrue(OperatorHelper.isTelecomImsi("460031234567890"));

    DeviceSetup.sims(context, "460001234567890");
    assertTrue(new OperatorHelper(context).isMobileSim());
    assertEquals(0, new OperatorHelper(context).getOperatorType());
  }

  @Test
  public void operatorTypeOfTwoSims() {
    DeviceSetup.sims(context, "460011234567890", "460021234567890");
    assertFalse(new OperatorHelper(context).isMobileSim());
    // Each pair of IMSIs maps to a code of its own: this pair gives 2, the next gives 3.
    assertEquals(2, new OperatorHelper(context).getOperatorType());

    DeviceSetup.sims(context, "460001234567890", "460071234567890");
    assertEquals(3, new OperatorHelper(context).getOperatorType());
  }

  @Test
  public void operatorTypeIsUnknownWithoutTheSimsOrThePermission() {
    // No SIMs have been installed yet in this test, so the code is -1.
    assertEquals(-1, new OperatorHelper(context).getOperatorType());
    DeviceSetup.sims(context, "460001234567890", "460031234567890");
    assertEquals(1, new OperatorHelper(context).getOperatorType());

    // With the phone-state permission revoked, the same two SIMs now give -1 and a non-mobile
    // answer.
    shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
    assertEquals(-1, new OperatorHelper(context).getOperatorType());
    assertFalse(new OperatorHelper(context).isMobileSim());
  }
}
