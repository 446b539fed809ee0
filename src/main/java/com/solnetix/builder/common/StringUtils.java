/*
 * Stateless static helpers used from UI and data code: reading streams and assets into strings,
 * filling and reading text fields inside a TextInputLayout, showing and hiding the soft keyboard,
 * and launching mail, dialer and browser intents only when some app can handle them. It also
 * formats times and colors and does small JSON and string checks. No method keeps state between
 * calls, so each can be called on its own in any order. Many helpers turn null input into null,
 * false or a default, while others, such as sanitize and normalizeDomain, expect a non-null
 * argument.
 */
package com.solnetix.builder.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solnetix.wb.R;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * Decodes the stream as UTF-8 and joins its lines with no separator, because readLine drops
     * line breaks, so "a\nb" comes back as "ab". The reader, and the stream with it, is closed
     * even if reading fails.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        try {
            for (String str; (str = bf.readLine()) != null; ) {
                sb.append(str);
            }
        } finally {
            bf.close();
        }
        return sb.toString();
    }

    /**
     * Rounds to the nearest whole day: 129600 seconds is 1.5 days and gives 2, while 43199 seconds
     * gives 0.
     */
    public static int toDays(int seconds) {
        return Math.round(seconds / 86400f);
    }

    /**
     * Shows the resource text inside the empty field as its placeholder; the field itself stays
     * empty.
     */
    public static void setHintRes(TextInputLayout textInputLayout, int value) {
        if (textInputLayout != null) {
            textInputLayout.setPlaceholderText(textInputLayout.getContext().getString(value));
        }
    }

    /**
     * Takes a string resource id; a null layout or a layout without an EditText is left alone, and
     * setText below treats null the same way.
     */
    public static void setTextRes(TextInputLayout textInputLayout, int value) {
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                editText.setText(value);
            }
        }
    }

    public static void setText(TextInputLayout textInputLayout, String value) {
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                editText.setText(value);
            }
        }
    }

    /**
     * Asks for the keyboard through the window's soft-input mode rather than through
     * InputMethodManager; a null activity is ignored.
     */
    public static void showKeyboard(Activity currentActivity) {
        if (currentActivity != null) {
            currentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    public static boolean areEqual(String a, String b) {
        // Two nulls are equal, and a null is never equal to a non-null string.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Spaces become hyphens first, then accents are stripped so "è" turns into "e" and survives
     * the final filter, which drops the remaining disallowed characters; "Crème!" gives "Creme".
     */
    public static String sanitize(String input) {
        String slug = input.replace(" ", "-");
        slug = org.apache.commons.lang3.StringUtils.stripAccents(slug);
        return slug.replaceAll("[^a-zA-Z0-9-_.]+", "");
    }

    public static String colorToHex(int color) {
        // Prints all eight hex digits including alpha, and negative ints print as unsigned hex, so
        // opaque 0xFF336699 gives "#FF336699".
        return String.format("#%08X", 0xFFFFFFFF & color);
    }

    public static void sendEmail(Context context, String[] emailTo, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI offers only mail apps; when none is installed,
        // resolveActivity returns null and nothing happens.
        Intent sendTo = new Intent(Intent.ACTION_SENDTO);
        sendTo.setData(Uri.parse("mailto:"));
        sendTo.putExtra(Intent.EXTRA_EMAIL, emailTo);
        sendTo.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendTo.putExtra(Intent.EXTRA_TEXT, body);
        if (sendTo.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(sendTo);
        }
    }

    /**
     * A null context counts as destroyed; a context that is not an Activity, such as the
     * application context, is never reported as destroyed.
     */
    public static boolean isDestroyed(Context activity) {
        if (activity == null) {
            return true;
        }
        if (activity instanceof Activity) {
            return ((Activity) activity).isDestroyed();
        }
        return false;
    }

    /**
     * Uses a random UUID as the prefix and the lowercased extension as the suffix in the app's
     * external pictures directory; createTempFile inserts its own random characters, and if the
     * directory is null it uses the system temp directory.
     */
    public static File createTempImageFile(Context context, String extension) throws IOException {
        String imageFileName = java.util.UUID.randomUUID().toString();
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, "." + extension.toLowerCase(), storageDir);
    }

    public static void deleteFile(String path) {
        if (path != null) {
            // The result of delete is not checked, so a missing file or a failed delete passes
            // silently.
            new File(path).delete();
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed; with no dialer nothing happens.
     */
    public static void callPhone(Context context, String phoneNumber) {
        Uri phoneCall = Uri.parse("tel:" + phoneNumber);
        Intent dial = new Intent(Intent.ACTION_DIAL);
        dial.setData(phoneCall);
        if (dial.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(dial);
        }
    }

    /**
     * Returns the index-th piece of src split on ':', or src unchanged when it is null or has too
     * few pieces: "a:b:c" with 1 gives "b", and with 5 gives "a:b:c". split drops trailing empty
     * pieces, so "a:" with 1 returns "a:".
     */
    public static String hashValue(String src, int index) {
        if (src != null) {
            String[] parts = src.split(":");
            if (parts.length > index) {
                return parts[index];
            }
        }
        return src;
    }

    public static String formatTimestamp(Context context, long time) {
        long now = System.currentTimeMillis();
        Calendar msgCal = new GregorianCalendar();
        msgCal.setTimeInMillis(time);
        Calendar nowCal = new GregorianCalendar();
        nowCal.setTimeInMillis(now);
        // Both calendars use the default time zone, and only times in the current month and year
        // can get the time-only or yesterday form.
        if (msgCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR)
                && msgCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)) {
            if (msgCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH)) {
                return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
            } else if (msgCal.get(Calendar.DAY_OF_MONTH) == (nowCal.get(Calendar.DAY_OF_MONTH) - 1)) {
                return context.getString(R.string.yesterday);
            }
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static int darken(int color) {
        return darken(color, 0.8f);
    }

    /**
     * Scales only the HSV value, the brightness, and keeps hue and saturation, so the default 0.8
     * turns value 1.0 into 0.8. HSVToColor returns an opaque color, so any input alpha is lost.
     */
    public static int darken(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(hsv);
    }

    public static CharSequence fromHtml(String html) {
        // From API 24 the mode argument is required, and FROM_HTML_MODE_LEGACY keeps the block
        // spacing of the old one-argument call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Null input and text that is not a JSON object both give null, the second after printing the
     * trace, so callers cannot tell the two apart.
     */
    public static JSONObject parseJson(String string) {
        if (string != null) {
            try {
                return new JSONObject(string);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tries the keys in array order and returns the value of the first one present, so {"b":"x"}
     * with keys [a, b] gives "x". A null json, or one that holds none of the keys, gives
     * defaultValue.
     */
    private static Object optFirst(JSONObject json, String[] keys, Object defaultValue) {
        if (json != null) {
            for (String key : keys) {
                Object object = json.opt(key);
                if (object != null) {
                    return object;
                }
            }
        }
        return defaultValue;
    }

    public static String optString(JSONObject json, String[] keys, String defaultValue) {
        // The found value is cast to String, so the keys are expected to hold string values.
        return (String) optFirst(json, keys, defaultValue);
    }

    public static String getText(EditText editText) {
        if (editText != null) {
            String text = editText.getText().toString();
            // Empty text comes back as null, so callers need only a null check; whitespace-only
            // text is returned as it is.
            return !text.isEmpty() ? text : null;
        }
        return null;
    }

    public static String getText(TextInputLayout textInputLayout) {
        return textInputLayout != null ? getText(textInputLayout.getEditText()) : null;
    }

    public static void hideKeyboard(Activity activity) {
        // Uses the focused view's window token; when nothing has focus, the keyboard is left as it
        // is.
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public static void hideKeyboard(Context context, View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static boolean isConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // True only when an active network exists and reports itself connected; a missing
            // ConnectivityManager or no active network gives false.
            connected = networkInfo != null && networkInfo.isConnected();
        }
        return connected;
    }

    public static boolean isValidEmail(String email) {
        // Needs exactly one '@' with text on both sides and no whitespace, angle brackets,
        // parentheses, square brackets, commas, semicolons or colons; no dot is required, so "a@b"
        // passes.
        return email != null && email.matches("^([^@<>()\\[\\],;:\\s]+)@([^@<>()\\[\\],;:\\s]+)$");
    }

    public static boolean isValidUrl(String url) {
        return url != null && url.contains("://");
    }

    /**
     * Writes every key of origin into destination in place, overwriting any value already there
     * under the same key; a put that throws is printed, and the loop moves on to the next key.
     */
    public static void mergeJson(JSONObject destination, JSONObject origin) {
        java.util.Iterator<String> keys = origin.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            try {
                destination.put(key, origin.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void openUrl(Context context, String urlString) {
        // The string is parsed as it is, with no scheme added; if no app handles the view intent,
        // nothing happens.
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Null or unparsable text gives defaultVal; Float.parseFloat trims whitespace and accepts
     * forms such as "1e3" (1000.0) or "2f".
     */
    public static Float parseFloat(String input, Float defaultVal) {
        if (input != null) {
            try {
                return Float.parseFloat(input);
            } catch( NullPointerException | NumberFormatException ex ) {
                    return defaultVal;
            }
        }
        return defaultVal;
    }

    /**
     * Reads with the default charset and joins lines without separators. On an IOException the
     * trace is printed and the text read so far is returned, which is "" when the asset cannot be
     * opened.
     */
    public static String readAsset(Context context, String asset) {
        AssetManager am = context.getAssets();
        StringBuilder text = new StringBuilder();
        String string;
        BufferedReader reader = null;
        try {
            InputStream inputStream = am.open(asset);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            while((string = reader.readLine()) != null) {
                text.append(string);
            }
            string = text.toString();
        } catch( IOException e) {
            e.printStackTrace();
            string= text.toString();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return string;
    }

    /**
     * Null, empty and whitespace-only text all count as blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Keeps only the characters a domain name can hold (letters, digits, '.' and '-'), so
     * " my_shop.com" gives "myshop.com". Expects lowercase input; null input throws.
     */
    public static String normalizeDomain(String domain) {
        return domain.replaceAll("[^a-z0-9.-]+", "");
    }

    /**
     * Replaces the alpha channel, so 0xFF336699 with 0.5f gives 0x80336699.
     */
    public static int withAlpha(int color, float alpha) {
        // alpha is a fraction from 0 to 1, rounded after scaling to the 0 to 255 channel; red,
        // green and blue come from color.
        return Color.argb(Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
