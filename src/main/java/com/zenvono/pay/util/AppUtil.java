/*
 * Static helpers for an Android app: regex checks for phone numbers and email addresses, a
 * connectivity test, clipboard copy, colored text spans, and intents that open an APK installer or
 * a browser. The three validators share one private regex helper, and isValidAccount tries the
 * phone rule before the email rule. Methods that start activities add FLAG_ACTIVITY_NEW_TASK so
 * any Context can be passed.
 */
package com.zenvono.pay.util;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用工具方法<br>
 * 检验邮箱，手机号，打开网址，复制文本到剪贴板，安装APK等
 */
public final class AppUtil {

    /**
     * 是否为邮箱
     */
    public static boolean isEmail(String email) {
        final String PATTERN_EMAIL = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        return matchesPattern(email, PATTERN_EMAIL);
    }

    /**
     * 是否为手机号：11位
     */
    public static boolean isPhone(String phone) {
        // Exactly 11 digits over the whole string: 1, then 3, 5, 8, 4 or 7, then nine more, so
        // "13812345678" passes and "12812345678" fails.
        final String PATTERN_PHONE = "[1][35847]\\d{9}";
        return matchesPattern(phone, PATTERN_PHONE);
    }

    /**
     * 是否为合法账号：邮箱或者手机号
     */
    public static boolean isValidAccount(String account) {
        // Anything failing both rules, null included, gives false.
        if (isPhone(account)) {
            return true;
        }
        if (isEmail(account)) {
            return true;
        }
        return false;
    }

    /**
     * Compiles the pattern on each call and needs a whole-string match; any exception, such as the
     * one a null value raises, is swallowed and yields false.
     */
    private static boolean matchesPattern(String value, String PATTERN) {
        boolean isSuccess = false;
        try {
            Pattern pattern = Pattern.compile(PATTERN);
            Matcher matcher = pattern.matcher(value);
            isSuccess = matcher.matches();
        } catch (Exception e) {
        }
        return isSuccess;
    }
    
    /**
     * 网络是否可用
     */
    public static final boolean isNetworkAvailable(final Context context) {

        // 网络是否可用
        ConnectivityManager mgrConn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mgrConn == null) {
            return false;
        }

        // The first entry in CONNECTED state returns true; a null service, a null array or no
        // connected entry gives false.
        NetworkInfo[] array = mgrConn.getAllNetworkInfo();
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i].getState() == NetworkInfo.State.CONNECTED) {
            	Logger.info("AppUtil", "有可用网络");
                return true;
            }
        }
        return false;
    }
    
    /**
     * 复制文本到剪贴板
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final static void copyToClipboard(String str, Context context) {
        // The runtime check keeps older devices on the android.text.ClipboardManager branch below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
    		// A failure while setting the clip is swallowed, so the caller gets no signal.
    		try {
				ClipData clip = ClipData.newPlainText("label", str);  
				clipboard.setPrimaryClip(clip);
			} catch (Exception e) {
			}
    	} else {
    		android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);  
    		clipboard.setText(str);
    	}
    }
    
	/**
	 * Colors characters from start up to but not including end: for "abcdef", 1, 3 only "bc"
	 * changes; text later inserted at either edge stays uncolored.
	 */
	public static SpannableStringBuilder highlightText(String str, int textColor, int start, int end) {
        SpannableStringBuilder span = new SpannableStringBuilder(str);
        span.setSpan(new ForegroundColorSpan(textColor), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
	
	/**
	 * Returns true once the installer intent has been started for an existing regular file;
	 * otherwise it shows a Toast and returns false. Exceptions from startActivity are not caught
	 * here.
	 */
	public final static boolean installApk(final Context context, final File apkFile) {
        boolean success = false;
        if(apkFile.exists() && apkFile.isFile()){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
            context.startActivity(intent);
            success = true;
        } else {
            Toast.makeText(context, "应用程序未找到", Toast.LENGTH_SHORT).show();
        }
		return success;
    }
	
	/**
	 * 打开浏览器
	 */
	public final static void openBrowser(final Context context, final String uriStr) {
		// Any failure, such as no app handling the URI, becomes a Toast instead of reaching the
		// caller.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "找不到浏览器", Toast.LENGTH_SHORT).show();
		}
	}
	 
}
