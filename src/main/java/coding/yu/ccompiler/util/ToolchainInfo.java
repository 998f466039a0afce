/*
 * Maps the device's primary ABI, as reported by Build.CPU_ABI, to a cross-toolchain target triple;
 * also offers a locale check.
 */
package coding.yu.ccompiler.util;

import android.os.Build;

import java.util.Locale;

public class ToolchainInfo {

    public static boolean isChineseLocale() {
        // Tests only the default locale's language code, so "zh" matches whatever the country.
        return Locale.getDefault().getLanguage().endsWith("zh");
    }

    public static boolean isArmDevice(){
        return Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI.equals("armeabi-v7a");
    }

    public static boolean isArm64Device(){
        return Build.CPU_ABI.equals("arm64-v8a");
    }

    public static boolean isX86Device(){
        return Build.CPU_ABI.equals("x86") || Build.CPU_ABI.equals("x86_64");
    }

    public static String getToolchainTriple(){
        if(isArmDevice()){
            return "arm-linux-androideabi";
        }else if(isArm64Device()){
            return "aarch64-linux-android";
        }else if(isX86Device()){
            // Both the 32-bit and 64-bit x86 ABIs map to the 32-bit i686 triple.
            return "i686-linux-android";
        }else{
            // Any other ABI yields an empty string, which callers can test for.
            return "";
        }
    }
}
