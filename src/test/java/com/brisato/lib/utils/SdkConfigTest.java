/*
 * Checks how SdkConfig.loadConfig turns a nibirusdk.config asset into fields, and how PrefsStore
 * stores and reads values. withConfig packs a given text into a temporary zip laid out like an app
 * package. It wraps the application so getAssets serves that zip, which lets each test feed its
 * own config text. The parsing test reuses one SdkConfig across several loads, so its later
 * asserts also show which fields a new load resets. PrefsStore is checked with a real context,
 * where two stores of the same name share values, and with a null context, where writes are
 * dropped and reads fall back.
 */
package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.view.KeyEvent;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SdkConfig's parsing rules, and PrefsStore. */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest
{
  /** A context whose assets hold only nibirusdk.config with the given text. */
  private static Context withConfig(String text) throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    File zip = File.createTempFile("config", ".zip", app.getCacheDir());
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
    {
      // AssetManager finds an archive's assets under entries prefixed with assets/, so the entry
      // needs that prefix to be found by its plain name.
      out.putNextEntry(new ZipEntry("assets/nibirusdk.config"));
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    AssetManager assets = new AssetManager();
    assets.addAssetPath(zip.getPath());
    // Only getAssets is overridden; every other call, such as getCacheDir, still goes to the real
    // application.
    return new ContextWrapper(app)
    {
      @Override
      public AssetManager getAssets()
      {
        return assets;
      }
    };
  }

  @Test
  public void shippedConfigGivesThePlainDefaults()
  {
    SdkConfig config = new SdkConfig();
    // Reads the config shipped in the app's own assets, and loadConfig reports success by
    // returning true.
    assertTrue(config.loadConfig(RuntimeEnvironment.getApplication()));
    assertFalse(config.DEBUG || GlobalLog.DEBUG);
    // 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
    assertEquals(30 * 60 * 1000L, config.intervalTime);
    assertEquals("N0000", config.channelCode);
    assertTrue(config.fullScreenMode && config.checkDriver && config.autoShowGuide && config.autoLoadMouse);
    assertFalse(config.autoCheckConn || config.supportLr2);
    assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, config.backBtnKey);
    assertEquals(1, config.sdkMode);
  }

  @Test
  public void linesCommentsFlagsRangesAndKeys() throws Exception
  {
    SdkConfig config = new SdkConfig();
    // Lines starting with #, including a commented key, are skipped; spaces around key and value
    // are dropped and the value stops at the next =, so "channel_code = C1=C2" yields C1.
    assertTrue(config.loadConfig(withConfig("# comment\n#channel_code=X\nchannel_code = C1=C2\nclass_version=\n"
      + "checktime=5\nbrisato_check_time=0\nupdate_time=x\nenable_touch_config=yes\nuse_btn_start=1\n"
      + "sdk=google\nback_btn=back\nsupport_lr2=1\nsupport_lr2=0\n")));
    assertEquals("C1", config.channelCode);
    // The empty class_version value leaves brisatoCode at 1.
    assertEquals(1, config.brisatoCode);
    // Without debug=1, checktime=5 does not apply and the interval stays at 30 minutes; compare
    // the second load below.
    assertEquals(30 * 60 * 1000L, config.intervalTime);
    // forceCheckTime is a tenth of the interval: 1,800,000 / 10 = 180,000 ms, three minutes.
    assertEquals(config.intervalTime / 10, config.forceCheckTime);
    // brisato_check_time=0 is likewise not applied here, so the show time stays at 60 minutes.
    assertEquals(60 * 60 * 1000L, config.checkShowTime);
    // update_time=x is not a number, so updateTipTime keeps 720 minutes, 43,200,000 ms.
    assertEquals(720 * 60 * 1000L, config.updateTipTime);
    assertTrue(config.enableTouchConfig);
    // support_lr2 appears twice, and the later 0 wins over the earlier 1.
    assertFalse(config.fullScreenMode || config.autoLoadMouse || config.supportLr2);
    // sdk=google selects mode 2, and back_btn=back maps to KEYCODE_BACK.
    assertEquals(2, config.sdkMode);
    assertEquals(KeyEvent.KEYCODE_BACK, config.backBtnKey);

    // The same object is loaded again; debug=1 sets both config.DEBUG and the static
    // GlobalLog.DEBUG, and with it the same checktime=5 and brisato_check_time=0 now apply: 5
    // minutes is 300,000 ms and the show time becomes 0.
    assertTrue(config.loadConfig(withConfig("debug=1\nchecktime=5\nbrisato_check_time=0\nsdk=Google\nback_btn=start\n")));
    assertTrue(config.DEBUG && GlobalLog.DEBUG);
    assertEquals(5 * 60 * 1000L, config.intervalTime);
    assertEquals(0, config.checkShowTime);
    // sdk=Google does not match the lowercase value, so the mode falls back to 1.
    assertEquals(1, config.sdkMode);
    assertEquals(KeyEvent.KEYCODE_BACK, config.backBtnKey);

    assertTrue(config.loadConfig(withConfig("sdk=brisato_google\n")));
    assertEquals(3, config.sdkMode);
    // This load has no back_btn line and the key is BUTTON_SELECT again, so a load does not keep
    // the previous load's key.
    assertEquals(KeyEvent.KEYCODE_BUTTON_SELECT, config.backBtnKey);
    // A file with only a comment and a key with an empty value counts as a failed load.
    assertFalse(config.loadConfig(withConfig("# nothing\nkey=\n")));
    // A null context makes loadConfig return false rather than throw.
    assertFalse(config.loadConfig(null));
  }

  @Test
  public void prefsStoreKeepsValuesAndFallsBackWithoutContext()
  {
    // Values are written through one store and read through a second store of the same name, so
    // they must outlive the instance.
    PrefsStore store = new PrefsStore(RuntimeEnvironment.getApplication(), "test");
    store.putString("s", "v");
    store.putInt("i", 3);
    store.putLong("l", 4L);
    PrefsStore again = new PrefsStore(RuntimeEnvironment.getApplication(), "test");
    assertEquals("v", again.getString("s"));
    assertEquals(3, again.getInt("i"));
    assertEquals(3, again.getIntOrDefault("i", 9));
    assertEquals(4L, again.getLong("l"));
    assertNull(again.getString("none"));
    // A missing int reads as -1, and a missing string as null.
    assertEquals(-1, again.getInt("none"));
    assertEquals(9, again.getIntOrDefault("none", 9));
    assertEquals("d", again.getStringOrDefault("none", "d"));
    // Clearing through one store also empties what the other store sees.
    again.clearAll();
    assertNull(store.getString("s"));

    // With a null context, puts are dropped, reads give null, -1 or the passed default, and
    // clearAll does not throw.
    PrefsStore none = new PrefsStore(null, "test");
    none.putString("s", "v");
    none.putInt("i", 1);
    none.putLong("l", 1L);
    assertNull(none.getString("s"));
    assertEquals(-1, none.getInt("i"));
    assertEquals(-1L, none.getLong("l"));
    assertEquals(9, none.getIntOrDefault("i", 9));
    assertEquals("d", none.getStringOrDefault("s", "d"));
    none.clearAll();
  }
}
