package com.lanrevan.app.view;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lanrevan.app.AppHarness;
import com.lanrevan.app.MainActivity;
import com.lanrevan.app.data.Api;
import com.lanrevan.app.i18n.I18n;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** J25's error paths: a code that is unknown, replaced, expired or used up, as the app words them. */
@RunWith(RobolectricTestRunner.class)
public class PrivateShareClaimErrorsTest {
  @Test public void refusedCodesShowTheirReason() throws Exception {
    MainActivity act = AppHarness.launch().get();
    ShareSteps.openShare(act);
    expect(act, "ZZZZ-ZZZZ", "ps_claim_err_notfound");

    String replaced = create(60, 1, "");
    create(60, 1, replaced);
    expect(act, replaced, "ps_claim_err_disabled");

    String usedUp = create(60, 1, "");
    Api.privateShareClaim(usedUp);   // another device took its one use
    expect(act, usedUp, "ps_claim_err_used_up");

    // A tier of 0 minutes, offered by the server only while the share is made: it is expired at once.
    File overlay = File.createTempFile("share-tier", ".json");
    Files.write(overlay.toPath(), "{\"private_share\":{\"enabled\":true,\"tiers\":[{\"expire_minutes\":0,\"max_uses\":1}]}}".getBytes("UTF-8"));
    StubServer.useData(StubServer.DEFAULT_DATA, overlay.getPath());
    String expired;
    try {
      expired = create(0, 1, "");
    } finally {
      StubServer.useData();
    }
    expect(act, expired, "ps_claim_err_expired");
  }

  /** A share made by another device; returns its code. */
  private static String create(int minutes, int uses, String replace) throws Exception {
    return Api.privateShareCreate(new JSONObject().put("info_hash", "0123456789abcdef0123456789abcdef01234567")
        .put("name", "x.bin").put("total_size", 1).put("expire_minutes", minutes).put("max_uses", uses)
        .put("device_code", "other-device").put("replace_code", replace)).getString("code");
  }

  private static void expect(MainActivity act, String code, String key) {
    ShareSteps.claimInApp(act, code);
    String status = I18n.tr("ps_status_claim_failed", I18n.tr(key));
    assertTrue(key, AppHarness.waitFor(() -> AppHarness.find(act, status) != null, 60000));
    AlertDialog d = ShareSteps.alert(I18n.tr("ps_dlg_claim_failed_title"));
    assertTrue(ShareSteps.inDialog(I18n.tr(key)) != null);
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }
}
