/*
 * Static helpers for the app: a device-id checksum, number parsing, free-space lookup, dialog and
 * keyboard handling, XML escaping, stream reading and copying, and file deletion and writing. The
 * escape table and its matcher are the only shared state; they are built on the first non-empty
 * xmlEscape call and reused after that. copyStream closes both streams it is given, while readText
 * leaves its stream open.
 */
package at.welrefen.lindeonline.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import at.welrefen.lindeonline.XaverApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppUtils {
  public static final String tag = AppUtils.class.getSimpleName();
  public static int bufferSize = 1100;

  /**
   * XORs every byte of ANDROID_ID, taken in the default charset. A zero result becomes 1, so the
   * value is never 0. For example, bytes 0x41 and 0x42 give 0x03, and an id whose bytes cancel out
   * gives 1.
   */
  public static byte deviceIdChecksum(Context context) {
    String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    byte checksum = 0;
    for (byte c : id.getBytes()) {
      checksum ^= c;
    }
    if (checksum == 0) checksum = 1;
    return checksum;
  }

  /**
   * Returns defaultValue for null or non-numeric input. For example, "12x" gives defaultValue.
   */
  public static int parseIntOr(String string, int defaultValue) {
    int parsed = defaultValue;
    try {
      parsed = Integer.parseInt(string);
    } catch (NumberFormatException ex) {
    }
    return parsed;
  }
  
  public static long availableBytes() {
    // Measures the volume that holds XaverApplication.storageDir, so that field must be set first.
    // Below API 18 both block values are widened to long before the multiply, so 3,000,000 blocks
    // of 4096 bytes give 12,288,000,000 instead of an overflowed int.
    var stat = new StatFs(XaverApplication.storageDir.getAbsolutePath());
    return (
        Build.VERSION.SDK_INT < 18
            ? ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize())
            : stat.getAvailableBytes()
    );
  }

  public static Dialog disableCancel(Dialog dialog) {
    // Blocks the back key and touches outside the dialog. The key listener also consumes the first
    // press of the search key, while repeats and every other key pass through. The same dialog is
    // returned so calls can be chained.
    dialog.setCancelable(false);
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
      }
    });
    return dialog;
  }

  private static Map<String,String> escapes = new HashMap<String,String>();
  private static Matcher escapeMatcher = null;
  public static StringBuffer xmlEscape(CharSequence str) {
    // Null or empty input gives an empty buffer and never touches the shared matcher.
    StringBuffer sb = TextUtils.isEmpty(str) ? new StringBuffer(0) : null;
    if (sb == null) {
      if (escapes.size()==0) {
        escapes.put("&", "&amp;");
        escapes.put("'", "&apos;");
        escapes.put(">", "&gt;");
        escapes.put("<", "&lt;");
        escapes.put("\"", "&quot;");
        // The keys are single characters with no regex meaning, and the replacements contain no $
        // or \, so both are taken literally. For example, a<b becomes a&lt;b.
        escapeMatcher = Pattern.compile("(" + TextUtils.join("|", escapes.keySet()) + ")").matcher("");
      }
      sb = new StringBuffer(str.length());
      escapeMatcher.reset(str);
      while (escapeMatcher.find())
        escapeMatcher.appendReplacement(sb, escapes.get(escapeMatcher.group(1)));
      escapeMatcher.appendTail(sb);
    }
    return sb;
  }

  /**
   * Reads to the end but leaves the stream open. The caller closes it. The reader decodes across
   * the chunks, so a character whose bytes fall into two chunks stays whole.
   */
  public static StringBuilder readText(InputStream stream) throws IOException {
    StringBuilder sb = new StringBuilder(2028);
    InputStreamReader reader = new InputStreamReader(stream);
    char[] buffer = new char[1024];
    while (true) {
      int read = reader.read(buffer);
      if (read == -1) break;
      sb.append(buffer, 0, read);
    }
    return sb;
  }

  public static <T> ArrayList<T> listOf(T... elems) {
    // Copies into a new ArrayList, so unlike Arrays.asList the result can grow and shrink.
    return new ArrayList<T>(Arrays.asList(elems));
  }

  public static void hideKeyboard(Activity activity) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the root view's window token, so the keyboard hides whichever view in the window has
    // focus. HIDE_NOT_ALWAYS still leaves it open if it was shown with SHOW_FORCED.
    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  public static void openInBrowser(Context context, Uri url) {
    Log.d(tag, "Öffne URL im Browser, url=" + url);
    Intent webIntent = new Intent(Intent.ACTION_VIEW).setData(url);
    // When no app handles ACTION_VIEW for the URL, the exception is only logged and the caller
    // gets no signal.
    try { context.startActivity(webIntent); }
    catch (ActivityNotFoundException e) {
      Log.d(tag, "Konnte URL nicht im Browser öffnen, url=" + url);
    }
  }

  public static void showKeyboard(View view, Activity activity) {
    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    Log.d(tag, "Show Keyboard for " + view.toString());
  }

  public static void deleteRecursive(File file) {
    Log.d(tag, "Lösche Datei oder Ordner, file=" + file);
    if (!file.exists()) {
      Log.d(tag, "Datei oder Ordner exisitert nicht, file=" + file);
    } else {
      // Children are deleted first because File.delete fails on a non-empty directory. A failed
      // delete is only logged, so part of the tree can remain.
      if (file.isDirectory())
        for (File child : file.listFiles())
          deleteRecursive(child);
      if (!file.delete())
        Log.d(tag, "Konnte Datei oder Ordner nicht löschen, file=" + file);
    }
  }

  public static void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
    try {
      // bufferSize counts KiB, so the 10 passed by DownloadTask gives a 10240-byte buffer.
      byte[] buffer = new byte[bufferSize * 1024];
      while (true) {
        int length = input.read(buffer);
        if (length == -1) break;
        output.write(buffer, 0, length);
      }
    } finally {
      // The input is closed and the output flushed in the inner try, and the output is closed in
      // its own finally. That way the output is closed even when closing the input or flushing
      // throws.
      try {
        if (input != null) input.close();
        output.flush();
      } finally {
        output.close();
      }
    }
  }

  public static void writeFile(String content, File path) {
    try {
      // FileWriter replaces any existing content and uses the default charset. An IOException is
      // logged, not thrown, so callers cannot tell whether the write happened.
      BufferedWriter writer = new BufferedWriter(new FileWriter(path));
      try {
        writer.write(content);
      } finally {
        writer.close();
      }
    } catch (IOException e) {
      Log.d(tag, "Konnte Inhalt nicht in Datei übertragen" +
          ", path=" + path.getAbsolutePath()
      );
    }
  }

  public static <T> void addAllTo(ArrayList<T> destination, T... elements) {
    for (T element : elements)
      destination.add(element);
  }
}
