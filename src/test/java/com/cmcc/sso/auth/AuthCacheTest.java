/*
 * Checks AuthCache against the device state that DeviceSetup builds. Each test starts with
 * KeyHandlerNative.a() and GBA enabled. It covers how the login channel follows the network, the
 * SIMs and GBA, and how the account list keeps its last and master users. It also covers the
 * passid-to-msisdn, email and operator maps, and caching the btid and sqn by name, by passid or by
 * sim slot.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cmcc.sso.DeviceSetup;
import com.cmcc.sso.util.PrefsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class AuthCacheTest {
  /**
   * These three IMSIs make getAuthType choose different channels: MOBILE alone on Wi-Fi gives
   * "wapInWifi", and UNICOM alone gives "mannal".
   */
  private static final String MOBILE = "460001234567890";
  private static final String UNICOM = "460011234567890";
  private static final String TELECOM = "460031234567890";
  private static final String PHONE = "13800000000";
  private static final String EMAIL = "user@mail.com";

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Runs before every test, so GBA is enabled unless a test turns it off.
    KeyHandlerNative.a();
    AuthCache.enableGba(context);
  }

  /**
   * The key is stored before updateUserInfo because anAccountWithoutAKeyIsDropped shows that an
   * account without one is not kept.
   */
  private void login(String username, String passid, boolean master, int simId) {
    KeyHandlerNative.putBtid(username, passid, "btid-" + passid);
    AuthCache.updateUserInfo(context, username, passid, master, simId, "sms");
  }

  @Test
  public void loginChannelTurnsFromWapToGbaOnceTheSimIsBootstrapped() {
    DeviceSetup.network(context, -1);
    assertEquals("disabled", AuthCache.getAuthType(context));

    DeviceSetup.sims(context, MOBILE);
    DeviceSetup.network(context, ConnectivityManager.TYPE_MOBILE);
    assertTrue(AuthCache.isWapNetwork(context));
    assertEquals("wap", AuthCache.getAuthType(context));
    assertEquals("gba", AuthCache.getAuthType(context));
    AuthCache.disableGba();
    assertEquals("wap", AuthCache.getAuthType(context));
  }

  @Test
  public void loginChannelWithoutGbaFollowsTheSimsAndWifi() {
    AuthCache.disableGba();
    DeviceSetup.network(context, ConnectivityManager.TYPE_WIFI);
    DeviceSetup.sims(context, MOBILE);
    assertTrue(AuthCache.isDataSmsEnabled(context));
    assertFalse(AuthCache.isWapNetwork(context));
    assertEquals("wapInWifi", AuthCache.getAuthType(context));

    // UNICOM is in slot 0 and MOBILE in slot 1; this gives "datasms", which isAutoLogin accepts,
    // while UNICOM alone gives "mannal", which it rejects.
    DeviceSetup.sims(context, UNICOM, MOBILE);
    assertEquals("datasms", AuthCache.getAuthType(context));
    DeviceSetup.sims(context, UNICOM);
    assertEquals("mannal", AuthCache.getAuthType(context));
    assertFalse(AuthCache.isAutoLogin("mannal"));
    assertTrue(AuthCache.isAutoLogin("datasms"));
  }

  @Test
  public void keepsTheAccountList() {
    login(PHONE, "p1", true, 0);
    login(EMAIL, "p2", false, 0);
    AuthCache.setLastUsername(context, EMAIL);
    assertEquals("p2", AuthCache.getLastUser(context).optString("passid"));
    assertEquals("p1", AuthCache.findUserByName(context, PHONE).optString("passid"));
    assertEquals("p1", AuthCache.getMasterUser(context).optString("passid"));
    assertEquals("p1", AuthCache.getUserBySimId(context, 0).optString("passid"));
    assertTrue(AuthCache.isMasterPhoneUser(context, "p1"));
    assertFalse(AuthCache.isMasterPhoneUser(context, EMAIL));
    assertEquals(0, AuthCache.getSimIdForUser(context, EMAIL));
    // A name that is in no account gives -1, whereas the email account was stored with sim id 0.
    assertEquals(-1, AuthCache.getSimIdForUser(context, "nobody"));

    // Removing the last user moves "last user" back to the remaining account, p1.
    AuthCache.cleanLastUser(context, "p2");
    assertNull(AuthCache.findUserByName(context, EMAIL));
    assertEquals("p1", AuthCache.getLastUser(context).optString("passid"));
    AuthCache.clearAllUsers(context);
    // An empty list is read back as "", and getLastUser then returns null.
    assertEquals("", AuthCache.getUsernameJson(context));
    assertNull(AuthCache.getLastUser(context));
  }

  @Test
  public void masterFlagStaysOnPhoneNumbersAndFollowsTheDefaultSlot() {
    login(EMAIL, "p2", true, 1);
    login(PHONE, "p1", true, 1);
    login("13900000000", "p3", true, 2);
    assertFalse(AuthCache.isMasterPhoneUser(context, "p2"));
    assertTrue(AuthCache.isMasterPhoneUser(context, "p1"));

    DeviceSetup.sims(context, MOBILE, UNICOM);
    ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
    assertEquals("p3", AuthCache.getMasterUser(context).optString("passid"));
  }

  @Test
  public void anAccountWithoutAKeyIsDropped() {
    AuthCache.updateUserInfo(context, PHONE, "p1", true, 0, "sms");
    assertNull(AuthCache.findUserByName(context, PHONE));
    assertEquals("", AuthCache.getUsernameJson(context));
  }

  @Test
  public void mapsPassidsToMsisdnEmailAndOperator() {
    AuthCache.updateUserIds(context, "p1", PHONE, EMAIL, "CMCC");
    assertEquals("p1", AuthCache.getPassid(context, EMAIL));
    assertTrue(AuthCache.isPassidMatch(context, PHONE, "p1"));
    assertFalse(AuthCache.isPassidMatch(context, PHONE, "p2"));
    assertEquals("CMCC", AuthCache.getOperator(context, PHONE));
    // A name with no operator mapping reads back as the string "NULL", not as null.
    assertEquals("NULL", AuthCache.getOperator(context, "nobody"));
  }

  @Test
  public void aMsisdnGivenToAnotherPassidLeavesTheOldOne() {
    login(PHONE, "p1", true, 0);
    AuthCache.updateUserIds(context, "p1", PHONE, "", "CMCC");
    AuthCache.updateUserIds(context, "p9", PHONE, "", "CMCC");
    assertEquals("p9", AuthCache.getPassid(context, PHONE));
    assertNull(AuthCache.findUserByName(context, PHONE));
    assertTrue(AuthCache.getUsernameJson(context).contains("\"simId\":-1"));
  }

  @Test
  public void cachesTheBtidAndSqnOfAnAccount() {
    login(PHONE, "p1", false, 0);
    // The sqn of 12 is stored against the name. It reads back as the string "12" by passid and as
    // the long 12 from getLastUpdateTime. readBtid with no name or passid finds nothing for a
    // non-master account.
    AuthCache.saveBtidSqn(context, PHONE, 12);
    assertEquals("btid-p1", AuthCache.readBtid(context, PHONE, null, 0));
    assertEquals("12", AuthCache.readSqn(context, null, "p1", 0));
    assertEquals(12, AuthCache.getLastUpdateTime(context, PHONE));
    assertNull(AuthCache.readBtid(context, null, null, 0));

    // The KS time is -1 until saveLastUpdateKsTime stores a positive value.
    assertEquals(-1, AuthCache.getLastUpdateKsTime(context, PHONE));
    AuthCache.saveLastUpdateKsTime(context, PHONE);
    assertTrue(AuthCache.getLastUpdateKsTime(context, PHONE) > 0);
  }

  @Test
  public void aMasterAccountAlsoFillsTheSlotsDefaultKey() {
    login(PHONE, "p1", true, 0);
    AuthCache.saveBtidSqn(context, PHONE, 3);
    assertEquals("btid-p1", AuthCache.readBtid(context, null, null, 0));
  }

  @Test
  public void twoOtherSimsFillTheSharedKeyOnlyFromTheCurrentSlot() {
    DeviceSetup.sims(context, UNICOM, TELECOM);
    AuthCache.updateBtidCache(context, null, null, "b2", 5, 2);
    assertNull(AuthCache.readBtid(context, null, null, -1));
    AuthCache.updateBtidCache(context, null, null, "b1", 5, 1);
    assertEquals("b1", AuthCache.readBtid(context, null, null, -1));
  }

  @Test
  public void lastUpdateTimeTakesTheNameOnlyWithin5000OfThePassid() {
    AuthCache.updateUserIds(context, "p1", PHONE, "", "CMCC");
    PrefsStore.putLong(context, "p1", 10000);
    PrefsStore.putLong(context, PHONE, 12000);
    assertEquals(12000, AuthCache.getLastUpdateTime(context, PHONE));
    PrefsStore.putLong(context, PHONE, 20000);
    assertEquals(10000, AuthCache.getLastUpdateTime(context, PHONE));
    PrefsStore.putLong(context, PHONE, 9000);
    assertEquals(10000, AuthCache.getLastUpdateTime(context, PHONE));
  }
}
