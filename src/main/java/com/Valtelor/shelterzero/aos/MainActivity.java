/*
 * Unity player activity that gives the game native helpers: device storage sizes, time zone,
 * language and country codes, elapsed time, an SHA-256 hash of the installed APK, runtime
 * permission checks and toasts. It also schedules local notifications through AlarmManager, each
 * keyed by an integer id, and LocalPushBroadcast receives and posts them. Two static flags, set
 * through the push-state setters and saved to the "ShelterZero" preferences, are read by the
 * receiver through GetPushState to allow or block notifications by hour. At creation it checks for
 * root and closes itself when an su process can be started.
 */
package com.Valtelor.shelterzero.aos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends UnityPlayerActivity
{
    private static final String LOG_TAG = "ShelterZeroAndroidLib";
    private final String PreferencesName = "ShelterZero";
    private final int PERMISSION = 1;

    /**
     * Both flags start true in each new process. Only the setters below change them, and each
     * setter also saves the value under "PushDay" or "PushNight".
     */
    public static boolean IsAMPushAllow = true;
    public static boolean IsPMPushAllow = true;

    @Override
    protected void onCreate(Bundle bundle)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Releases any player still held in the inherited field before super.onCreate runs.
        if (mUnityPlayer != null)
        {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        // finish() does not end onCreate, so creation still goes on to super.onCreate before the
        // activity closes.
        if (CheckRootingState())
        {
            ToastMessage("Impossible to root phone. ");
            finish();
        }

        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String strToken = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(strToken))
        {

        }
    }

    // Check State  of Rooting.
    private boolean CheckRootingState()
    {
        try
        {
            // This counts as rooted only if an "su" process can be launched. Any exception, such
            // as a missing binary, reads as not rooted. The launched process is then destroyed.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // Save Permission State
    private void onSaveSharedPreference(String Permission, boolean PermissionState)
    {
        // commit writes synchronously, so the value is stored by the time this returns.
        SharedPreferences.Editor editor = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(Permission, PermissionState);
        editor.commit();
    }

    // Load Permission State
    private boolean onLoadSharedPreference(String permission)
    {
        SharedPreferences sp = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        if (sp == null)
        {
            return false;
        }
        // A key that was never saved reads as false.
        return sp.getBoolean(permission, false);
    }

    // Get Permission Result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only results for the request code used by CheckPermission are handled, and only the
        // first permission in the array is examined.
        if (requestCode == PERMISSION)
        {
            // If request is denied,
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                // If there is a result for a requested permission
                if (grantResults.length > 0 && permissions.length > 0)
                {
                    // Users Deny the Permission with Do not show again Check
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                    {
                        // save Permission Result
                        onSaveSharedPreference(permissions[0], true);
                    }
                }
            }
        }
    }

    // Check Permission
    public boolean CheckPermissionState(final String permission)
    {
        // for build level lower than Marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        // A stored true exists only when onRequestPermissionsResult saw a denial with no rationale
        // to show. So true here means either granted or denied with no further prompt.
        if (onLoadSharedPreference(permission) == true)
        {
            return true;
        }

        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void CheckPermission(final String permission)
    {
        // Requests the permission only when it is not already granted. The answer arrives in
        // onRequestPermissionsResult under request code PERMISSION (1).
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION);
            }
        }
    }

    /**
     * Each lifecycle override below forwards to the Unity player first and then calls the
     * superclass.
     */
    @Override
    protected void onDestroy()
    {
        mUnityPlayer.quit();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        mUnityPlayer.pause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mUnityPlayer.resume();
        super.onResume();
    }

    /**
     * Hashes the installed APK file at applicationInfo.sourceDir with SHA-256, reading 2048 bytes
     * at a time, and returns the 32-byte digest as 64 lowercase hex characters. Any of the caught
     * exceptions leads to a printed stack trace and a null result. The stream is closed in finally
     * on both paths.
     */
    public String GetHashValue()
    {
        PackageManager pm;
        String packageName;

        FileInputStream fin = null;
        PackageInfo packageInfo;
        String sourceDir;
        MessageDigest md;
        byte[] buf;
        int len;
        byte[] hashValue;
        StringBuffer strbuf;

        pm = getPackageManager();
        packageName = getPackageName();

        try
        {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);

            // get file path
            sourceDir = packageInfo.applicationInfo.sourceDir;
            fin = new FileInputStream(sourceDir);

            // make hash value
            md = MessageDigest.getInstance("SHA-256");
            md.reset();

            // read file
            buf = new byte[2048];
            while ((len = fin.read(buf)) != -1)
            {
                md.update(buf, 0, len);
            }

            // apk hash value (SHA-256)
            hashValue = md.digest(); // 32 byte

            // print
            strbuf = new StringBuffer();
            for (int i = 0; i < hashValue.length; i++)
            {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
                // byte 0x0a gives 10 + 256 = 266, then "10a", then "0a". The mask turns a negative
                // byte such as -1 into 255, giving "1ff" and then "ff".
                strbuf.append(Integer.toString((hashValue[i] & 0xff) + 0x100, 16).substring(1));
            }
            return strbuf.toString();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public long GetElapsedRealtime() // Return : Millisecond
    {
        // Milliseconds since boot, counting deep sleep. It does not jump when the wall clock or
        // time zone is changed.
        return SystemClock.elapsedRealtime();
    }

    public void ToastMessage(final String szMsg)
    {
        // Posting to the UI thread lets this be called from any thread. The toast uses the
        // application context.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), szMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String GetTimeZone()
    {
        TimeZone timezone = Calendar.getInstance().getTimeZone();
        // Returns the ID of the device's default zone, for example "Europe/London", not an offset.
        return timezone.getID();
    }

    public String GetLanguageCode()
    {
        Locale locale = getResources().getConfiguration().locale;
        if (locale != null)
        {
            // The language is lowercased before comparison, and codes other than the four cases
            // below are returned as they are, such as "ko" or "en".
            String langCountry = locale.getLanguage().toLowerCase();
            if (langCountry.equals("zh"))
            {
                // In Chinese (zh), the country is appended to the language
                // Example-> zh-CN for Simplified Chinese
                // zh-TW for Traditional Chinese
                langCountry += "-" + locale.getCountry().toUpperCase();
            }
            else if (langCountry.equals("iw"))
            {
                // In case of Hebrew, old notation (iw)
                langCountry = "he"; // use new notation of Hebrew
            }
            else if (langCountry.equals("in"))
            {
                // In case of Indonesian, old notation (in)
                langCountry = "id"; // use new notation of Indonesian
            }
            else if (langCountry.equals("ji"))
            {
                // In case of Yiddish, old notation (ji)
                langCountry = "yi"; // use new notation of Yiddish
            }
            return langCountry;
        }
        else
        {
            // A missing locale falls back to English.
            return "en";
        }
    }

    public String GetISOCode()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The country of the registered mobile network is preferred. It can be empty when the
        // device is not on a network, and then the locale country is used instead.
        String strNetIso = tm.getNetworkCountryIso();

        if (TextUtils.isEmpty(strNetIso) == false)
        {
            strNetIso.toUpperCase();
            if (strNetIso.length() > 2)
            {
                // Any code longer than two letters is reported as "ZZ". A two-letter code such as
                // "kr" comes back as "KR".
                return "ZZ";
            }
            else
            {
                return strNetIso.toUpperCase();
            }
        }
        else
        {
            Locale locale = getResources().getConfiguration().locale;
            if (locale != null)
            {
                if (locale.getCountry().length() > 2)
                {
                    return "ZZ";
                }
                else
                {
                    // An empty locale country is not longer than two, so it passes through as an
                    // empty string.
                    return locale.getCountry().toUpperCase();
                }
            }
            else
            {
                // With no locale the result is "ZZ", the same as for an over-long code.
                return "ZZ";
            }
        }
    }

    // Get Internal Total memory.
    public long getTotalInternalMemorySize()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blocks = statFs.getBlockCountLong();
        long blocksize = statFs.getBlockSizeLong();
        // Total bytes of the data partition. Long arithmetic keeps large partitions from
        // overflowing: 16,000,000 blocks of 4096 bytes give 65,536,000,000.
        return blocks * blocksize;
    }

    // get Internal remain memory
    public long getInternalMemorySize()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        // Available blocks count only space usable by the app, so this can be below the
        // partition's raw free space.
        long blocks = statFs.getAvailableBlocksLong();
        long blocksize = statFs.getBlockSizeLong();
        return blocks * blocksize;
    }

    // Get External total size
    public long getTotalExternalMemorySize()
    {
        // Passing true means a read-only mount does not count, so -1 is returned unless external
        // storage is mounted read-write.
        if (isStorage(true))
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());

            long blocks = statFs.getBlockCountLong();
            long blocksize = statFs.getBlockSizeLong();
            return blocks * blocksize;
        }
        else
            return -1;
    }

    // Get External remain memory (sdcard)
    public long getExternalMemorySize()
    {
        // Same rule as above: free external bytes when mounted read-write, otherwise -1.
        if (isStorage(true))
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(path.getPath());

            long blocks = statFs.getAvailableBlocksLong();
            long blocksize = statFs.getBlockSizeLong();
            return blocks * blocksize;
        }
        else
            return -1;
    }

    private boolean isStorage(boolean isEnableWritePermission)
    {
        String externalStorageState = Environment.getExternalStorageState(); // check
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            // Environment.MEDIA_MOUNTED : SD카드가 장착 상태.
            return true;
        }
        else if (isEnableWritePermission == false && Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))
        {
            // Environment.MEDIA_MOUNTED_READ_ONLY : SD카드가 읽기 전용 상태.
            // isEnableWritePermission이 쓰기 권한이 필요하면 true, 읽기 권한만 필요한 경우에는 false.
            return true;
        }
        // Every other state, such as unmounted or removed, reports no usable storage.
        return false;
    }

    public void SetLocalPush(int pushID, String notiTitle, String notiMsg, long second)
    {
        Log.d(LOG_TAG, "SetLocalPush id: " + pushID + "/title: " + notiTitle + "/msg: " + notiMsg + "/sec: " + second);
        // Only logs the arguments before delegating to AddLocalPush.
        AddLocalPush(pushID, notiTitle, notiMsg, second);
    }

    public void AddLocalPush(int pushID, String notiTitle, String notiMsg, long seconds)
    {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, LocalPushBroadcast.class);
        intent.putExtra("LocalPushID", pushID);
        intent.putExtra("Title", notiTitle);
        intent.putExtra("Message", notiMsg);
        // pushID is the request code, so each id gets its own alarm. Scheduling an id again with
        // FLAG_UPDATE_CURRENT swaps in the new extras, and the new alarm replaces the old one for
        // that id.
        PendingIntent sender = PendingIntent.getBroadcast(this, pushID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP uses wall-clock time and wakes the device. Seconds are converted to
        // milliseconds, so 3600 fires one hour from now, and zero or a negative value gives a past
        // time, which fires at once.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (seconds * 1000), sender);
        Log.d(LOG_TAG, "currenttimemills" + System.currentTimeMillis());
        Log.d(LOG_TAG, "AddLocalPush : SetAlarm");
    }

    public void CancelLocalPush(int id)
    {
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, LocalPushBroadcast.class);
        // This intent carries no extras, but PendingIntent matching ignores extras. With the same
        // component and request code it therefore resolves to the one AddLocalPush created for
        // that id, and both the alarm and the PendingIntent are cancelled.
        PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (sender != null)
        {
            am.cancel(sender);
            sender.cancel();
        }
    }

    public void SetAMPushState(boolean PushState)
    {
        IsAMPushAllow = PushState;
        // The AM flag governs 9:00 to 19:59 and is saved under "PushDay".
        onSaveSharedPreference("PushDay", IsAMPushAllow);
    }

    public void SetPMPushState(boolean PushState)
    {
        IsPMPushAllow = PushState;
        // The PM flag governs 20:00 to 8:59 and is saved under "PushNight".
        onSaveSharedPreference("PushNight", IsPMPushAllow);
    }

    public void SetPushState(boolean isAMPushAllow, boolean isPMPushAllow)
    {
        IsAMPushAllow = isAMPushAllow;
        IsPMPushAllow = isPMPushAllow;
        onSaveSharedPreference("PushDay", IsAMPushAllow);
        onSaveSharedPreference("PushNight", IsPMPushAllow);
    }

    public static boolean GetPushState()
    {
        // Check Both Push State
        if (IsAMPushAllow == false && IsPMPushAllow == false)
            return false;
        // Hours 9 through 19 use the AM flag and every other hour uses the PM flag. At 8:59 the
        // hour is 8 and at 20:00 it is 20, so IsPMPushAllow decides in both cases.
        long hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour >= 9 && hour < 20) // 9시 ~ 20시
        {
            if (IsAMPushAllow)
                return true;
        }
        else if (hour < 9 || hour >= 20) // 20시 ~ 9시
        {
            if (IsPMPushAllow)
                return true;
        }
        return false;
    }
}
