/*
 * Drives MainActivity under Robolectric. Each test launches it from the package's launch intent
 * after the Firebase init provider is set up, then calls its public methods and checks what the
 * Android shadows recorded: toasts, permission requests, shared preferences, scheduled alarms and
 * posted notifications. The Unity player's lifecycle calls are read back from log entries under
 * the tag "Unity". The alarm tests run end to end: SetLocalPush schedules a broadcast to
 * LocalPushBroadcast, fireAlarms delivers it and drains the main looper, and the notification
 * manager shadow then shows what was posted. Static push flags and the default time zone are
 * shared across tests, so reset restores them after each one.
 */
package com.Valtelor.shelterzero.aos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The jobs, through MainActivity and LocalPushBroadcast as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Captured when the test instance is built, before any test changes the default, so that reset
     * can put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start()
    {
        app = RuntimeEnvironment.getApplication();
        // Android starts the manifest's providers before the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        // setup() runs create, start, postCreate, resume and visible, so every test begins with a
        // resumed activity.
        controller = launch();
        activity = controller.get();
    }

    private ActivityController<MainActivity> launch()
    {
        // Resolves the manifest's launcher activity, so MainActivity starts with the same intent
        // the home screen would give it.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @After
    public void reset()
    {
        // These static flags outlive the activity; restoring them keeps one test's push settings
        // from reaching the next test in the same JVM.
        MainActivity.IsAMPushAllow = true;
        MainActivity.IsPMPushAllow = true;
        TimeZone.setDefault(timeZone);
        // Firebase keeps its instances in static state; clearing them lets the next test's
        // provider setup initialise afresh.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
    }

    private List<String> unityCalls()
    {
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps Log calls by tag, so this yields the player's calls in the order they
        // were made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void launcherStartsTheUnityPlayerFullscreenWithoutTitle()
    {
        assertFalse(activity.isFinishing());
        assertTrue(((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // setup() already resumed once, so the expected log is that first resume, then the pause
        // and resume from this chain, then quit on destroy.
        controller.pause().resume().destroy();
        assertEquals(Arrays.asList("resume", "pause", "resume", "quit"), unityCalls());
    }

    @Test
    public void rootedPhoneIsToldAndClosed() throws Exception
    {
        // The tests' PATH, as the pom sets it: a phone whose only su is the one put here.
        File su = new File("target/phone-bin", "su");
        su.getParentFile().mkdirs();
        // Content plus the execute bit give the file the form of an su binary found on PATH.
        Files.write(su.toPath(), "#!/bin/sh\n".getBytes(StandardCharsets.US_ASCII));
        su.setExecutable(true);
        try
        {
            // A fresh launch is needed because the activity from start() ran its startup before su
            // existed.
            MainActivity rooted = launch().get();
            assertTrue(rooted.isFinishing());
            assertEquals("Impossible to root phone. ", ShadowToast.getTextOfLatestToast());
        }
        finally
        {
            // Deleted in finally so that a failing assertion does not leave every later launch
            // looking rooted.
            su.delete();
        }
    }

    @Test
    public void checkPermissionRequestsOnlyWhatIsNotGranted()
    {
        // Already granted, so CheckPermission must return without a request, and the shadow
        // records none.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.CheckPermissionState(Manifest.permission.RECORD_AUDIO));
        activity.CheckPermission(Manifest.permission.RECORD_AUDIO);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // CAMERA was never granted, so the request holds exactly that one permission.
        assertFalse(activity.CheckPermissionState(Manifest.permission.CAMERA));
        activity.CheckPermission(Manifest.permission.CAMERA);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void onlyADenialWithoutRationaleIsStored()
    {
        String camera = Manifest.permission.CAMERA;
        SharedPreferences preferences = activity.getSharedPreferences("ShelterZero", Context.MODE_PRIVATE);
        int requestCode = 1;

        // A grant, and a denial while the system would still show a rationale, both leave the
        // preference unset.
        activity.onRequestPermissionsResult(requestCode, new String[]{camera}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        activity.onRequestPermissionsResult(requestCode, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(preferences.contains(camera));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        // A denial with no rationale is stored as true under the permission's name, and from then
        // on CheckPermissionState returns true for CAMERA even though it was never granted.
        activity.onRequestPermissionsResult(requestCode, new String[]{camera}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(preferences.getBoolean(camera, false));
        assertTrue(activity.CheckPermissionState(camera));
    }

    @Test
    public void hashValueIsTheApkSha256() throws Exception
    {
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // Pointing the package's sourceDir at the temp file makes GetHashValue digest these three
        // bytes rather than an APK; the expected value is 64 hex digits, a 256-bit digest.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", activity.GetHashValue());
    }

    @Test
    public void elapsedRealtimeFollowsTheClock()
    {
        long before = activity.GetElapsedRealtime();
        // Robolectric's clock moves only when told, so a 5 s advance must add exactly 5000 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(before + 5000, activity.GetElapsedRealtime());
    }

    @Test
    public void toastMessageShowsTheText()
    {
        activity.ToastMessage("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeZoneIsTheDefaultOne()
    {
        // Changed after launch, so this passes only if GetTimeZone reads the default on each call.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        assertEquals("Asia/Seoul", activity.GetTimeZone());
    }

    @Test
    public void languageCodeKeepsChineseCountryAndMapsOldCodes()
    {
        // The default qualifiers give English. Chinese keeps its region, so zh-rTW gives zh-TW,
        // while the older code iw comes back as he.
        assertEquals("en", activity.GetLanguageCode());
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("zh-TW", activity.GetLanguageCode());
        RuntimeEnvironment.setQualifiers("iw");
        assertEquals("he", activity.GetLanguageCode());
    }

    @Test
    public void isoCodeFromNetworkElseLocale()
    {
        TelephonyManager telephony = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        // A two-letter network ISO is upper-cased. A three-letter one gives ZZ. An empty one falls
        // back to the locale's country, US under the default qualifiers.
        shadowOf(telephony).setNetworkCountryIso("kr");
        assertEquals("KR", activity.GetISOCode());
        shadowOf(telephony).setNetworkCountryIso("kor");
        assertEquals("ZZ", activity.GetISOCode());
        shadowOf(telephony).setNetworkCountryIso("");
        assertEquals("US", activity.GetISOCode());
    }

    @Test
    public void storageSizesAreBlocksTimesBlockSize()
    {
        int block = ShadowStatFs.BLOCK_SIZE;
        // The arguments are total, free and available blocks. The total size uses the 100, and the
        // internal size uses the available 10, not the free 20.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        assertEquals(100L * block, activity.getTotalInternalMemorySize());
        assertEquals(10L * block, activity.getInternalMemorySize());

        // Read-only external storage counts as unusable, and both sizes are -1; only MEDIA_MOUNTED
        // makes them read the StatFs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertEquals(-1, activity.getTotalExternalMemorySize());
        assertEquals(-1, activity.getExternalMemorySize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50, 5, 4);
        assertEquals(50L * block, activity.getTotalExternalMemorySize());
        assertEquals(4L * block, activity.getExternalMemorySize());
    }

    private List<ScheduledAlarm> alarms()
    {
        // Lists the alarms still pending in the shadow AlarmManager; cancelled ones no longer
        // appear.
        return shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void setLocalPushSchedulesAWakeUpAlarmForTheReceiver()
    {
        long before = System.currentTimeMillis();
        activity.SetLocalPush(3, "Supplies", "Come back", 60);
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time comes from the wall clock inside SetLocalPush, so it lies between the
        // readings taken before and after; 60 is in seconds, giving 60000 ms.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        // The PendingIntent's saved intent shows the receiver and the three extras the broadcast
        // will carry.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LocalPushBroadcast.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("LocalPushID", 0));
        assertEquals("Supplies", intent.getStringExtra("Title"));
        assertEquals("Come back", intent.getStringExtra("Message"));
    }

    @Test
    public void cancelLocalPushRemovesOnlyThatId()
    {
        activity.AddLocalPush(3, "Supplies", "Come back", 60);
        activity.AddLocalPush(4, "Raid", "Defend", 120);
        // Both alarms stay pending under separate IDs, so cancelling ID 3 must match only its own
        // PendingIntent and leave ID 4's.
        activity.CancelLocalPush(3);

        assertEquals(1, alarms().size());
        assertEquals(4, shadowOf(alarms().get(0).operation).getSavedIntent().getIntExtra("LocalPushID", 0));
    }

    @Test
    public void pushStatesAreSavedAsPushDayAndPushNight()
    {
        SharedPreferences preferences = activity.getSharedPreferences("ShelterZero", Context.MODE_PRIVATE);
        // The day flag is written as PushDay and the night flag as PushNight.
        activity.SetPushState(false, true);
        assertFalse(preferences.getBoolean("PushDay", true));
        assertTrue(preferences.getBoolean("PushNight", false));

        // The single setters write the same keys and overwrite the earlier values.
        activity.SetAMPushState(true);
        activity.SetPMPushState(false);
        assertTrue(preferences.getBoolean("PushDay", false));
        assertFalse(preferences.getBoolean("PushNight", true));
    }

    /** A default time zone in which it is now that hour. */
    private static void setLocalHour(int hour)
    {
        // The default zone is offset from UTC by the hour difference so that local time is now
        // that hour; for example, UTC 14 with hour 9 gives an offset of -5 h.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "Test"));
    }

    @Test
    public void pushStateUsesTheDayFlagFrom9AndTheNightFlagFrom20()
    {
        // At 9 the day flag decides, so the state turns on and then off.
        setLocalHour(9);
        activity.SetPushState(true, false);
        assertTrue(MainActivity.GetPushState());
        activity.SetPushState(false, true);
        assertFalse(MainActivity.GetPushState());

        setLocalHour(20);
        // At 20 the night flag decides; it is still true from the last SetPushState, so the state
        // stays on until the night flag is cleared.
        assertTrue(MainActivity.GetPushState());
        activity.SetPushState(true, false);
        assertFalse(MainActivity.GetPushState());

        // With both flags off, neither hour gives true.
        activity.SetPushState(false, false);
        assertFalse(MainActivity.GetPushState());
    }

    private List<Notification> fireAlarms()
    {
        AlarmManager alarmManager = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : alarms())
        {
            shadowOf(alarmManager).fireAlarm(alarm);
        }
        // Firing queues each broadcast on the main looper; the notifications exist only after idle
        // runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void firedAlarmPostsTheNotification()
    {
        activity.SetLocalPush(3, "Supplies", "Come back", 60);

        Notification notification = fireAlarms().get(0);
        assertEquals("Supplies", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is posted on default_channel_id, and tapping it reopens MainActivity.
        assertEquals("default_channel_id", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void firedAlarmPostsNothingWhenPushIsOff()
    {
        activity.SetLocalPush(3, "Supplies", "Come back", 60);
        // Push is turned off after scheduling, yet nothing is posted, so the push state is checked
        // when the alarm fires, not when it is scheduled.
        activity.SetPushState(false, false);

        assertTrue(fireAlarms().isEmpty());
    }
}
