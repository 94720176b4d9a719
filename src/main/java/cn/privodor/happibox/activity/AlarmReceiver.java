/*
 * Schedules a daily alarm broadcast to this receiver and, when it fires, runs a sync and then the
 * notifications that depend on it. Every scheduling method builds the same PendingIntent, so
 * cancelling and setting always act on one shared alarm. Each receive schedules the next alarm
 * first. After a device boot it only schedules; any other intent also runs SyncTask. SyncTask
 * callbacks send today's content notifications, a new-message notification and an anniversary
 * fetch; on failure they reschedule within the next eight hours.
 */
package cn.privodor.happibox.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.task.FetchAnniversaryTask;
import cn.privodor.happibox.task.SyncTask;
import cn.brivotor.recollection.R;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.logD("AlarmReceiver onReceive");
		// Set next alarm
		setNextAlarm(context);
		// The alarm intent built in getAlarmIntent has no action, so a null action means a real
		// alarm; ACTION_BOOT_COMPLETED only restores the schedule.
		if (intent.getAction() == null
				|| !intent.getAction().equalsIgnoreCase(
						Intent.ACTION_BOOT_COMPLETED)) {
			doAlarmTask(context);
		}
	}

	private String rString(Context context,int id, Object... params) {
		return Util.getLocaleString(context, id, params);
	}

	private void doAlarmTask(final Context context) {
		final SyncTask syncTask = new SyncTask(context);
		syncTask.setSyncListener(new SyncTask.SyncListener() {

			@Override
			public void onPreExecute() {}

			@Override
			public void onProgressUpdate(String... progress) {}

			@Override
			public void onPostExecute() {
				// Send today's notifications
				Util.logD("doAlarmTask onPostExecute");
				// Content notifications go out only when the current hour is 0 to 5, which matches
				// the early-hours window that setNextAlarm picks.
				if (Util.getNowCalendar().get(Calendar.HOUR_OF_DAY) <= 5) {
					// After 12 oclock, send notifications
					List<Content> contentList = ContentDbAdapter.getInstance(
							context).selectContentListByDay(
							Util.getTodayCalendar(), null);

					for (Content content : contentList) {
						Util.notifyContent(context, content);
					}
				}
			}

			@Override
			public void onSuccess() {
				Util.logD("doAlarmTask onSuccess");
				// A notification is sent only when the sync reported at least one new message; its
				// id is the current time in milliseconds cast to int.
				if (syncTask.getNewMessageCount() > 0) {
					String title = rString(context, R.string.message_notification_title,
							syncTask.getNewMessageCount());
					String desc = rString(context, R.string.message_notification_desc);
					
					Intent notificationIntent = new Intent(context,
							MessageActivity.class);
					Util.sendNotification(context, title, desc, Util.getNowCalendar(), (int)System.currentTimeMillis(), notificationIntent);
				}
				
				// Try to download anniversary data.
				FetchAnniversaryTask anniversaryTask = new FetchAnniversaryTask(
						context);
				anniversaryTask.execute();
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				Util.logD("doAlarmTask onFail " + errCode + errMsg);
				// try to set alarm to later today
				setLaterAlarm(context, 8);
			}

		});
		syncTask.execute();
	}

	/**
	 * Moves the single alarm to the next day at a random time.
	 */
	public static void setNextAlarm(Context context) {
		PendingIntent mAlarmSender = getAlarmIntent(context);
		AlarmManager am = getAlarmManager(context);

		// cancel exist alarm
		am.cancel(mAlarmSender);

		Calendar tomorrow = Util.getTodayCalendar();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// The random offset is 0 to 17999 seconds, under five hours after the day start that
		// getTodayCalendar returns; for example 9000 gives 2:30 past it.
		tomorrow.add(Calendar.SECOND, new Random().nextInt(18000));

		// RTC does not wake the device, so the alarm is delivered when the device is next awake.
		am.set(AlarmManager.RTC, tomorrow.getTimeInMillis(), mAlarmSender);

		Util.logD("setNextAlarm to:" + Util.getDateTimeString(tomorrow, "yyyy-MM-dd  HH:mm:ss E"));
	}

	public static void setLaterAlarm(Context context, int hour) {
		PendingIntent mAlarmSender = getAlarmIntent(context);
		AlarmManager am = getAlarmManager(context);

		// cancel exist alarm
		am.cancel(mAlarmSender);

		Calendar tomorrow = Util.getNowCalendar();
		// The offset is 0 to hour*3600-1 seconds from now (0 to 28799 for hour 8); nextInt throws
		// IllegalArgumentException when hour is 0 or less.
		tomorrow.add(Calendar.SECOND, new Random().nextInt(hour * 3600));

		am.set(AlarmManager.RTC, tomorrow.getTimeInMillis(), mAlarmSender);

		Util.logD("setLaterAlarm to:" + Util.getDateTimeString(tomorrow, "yyyy-MM-dd  HH:mm:ss E"));
	}

	public static void cancelAlarm(Context context) {
		PendingIntent mAlarmSender = getAlarmIntent(context);
		AlarmManager am = getAlarmManager(context);

		am.cancel(mAlarmSender);
	}

	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
	}

	public static PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 0 and an intent with no action or extras, so every call here matches the
		// same PendingIntent, and cancel removes the alarm that set created.
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
