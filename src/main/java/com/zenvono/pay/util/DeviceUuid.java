/*
 * Builds one UUID per install and keeps it in a static field shared by every instance, so a
 * constructor must run before getUuid returns anything but null. The first source that yields a
 * value wins: the "device_id" string saved in default preferences, a name-based UUID from the
 * Android ID, one from the telephony device ID, and last a random UUID. A newly built value is
 * saved so later runs reuse it.
 */
package com.zenvono.pay.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 生成并缓存设备的UUID
 */
public class DeviceUuid {
    protected static UUID uuid;


    public DeviceUuid(Context context) {

        if (uuid == null) {
            // The second null test under the lock stops two threads from both building and saving
            // a value.
            synchronized (DeviceUuid.class) {
                if (uuid == null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
                    // 先查看是否已经生成过
                    final String id = prefs.getString("device_id", null );
                    // 复用之前生成的
                    if (id != null) {
                        uuid = UUID.fromString(id);
                    } 
                    // 主动去生成一个Id
                    else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID );
                        try {
                            // nameUUIDFromBytes hashes the bytes, so the same ID gives the same
                            // UUID each run; a null Android ID or the one listed value falls
                            // through to the telephony ID.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                // Android ID为9774d56d682e549c时，尝试通过TelephonyManager获取设备ID
                                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // 写入文件
                        prefs.edit().putString("device_id", uuid.toString()).commit(); // 同步
                    }
                }
            }
        }
    }
    

    /**
     * @return 生成的UUID
     */
    public static UUID getUuid() {
        return uuid;
    }
	

}
