/*
 * Runs MainActivity once as a scripted session. After launch, it splits the calls property into
 * calls, finds each public MainActivity method by name and argument count through reflection,
 * converts each argument's text to the parameter type and invokes the method, printing any result
 * and any new toast. It then fires every pending alarm, drains the main looper and prints the
 * notifications that result, before pausing, stopping and destroying the activity. The toasts
 * field carries over between printToast calls the count already printed.
 */
package com.Valtelor.shelterzero.aos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The start: Android (under Robolectric) launches MainActivity, then the game's calls, given as
 * -Dcalls="Name(arg, ...); ...", reach its public methods as Unity's Java bridge would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    /**
     * How many toasts have been printed, so that printToast shows only one that appeared since its
     * last call.
     */
    private int toasts;

    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Driven step by step so the same controller can later be paused, stopped and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume();
        MainActivity activity = controller.get();
        System.out.println("Started " + launcher.getComponent().getClassName() + ", finishing: " + activity.isFinishing());
        printToast();

        // An unset property gives an empty string, which is one blank entry and is skipped; a
        // trailing semicolon likewise gives a blank entry.
        for (String call : System.getProperty("calls", "").split(";"))
        {
            if (call.isBlank())
            {
                continue;
            }
            // The name is the text before the first '(' and the arguments lie between it and the
            // last ')'; a call with no '(' makes indexOf return -1 and substring throw.
            String name = call.substring(0, call.indexOf('(')).trim();
            String list = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim();
            // Commas are not escaped, so a string argument cannot hold one; "SetLocalPush(3,
            // Supplies, Come back, 60)" gives four pieces.
            String[] args = list.isEmpty() ? new String[0] : list.split(",");
            // The first method matching name and count wins, so overloads that differ only in
            // parameter types are not told apart.
            Method method = find(name, args.length);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
            {
                // Only int, long and boolean are converted; every other parameter gets the raw
                // text, which suits String parameters.
                values[i] = convert(args[i].trim(), method.getParameterTypes()[i]);
            }
            Object result = method.invoke(activity, values);
            System.out.println(call.trim() + (method.getReturnType() == void.class ? "" : " -> " + result));
            printToast();
        }

        ShadowAlarmManager alarms = shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE));
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
        {
            // Adding 500 before integer division rounds the remaining time to the nearest second;
            // for example, 59600 ms gives 60 s.
            System.out.println("Alarm fired, due in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s");
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId() + ")");
        }
        printToast();
        controller.pause().stop().destroy();
        System.out.println("Paused and destroyed");
    }

    private static Method find(String name, int count)
    {
        for (Method method : MainActivity.class.getMethods())
        {
            if (method.getName().equals(name) && method.getParameterCount() == count)
            {
                return method;
            }
        }
        throw new IllegalArgumentException("MainActivity has no public " + name + " with " + count + " arguments");
    }

    private static Object convert(String text, Class<?> type)
    {
        if (type == int.class)
        {
            // A malformed number throws NumberFormatException out of run.
            return Integer.parseInt(text);
        }
        if (type == long.class)
        {
            return Long.parseLong(text);
        }
        if (type == boolean.class)
        {
            // parseBoolean gives true only for "true" in any letter case; any other text is false.
            return Boolean.parseBoolean(text);
        }
        return text;
    }

    private void printToast()
    {
        // Only the latest toast's text is available, so if one call shows several toasts, only the
        // last is printed.
        if (ShadowToast.shownToastCount() > toasts)
        {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
