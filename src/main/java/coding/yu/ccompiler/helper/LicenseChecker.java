/*
 * Checks, off the main thread, whether a digest of data taken from the context matches a stored
 * value. If it does not, it shows an alert whose dismissal finishes the calling Activity. All
 * method and class names are held as Base64 strings and reached through small reflection helpers
 * that return null instead of throwing. verify turns any exception into a pass, so the alert
 * appears only when a digest is produced and differs from the stored one.
 */
package coding.yu.ccompiler.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class LicenseChecker {

    /**
     * The AsyncTask keeps the given context until it finishes; onPostExecute runs on the main
     * thread, where the dialog is built.
     */
    public static void check(final Context context) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                return verify(context);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (!success) showDialog(context);
            }
        }.execute();
    }

    /**
     * The builder comes from a class loaded by name through its no-arg constructor. The title and
     * button text use Android's built-in string resources, and the button is given a null click
     * listener.
     */
    private static void showDialog(final Context context) {
        Object builder = newInstance(decode(""), new Class[]{},
                new Object[]{});
        invoke1(builder, decode(""), Integer.valueOf(android.R.string.dialog_alert_title), int.class);
        invoke1(builder, decode(""), localizedMessage(context), CharSequence.class);
        invoke2(builder, decode(""), Integer.valueOf(android.R.string.ok), int.class, null,
                DialogInterface.OnClickListener.class);
        // Finishing is tied to dismissal, so the screen closes however the alert goes away; a
        // context that is not an Activity is left open.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        };
        invoke1(builder, decode(""), dismissListener, DialogInterface.OnDismissListener.class);
        // The last call on the builder yields the dialog object, on which two further methods are
        // invoked.
        Object dialog = invoke0(builder, decode(""));
        invoke0(dialog, decode(""));
        invoke0(dialog, decode(""));
    }

    /**
     * Reads an object and a string from the context and queries that object with the string and
     * the flag 64. It then takes the first element of an array field of the result and hashes the
     * bytes returned from that element.
     */
    private static boolean verify(Context context) {
        try {
            Object licenseChecker = invoke0(context, decode(""));
            String matrix = (String) invoke0(context, decode(""));
            final String digestHex = digestHex(
                    (byte[]) invoke0(((Object[]) readField(invoke2(licenseChecker,
                            decode(""),
                            matrix,
                            String.class, 64, int.class),
                            decode("")))[0],
                            decode("")));
            return digestHex.equals(decode(""));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, and the decoded bytes become a String in the platform default
     * charset.
     */
    private static final String decode(String s) {
        return new String(Base64.decode(s, 0));
    }

    /**
     * Picks one of two messages by the default locale's language code.
     */
    private static String localizedMessage(Context context) {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("")
        ) {
            return decode("");
        } else {
            return decode("");
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones; any lookup or call failure
     * yields null.
     */
    private static Object invoke0(Object object, String string) {
        Class<?> klass = object.getClass();
        Object o = null;
        try {
            Method method = klass.getMethod(string);
            o = method.invoke(object);
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * The lookup needs the exact declared parameter type, so a primitive parameter is found with
     * int.class while an Integer is passed and unboxed by invoke.
     */
    private static Object invoke1(Object object, String string, Object param, Class<? extends Object> klass) {
        Class<?> clazz = object.getClass();
        Object o = null;
        try {
            Method method = clazz.getMethod(string, klass);
            o = method.invoke(object, param);
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * Works like invoke1 with two parameters; a null argument is accepted when its parameter type
     * is a reference type.
     */
    private static Object invoke2(Object object, String string, Object param0, Class<? extends Object> klass0,
            Object param1, Class<? extends Object> klass1) {
        Class<?> clazz = object.getClass();
        Object o = null;
        try {
            Method method = clazz.getMethod(string, klass0, klass1);
            o = method.invoke(object, param0, param1);
        } catch (Exception e) {

        }
        return o;
    }

    /**
     * Only public fields are found, and any failure yields null.
     */
    private static Object readField(Object object, String string) {
        Object o = null;
        try {
            Class<?> klass = object.getClass();
            Field field = klass.getField(string);
            o = field.get(object);
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * Any failure to load the class, find the constructor or call it yields null.
     */
    private static Object newInstance(String string, Class<?>[] parameterTypes, Object[] args) {
        Class<?> klass;
        Object o = null;
        try {
            klass = Class.forName(string);
            Constructor<?> constructor = klass.getConstructor(parameterTypes);
            o = constructor.newInstance(args);
        } catch (Exception e) {
        }
        return o;
    }

    private static String digestHex(byte[] src) {
        byte[] buffer = digest(src);
        if (buffer != null) {
            return toHex(buffer);
        } else {
            return null;
        }
    }

    /**
     * Masking with 0xf removes sign extension: byte 0xAB (-85) gives high nibble 10 and low nibble
     * 11, written "ab", and 0x05 gives "05".
     */
    private static String toHex(final byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (final byte b : buffer) {
            builder.append("0123456789abcdef".charAt((b >> 4) & 0xf));
            builder.append("0123456789abcdef".charAt(b & 0xf));
        }
        return builder.toString();
    }

    /**
     * Returns null when the algorithm lookup throws, rather than passing the exception on.
     */
    private static byte[] digest(byte[] src) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException e) {
        }
        if (messageDigest != null) {
            messageDigest.update(src);
            return messageDigest.digest();
        }
        return null;
    }
}
