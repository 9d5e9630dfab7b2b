/*
 * Receives push messages, queues the warning ids they carry and posts an Android notification for
 * them. When one warning is pending, its details are fetched over Retrofit and its text is
 * cleaned. Where speaking is enabled, the text is turned into a WAV sound, from the warning's own
 * audio or from text-to-speech. It is then shown as a big-picture notification with a static map
 * of the warning area. When several warnings are pending, one count notification replaces the
 * rest. The asynchronous steps share instance fields: generateNotification sets countMessage and
 * type before the fetch, and handleSuccessfulGetWarningsResponse sets warning and finalMessage
 * before handleNotification and the audio helpers read them.
 */
package com.selnevia.crma;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selnevia.crma.sound.PcmAudioHelper;
import com.selnevia.crma.sound.TConversionTool;
import com.selnevia.crma.sound.WavAudioFormat;
import com.selnevia.crma.ui.MainActivity;
import com.selnevia.crma.ui.WarningDetailActivity;
import com.selnevia.crma.util.FileHelper;
import com.selnevia.crma.util.PushQueue;
import com.selnevia.crma.util.PushedWarning;
import com.selnevia.crma.util.RetrofitAdapter;
import com.selnevia.crma.util.Util;
import com.selnevia.crma.util.WarningModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.maps.android.PolyUtil;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onConnected and onConnectionFailed write wearableConnected, which generateNotification reads
 * when a single warning arrives to decide whether to fetch its details or post the pushed text
 * directly.
 */
@SuppressWarnings ( { "unused", "deprecation" })
public class GCMIntentService extends FirebaseMessagingService implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	// The notification being assembled; createNotification builds or adopts it, then
	// setNotificationAudio and setNotificationLight mutate this same object before it is passed to
	// notify.
	Notification notification;

	// Reassigned from the system service in both generateNotification and createNotification, so
	// either path has a manager before notify is called.
	NotificationManager notificationManager;
	Uri defaultSound;
	TextToSpeech textToSpeech;
	// App-private preference file, read here only for the IN_VEHICLE flag.
	SharedPreferences prefs;
	// Default preferences holding the speak, car mode, ringtone and vibrate settings.
	SharedPreferences sysPrefs;

	// Non-null exactly when more than one warning is unconsumed; it both becomes the notification
	// text and steers handleNotification away from the map picture.
	public String countMessage;
	// Last warning from the most recent details response; checkSummaryText,
	// createTextToSpeechFile, setupAudio and handleNotification all read it without a null check.
	WarningModel.Warning warning;
	// Cleaned warning text that always ends with "ref:" plus the warning id, a suffix
	// createTextToSpeechFile cuts off by length before speaking.
	String finalMessage;
	// Location of temp_out.wav written by setupAudio or by text-to-speech; setNotificationAudio
	// uses it only while playAudio is true and the file exists.
	public String path;
	String push_id;
	int wearableIcon;
	String type;
	GoogleApiClient mGoogleApiClient;
	// Starts true, so a single warning fetches its details unless a connection failure or an empty
	// node list has already cleared it.
	boolean wearableConnected = true;
	// Set by setupAudio, createTextToSpeechFile and the speech callbacks; true makes
	// setNotificationAudio use the file at path instead of a ringtone.
	private boolean playAudio = false;
	boolean DEVELOPER_MODE = CodeOneConstants.DEVELOPER_MODE;
	// Raw ringtone preference; when empty, setNotificationAudio assigns no sound in its fallback
	// branch.
	String stringValue;
	Bitmap image;

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		// A new messaging token triggers RegistrationIntentService so the device can be registered
		// again under it.
		startService(new Intent(this, RegistrationIntentService.class));
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// A client is built per message with this service as its callbacks, so wearable connection
		// results update wearableConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
		// Payload keys used: "mes" for the text, "aid" for one or more warning ids and "phe" for
		// the phenomena code.
		Map<String, String> data = remoteMessage.getData();
		if (data != null) {
			prefs = this.getSharedPreferences(
					CodeOneConstants.SHARED_PREFERENCE_FILE,
					Context.MODE_PRIVATE);
			sysPrefs = PreferenceManager.getDefaultSharedPreferences(this);

			String message = data.get("mes");
			push_id = data.get("aid");
			String phenomena = data.get("phe");

			String msg = push_id + " : message :  " + message
					+ " :  phenomena : " + phenomena;
			LoggerService logger = new LoggerService(this);
			logger.writeLogs("Push_Notification", msg);

			String title = this.getString(R.string.push_new_warnings_close);
			// A push without "aid" is only logged; nothing is queued or shown.
			if (push_id != null) {
				// TextUtils.split takes a regular expression, hence the escaped pipe; "A1|B2"
				// queues A1 and B2 separately, and then one notification is generated for the
				// whole push.
				String pushIds[] = TextUtils.split(push_id, "\\|");
				int length = pushIds.length;
				for (int index = 0; index < length; ++index) {
					PushQueue.add(this, pushIds[index]);
				}

				generateNotification(this, message, title, phenomena);
			}
		}

	}

	/**
	 * @param context
	 * @param message
	 * @param title
	 */
	private void generateNotification(Context context, String message,
			String title, String phenomenaCode) {

		// A monochrome icon is used from Lollipop on, the full-colour icon before it.
		int smallIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.icon_bw
				: R.drawable.icon;
		// Counted after this push's ids were queued, so a push carrying two ids, or one id on top
		// of an unconsumed one, gives a count above one.
		int unconsumedCount = PushQueue.getUnconsumedCount(this);
		// countMessage is set only when more than one warning is pending, and cleared otherwise.
		// handleNotification relies on it being null to choose the single-warning map path.
		if (unconsumedCount > 1)
			countMessage = getString(R.string.there_are) + unconsumedCount + getString(R.string.new_warnings_close);
		else
			countMessage = null;
		Intent intent;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// With several pending, earlier notifications are cancelled so only the summary remains; a
		// failing cancelAll is logged and ignored. The tap target is MainActivity.
		if (unconsumedCount > 1) {
			try {
				notificationManager.cancelAll();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
			intent = new Intent(context, MainActivity.class);
			intent.putExtra("push", true);
		} else {
			// A single warning opens the detail screen with its aid, but an empty aid string falls
			// back to MainActivity. The caller guarantees push_id is non-null here.
			intent = new Intent(context, WarningDetailActivity.class);
			if (push_id.length() > 0) {
				intent.putExtra("aid", push_id);
				intent.putExtra("push", true);
			} else {
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("push", true);
			}
		}
		// Every tap intent carries SP_KEY_PUSH_QUEUE set to true, whichever activity it opens.
		intent.putExtra(CodeOneConstants.SP_KEY_PUSH_QUEUE, true);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT means a later push to the same activity replaces
		// the extras of an earlier pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);

		stringValue = sysPrefs.getString("notifications_new_message_ringtone",
				"");
		defaultSound = Uri.parse(stringValue);

		type = phenomenaCode;
		// Because && binds tighter than ||, the condition is SPEAK or (IN_VEHICLE and CAR_MODE),
		// and then a non-null audio alert type. For example, speak off, in vehicle and car mode
		// on, with type "CRG", fetches the details; otherwise a plain count notification is
		// posted.
		if (unconsumedCount > 1) {
			wearableIcon = R.drawable.icon_bw;

			if ((sysPrefs.getBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS,
					false)
					|| prefs.getBoolean(CodeOneConstants.IN_VEHICLE, false)
					&& sysPrefs.getBoolean(CodeOneConstants.CAR_MODE, false)) && type != null && isAudioAlert(type.trim()))
				getWarningDetails(push_id, title, countMessage, pendingIntent, smallIcon, type);
			else
				createNotification(title, countMessage, pendingIntent, smallIcon, null);
		} else {
			// A single warning's icon comes from its phenomena code; the details fetch runs
			// whenever wearableConnected still holds true.
			wearableIcon = getPhenomenaIcon(phenomenaCode);
			if (wearableConnected)
				getWarningDetails(push_id, title, message, pendingIntent, smallIcon, type);
			else
				createNotification(title, message, pendingIntent, smallIcon, null);
		}
	}

	@Override
	public void onDestroy() {
		if (textToSpeech != null) {
			// Releases the speech engine created by setupTextToSpeechAudio when the service is
			// torn down.
			textToSpeech.shutdown();
		}
		super.onDestroy();
	}

	/***
	 * Alert types that may be spoken or played as audio.
	 * 
	 * @param type
	 * @return
	 */
	private boolean isAudioAlert(String type) {
		// The comparison is case-insensitive, so "cre" also counts; callers trim the code first,
		// and generateNotification checks it for null.
		return type.equalsIgnoreCase("CRE") || type.equalsIgnoreCase("CRG")
				|| type.equalsIgnoreCase("TEST");
	}

	// Posts the notification; when n is given, the title and message arguments are not used
	// because n already carries its own content.
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotification(String title, String message,
			PendingIntent pendingIntent, int smallIcon, Notification n) {
		// A prebuilt notification (the map picture) skips construction and is posted as built.
		if (n == null) { // Build and post a plain notification when none was prebuilt
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On Android O and later the notification is built against channel
				// "com.selnevia.crmaa", and the channel is registered with high importance before
				// notify.
				NotificationChannel notificationChannel = new NotificationChannel(
						"com.selnevia.crmaa",
						"CodeRED",
						NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setDescription("CodeRED Mobile Alerts");
				notificationChannel.enableLights(true);

				notification = new Notification.Builder(this,
						"com.selnevia.crmaa")
						.setContentTitle(title).setContentText(message)
						.setContentIntent(pendingIntent)
						.setSmallIcon(smallIcon)
						.setColor(ContextCompat.getColor(this, R.color.red))
						.setAutoCancel(true).build();
				setNotificationAudio();

				notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager
						.createNotificationChannel(notificationChannel);
			} else {
				// Before O there are no channels, so the compat builder is used without a channel
				// id.
				notification = new NotificationCompat.Builder(this)
						.setContentTitle(title).setContentText(message)
						.setContentIntent(pendingIntent)
						.setSmallIcon(smallIcon)
						.setColor(ContextCompat.getColor(this, R.color.red))
						.setAutoCancel(true).build();
				setNotificationAudio();

				notificationManager = (NotificationManager) this
						.getSystemService(Context.NOTIFICATION_SERVICE);
			}
		} else {
			// Prebuilt map-picture notifications still receive the audio, light and vibrate
			// settings below.
			notification = n;
			setNotificationAudio();
		}
		// The light and vibrate settings are applied before notify(), so the posted notification
		// carries them.
		setNotificationLight();

		// The vibrate preference ORs DEFAULT_VIBRATE into the defaults bitmask and keeps any flags
		// already present.
		if (sysPrefs.getBoolean("notifications_new_message_vibrate", false))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		// The id is the current time in milliseconds cast to int, so each call posts a separate
		// notification instead of replacing the previous one.
		notificationManager.notify((int) (System.currentTimeMillis()), notification);
	}

	// The synthesized or decoded WAV file at path wins while playAudio is set. Otherwise a sound
	// is assigned only if a ringtone preference exists: the alert-specific resource from
	// Util.getAlertSound, or else the ringtone itself.
	private void setNotificationAudio() {
		File audioFile = path != null ? new File(path) : null;
		if (playAudio && audioFile != null && audioFile.exists()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				notification.sound = Uri.fromFile(audioFile);
			} else {

				Uri audioFileUri = FileProvider.getUriForFile(this, "com.selnevia.crma.provider", audioFile);
				notification.sound = audioFileUri;
				grantUriPermission("com.android.systemui", notification.sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else {
			if (!TextUtils.isEmpty(stringValue)) {
				// -1 means the type has no dedicated sound, or no type was set, and the chosen
				// ringtone is used.
				int soundRes = type != null ? Util.getAlertSound(type.trim()) : -1;
				if (soundRes != -1) {
					String sound = "android.resource://" + getPackageName() + "/" + soundRes;
					notification.sound = Uri.parse(sound);
				} else {
					notification.sound = Uri.parse(stringValue);
				}
			}
		}
	}

	private void setNotificationLight() {
		// Green light blinking 300 ms on and 1000 ms off; FLAG_SHOW_LIGHTS is ORed in so existing
		// flags stay.
		notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
	}

	private void logNotification() {
		Date currentTime = Calendar.getInstance().getTime();
		try {

			File file;
			// check if external storage is available
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// if external memory is not available we use internal directory
				file = new File(this.getFilesDir() + File.separator
						+ "log_notifications_cr.txt");
			} else {
				file = new File(FileHelper.getInstance()
						.getExternalStorageDirectory(
								Environment.DIRECTORY_DOCUMENTS)
						+ File.separator + "log_notifications_cr.txt");
			}

			if (!file.exists()) {
				file.createNewFile();
			}
			if (file.exists()) {
				FileWriter fw = new FileWriter(file, true); // put true to tell
															// Filewriter not to
															// overwrite but to
															// append
				BufferedWriter bw = new BufferedWriter(fw);
				bw.newLine();
				if (warning != null)
					bw.append("\t" + " Time: "
							+ currentTime
							+ "\t"
							+ "AID: "
							+ warning.id
							+ "\t"
							+ " Speak: "
							+ sysPrefs.getBoolean(
									CodeOneConstants.SPEAK_NOTIFICATIONS,
									false)
							+ "\t"
							+ " Car Mode: "
							+ sysPrefs.getBoolean(CodeOneConstants.CAR_MODE,
									false)
							+ "\t"
							+ " Vehicle: "
							+ prefs.getBoolean(CodeOneConstants.IN_VEHICLE,
									false) + "\t" + " Type: " + warning.phenomena);
				else
					bw.append("\t"
							+ " Time: "
							+ currentTime
							+ "\t"
							+ " Speak: "
							+ sysPrefs.getBoolean(
									CodeOneConstants.SPEAK_NOTIFICATIONS,
									false)
							+ "\t"
							+ " Car Mode: "
							+ sysPrefs.getBoolean(CodeOneConstants.CAR_MODE,
									false)
							+ "\t"
							+ " Vehicle: "
							+ prefs.getBoolean(CodeOneConstants.IN_VEHICLE,
									false) + "\t" + " More than one");
				bw.newLine();
				bw.flush();
				bw.close();
			}
		} catch (Exception e) {
			if (CodeOneConstants.DEVELOPER_MODE) {
				e.printStackTrace();
			}
		}

	}

	private void checkWearableConnected() {
		// await() blocks until the node query returns; one or more connected nodes sets
		// wearableConnected, and none clears it.
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi
				.getConnectedNodes(mGoogleApiClient).await();
		if (nodes != null && nodes.getNodes().size() > 0) {
			wearableConnected = true;
		} else {
			wearableConnected = false;
		}
	}

	// The fetch is posted to the main looper, so the Retrofit call and the later AsyncTask start
	// from the main thread. An empty aid skips the fetch and posts the pushed text directly.
	private void getWarningDetails(final String aid, final String title,
			final String message, final PendingIntent pendingIntent,
			final int smallIcon, final String type) {
		if (aid.length() > 0) {
			new Handler(this.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					PushedWarning pushedWarning = new PushedWarning(aid, title,
							message, pendingIntent, smallIcon, type);
					callMobileService(pushedWarning);
				}
			});
		} else
			createNotification(title, message, pendingIntent, smallIcon, null);
	}

	// Chooses between the state warning-details endpoint and the default one; both take a
	// timestamp, the application id and the warning aid.
	private void callMobileService(PushedWarning pushedWarning) {
		Call<WarningModel> modelCall;
		if ("crma" == CodeOneConstants.APPLICATION_LA_COUNTY) {
			modelCall = RetrofitAdapter
					.getRetroInterface(
							CodeOneConstants.MOBILE_SERVICE_BASE_URI_STATE).getStateWarningDetails(
							CodeOneConstants.getTimestamp(),
							CodeOneConstants.APPLICATION,
							pushedWarning.warningAid);
		} else {
			modelCall = RetrofitAdapter
					.getRetroInterface(
							CodeOneConstants.MOBILE_SERVICE_BASE_URI)
					.getWarningDetails(CodeOneConstants.getTimestamp(),
							CodeOneConstants.APPLICATION,
							pushedWarning.warningAid);
		}
		// enqueue runs the request asynchronously; either callback ends in a notification, so
		// every fetched push produces one.
		modelCall.enqueue(new Callback<WarningModel>() {

			@Override
			public void onResponse(Call<WarningModel> call, Response<WarningModel> response) {
				// Only a body whose code equals SUCCESS is handled as details. A null response or
				// body, an HTTP error, or any other code falls back to a plain notification with
				// the pushed text; a 403 is additionally logged in developer mode.
				if (response != null && response.body() != null
						&& response.body().code == CodeOneConstants.SUCCESS) {
					handleSuccessfulGetWarningsResponse(response.body(), pushedWarning);
				} else {
					int code = response != null ? response.code() : 0;
					if (code == 403) {
						if (DEVELOPER_MODE) {
							Log.d("Loading alerts", "(403)Failed to load alerts");
						}
					}
					createNotification(pushedWarning.title, pushedWarning.pushedMessage, pushedWarning.intent,
							pushedWarning.icon, null);
				}
			}

			@Override
			public void onFailure(Call<WarningModel> call, Throwable t) {
				if (DEVELOPER_MODE) {
					Log.d("Loading alerts", "(on Failure)Failed to load alerts");
				}
				createNotification(pushedWarning.title, pushedWarning.pushedMessage, pushedWarning.intent,
						pushedWarning.icon, null);
			}
		});
	}

	public void handleSuccessfulGetWarningsResponse(WarningModel data, PushedWarning pushedWarning) {
		// Every returned warning has its phenomena title converted, and the field is left holding
		// the last one; an empty list leaves the field as it was, so nothing is posted unless an
		// earlier warning is still held.
		for (int i = 0; i < data.data.warnings.size(); i++) {
			warning = data.data.warnings.get(i);
			CodeOneConstants.convertPhenomenaTitleString(warning, this);
		}
		if (warning != null) {

			// Removes carriage returns and ampersands and turns line separators into <br/>, so
			// Html.fromHtml keeps the breaks; "A\nB" becomes "A<br/>B" and comes back as plain
			// text with a newline.
			String plainMessage = Html.fromHtml(
					warning.message.replaceAll("\r", "").replaceAll("&", "")
							.replaceAll(System
									.getProperty("line.separator"), "<br/>"))
					.toString();
			// The reference suffix is appended before checkSummaryText runs, so for the bulletin
			// types it can end up in the reordered and re-cased text.
			finalMessage = checkSummaryText(plainMessage + "\n\nref:" + warning.id);
			// Same condition as in generateNotification, but it tests the fetched warning's
			// phenomena instead of the pushed code.
			if ((sysPrefs.getBoolean(CodeOneConstants.SPEAK_NOTIFICATIONS,
					false)
					|| prefs.getBoolean(CodeOneConstants.IN_VEHICLE, false)
					&& sysPrefs.getBoolean(CodeOneConstants.CAR_MODE, false)) && isAudioAlert(warning.phenomena)) {
				// Attached audio is decoded synchronously and then falls through to
				// handleNotification. The text-to-speech path returns early because its callbacks
				// post the notification once synthesis ends.
				if (warning.hasAudio) {
					setupAudio();
				} else {
					setupTextToSpeechAudio(pushedWarning.title,
							pushedWarning.intent, pushedWarning.icon,	warning.phenomena);
					return;
				}
			}

			handleNotification(pushedWarning.title, pushedWarning.intent, pushedWarning.icon,	pushedWarning.phenomena);
		}

	}

	private String checkSummaryText(String bulletinText) {
		// Only the SV, TO, FF and TS codes are reworked; any other code returns the text
		// unchanged.
		if (warning.phenomena.equalsIgnoreCase("SV")
				|| warning.phenomena.equalsIgnoreCase("TO")
				|| warning.phenomena.equalsIgnoreCase("FF")
				|| warning.phenomena.equalsIgnoreCase("TS")) {
			// Without "BULLETIN" the text is returned unchanged, and the case conversion below is
			// skipped as well.
			int index = bulletinText.lastIndexOf("BULLETIN");
			if (index != -1) {
				Calendar cal = Calendar.getInstance();
				int currentYear = cal.get(Calendar.YEAR);
				String tmpDate = "";
				// Grows tmpDate from the last "BULLETIN" onward until it contains the current year
				// followed by a line separator. The text from that position is then moved in front
				// of the part before it, with a blank line between.
				for (int i = index; i < bulletinText.length(); i++) {
					tmpDate += bulletinText.substring(index, i);
					if (tmpDate.contains(currentYear
							+ System.getProperty("line.separator"))) {
						index = i;
						String firstHalf = bulletinText.substring(0, index);
						String secondHalf = bulletinText.substring(index);
						bulletinText = secondHalf + "\n\n" + firstHalf;
						break;
					}
				}
			} else {
				return bulletinText;
			}
			// Convert cap to sentence case
			StringBuilder result = new StringBuilder(bulletinText);
			boolean capitalizeNext = true;
			// A '.', newline, '*' or space marks the next non-whitespace character for upper case,
			// and every other character is lowered. Since spaces count, each word is capitalized:
			// "HELLO WORLD. OK" becomes "Hello World. Ok".
			for (int i = 0; i < result.length(); i++) {
				if (result.charAt(i) == '.' || result.charAt(i) == '\n'
						|| result.charAt(i) == '*' || result.charAt(i) == ' ') {
					capitalizeNext = true;
				} else if (capitalizeNext
						&& !Character.isWhitespace(result.charAt(i))) {
					result.setCharAt(i, Character.toUpperCase(result.charAt(i)));
					capitalizeNext = false;
				} else {
					result.setCharAt(i, Character.toLowerCase(result.charAt(i)));
				}
			}
			bulletinText = result.toString();
		}
		return bulletinText;
	}

	private void setupTextToSpeechAudio(final String title,
			final PendingIntent intent, final int icon, final String phenomena) {
		// Engine initialization is asynchronous. onInit sets the default locale; an unavailable
		// language or a failed init posts the notification without speech, and a successful
		// synthesis request waits for the utterance listener to post it.
		textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					// Note that a language may not be available, and the result
					// will indicate this.
					int result = textToSpeech.setLanguage(Locale.getDefault());

					// When the language is unavailable, nothing is synthesized and the notification
					// is posted without the spoken audio.
					if (result == TextToSpeech.LANG_MISSING_DATA
							|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
						if (DEVELOPER_MODE) {
							Log.e("CodeRED", "Lang not supported");
						}
						playAudio = false;
						handleNotification(title, intent, icon, phenomena);
					} else {
						// Start getting tts audio as is.
						if (!createTextToSpeechFile()) {
							handleNotification(title, intent, icon, phenomena);
						}
					}

				} else {
					if (DEVELOPER_MODE) {
						Log.e("CodeRED", "Initialization Failure");
					}
					if (textToSpeech != null) {
						textToSpeech.stop();
					}
					playAudio = false;
					handleNotification(title, intent, icon, phenomena);
				}
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// From API 15 on, onDone posts with playAudio still true, so the synthesized file
			// becomes the sound; onError clears playAudio first so the ringtone is used.
			textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {
					handleNotification(title, intent, icon, phenomena);
				}
				@Override
				public void onError(String utteranceId) {
					playAudio = false;
					handleNotification(title, intent, icon, phenomena);
				}
				@Override
				public void onStart(String utteranceId) {
				}
			});
		} else {
			// On older APIs the completion listener posts only for the utterance id "utteranceId".
			// If registering the listener returns ERROR, the notification is posted without
			// speech.
			if (textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId) {
							if (utteranceId.equalsIgnoreCase("utteranceId")) {
								handleNotification(title, intent, icon,	phenomena);
							}
						}
					}) == TextToSpeech.ERROR) {
				playAudio = false;
				handleNotification(title, intent, icon, phenomena);
			}
		}

		createTextToSpeechFile();

	}

	/***
	 * @return true if created otherwise false
	 */
	private boolean createTextToSpeechFile() {
		// Returns the new playAudio value; true means synthesis was requested, not that the file
		// is complete, which the utterance listener reports later.
		int permissionCheckRead = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionCheckWrite = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (finalMessage != null && permissionCheckRead == PackageManager.PERMISSION_GRANTED
				|| permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {

			// Cuts the "ref:" plus id suffix by its length; "Text\n\nref:42" has length 12,
			// refLength is 6, so "Text\n\n" is spoken.
			int refLength = ("ref:" + warning.id).length();
			String toBeSaid = finalMessage.substring(0, finalMessage.length()
					- refLength);

			// Uses the music directory on mounted external storage, otherwise the app's files
			// directory; the same temp_out.wav name is overwritten for every warning.
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				// if external memory is not available we use internal
				// directory
				path = this.getFilesDir()
						+ File.separator + "temp_out.wav";
			} else {
				path = FileHelper.getInstance()
						.getExternalStorageDirectory(
								Environment.DIRECTORY_MUSIC)
						+ File.separator + "temp_out.wav";
			}
			// Lollipop and later take a File and an explicit utterance id; older versions take a
			// path and a parameter map.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				textToSpeech.synthesizeToFile(toBeSaid, null, new File(path), "utteranceId");
			} else {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ""
						+ toBeSaid);
				textToSpeech.synthesizeToFile(toBeSaid, param, path);
			}
			playAudio = true;
		} else {
			playAudio = false;
		}
		return playAudio;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleNotification(String title,
			final PendingIntent pendingIntent, final int smallIcon,
			String phenomena) {
		final String message;
		// A count message posts plain text. Otherwise the single warning's cleaned text and area
		// go to the map notification, which requires warning to be set.
		if (countMessage != null) {
			message = countMessage;

			createNotification(title, message, pendingIntent, smallIcon, null);
		}
		else {
			message = finalMessage;

			getMapPageNotification(title, pendingIntent, smallIcon, phenomena, message, warning.area);
		}
	}

	private void setupAudio() {
		int permissionCheckRead = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		int permissionCheckWrite = ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Either storage permission being granted is enough to write the audio files; without
		// both, playAudio is cleared and a ringtone is used.
		if (permissionCheckRead == PackageManager.PERMISSION_GRANTED
				|| permissionCheckWrite == PackageManager.PERMISSION_GRANTED) {
			try {
				byte[] ulawAudio = null, pcmAudio;

				// The base64 audio field is decoded and converted by TConversionTool into raw
				// sample bytes, which are then wrapped as WAV by PcmAudioHelper.
				ulawAudio = Base64.decode(warning.audio, Base64.DEFAULT);
				pcmAudio = TConversionTool.ulaw2pcm8(ulawAudio, 0, ulawAudio.length, false);
				FileOutputStream os;
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
					File pcmFile = new File(
							FileHelper.getInstance()
									.getExternalStorageDirectory(Environment.DIRECTORY_MUSIC)
									+ File.separator + "temp_in.pcm");
					// The decoded PCM is written to temp_in.pcm, then converted to WAV.
					os = new FileOutputStream(pcmFile);
					os.write(pcmAudio);
					os.close();
					File wavFile = new File(
							FileHelper.getInstance()
									.getExternalStorageDirectory(Environment.DIRECTORY_MUSIC)
									+ File.separator + "temp_out.wav");
					// playAudio becomes true only after the WAV conversion is attempted from an
					// existing raw file; any exception in this block clears it instead.
					if (pcmFile.exists()) {
						PcmAudioHelper.convertRawToWav(
								WavAudioFormat.wavFormat(8000, 8, 1),
								pcmFile, wavFile);
						path = FileHelper.getInstance()
								.getExternalStorageDirectory(
										Environment.DIRECTORY_MUSIC)
								+ File.separator + "temp_out.wav";
						playAudio = true;
					}
				} else {
					// Same steps in the app's files directory when external storage is not
					// mounted.
					File pcmFile = new File(this.getFilesDir() + File.separator + "temp_in.pcm");
					os = new FileOutputStream(pcmFile);
					os.write(pcmAudio);
					os.close();
					File wavFile = new File(this.getFilesDir() + File.separator + "temp_out.wav");
					if (pcmFile.exists()) {
						PcmAudioHelper.convertRawToWav(
								WavAudioFormat.wavFormat(8000, 8, 1),
								pcmFile, wavFile);
						path = this.getFilesDir() + File.separator + "temp_out.wav";
						playAudio = true;
					}
				}
			} catch (Exception e) {
				playAudio = false;
			}
		} else {
			playAudio = false;
		}
	}

	private void getMapPageNotification(final String title,
			final PendingIntent pendingIntent, final int smallIcon,
			final String phenomena, final String message, final String area ) {
		// The map image is downloaded in doInBackground, and onPostExecute then builds and posts
		// the notification on the main thread.
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					String imageUrl = getSimplifiedPolygonURL(area);
					URL url = new URL(imageUrl);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.connect();
					// try-with-resources closes the stream, and finally disconnects even if
					// decoding throws. decodeStream returns null for data it cannot decode, which
					// leads to the plain notification.
					try (InputStream in = connection.getInputStream()) {
						image = BitmapFactory.decodeStream(in);
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					if (DEVELOPER_MODE)
						e.printStackTrace();
					return null;
				}
				return image;
			}

			@Override
			protected void onPostExecute(Bitmap result) {

				Notification n = null;
				String text = message;
				// If the download fails, n stays null and text stays the message, so
				// createNotification builds a plain notification with it instead.
				if (result != null) {
					// With a picture, the collapsed text becomes a short label for the phenomena
					// code, while the full message is the picture's summary and the expanded text.
					text = shortenPushedMessage(phenomena);
					// Make new notification
					NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					style.bigPicture(result);
					style.setSummaryText(message);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							GCMIntentService.this).setStyle(style);

					// A default wearable extender, which adds no extra wearable pages or actions.
					NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
					applyBasicOptions(GCMIntentService.this, builder, title,
							text, message, smallIcon);

					builder.extend(extender);
					builder.setContentIntent(pendingIntent);
					builder.setAutoCancel(true);
					n = builder.build();
				}

				createNotification(title, text, pendingIntent, smallIcon, n);
			}

			// The first matching substring in the chain wins, so order matters: "ACIM" is tested
			// before "CRE", and a code with several substrings gets the earliest label. Null
			// becomes empty, matches nothing and yields the emergency label.
			private String shortenPushedMessage(String message) {
				String result = message;
				if (message == null) {
					message = "";
				}
				if (message.contains("ACIM")) {
					result = getResources().getString(R.string.missing_person);
				} else if (message.contains("CRE")) {
					result = getResources().getString(R.string.codered_emergency);
				} else if (message.contains("CRG")) {
					result = getResources().getString(R.string.codered_community);
				} else if (message.contains("AMB")) {
					result = getResources().getString(R.string.amber_alert);
				} else if (message.contains("TEST")) {
					result = getResources().getString(R.string.codered_test);
				} else if (message.contains("SV")) {
					result = getResources().getString(R.string.severe_weather);
				} else if (message.contains("TO")) {
					result = getResources().getString(R.string.tornado);
				} else if (message.contains("FF")) {
					result = getResources().getString(R.string.flash_flood);
				} else if (message.contains("TS")) {
					result = getResources().getString(R.string.tsunami);
				} else if (message.contains("EH")) {
					result = getResources().getString(R.string.excessive_heat);
				} else if (message.contains("FW")) {
					result = getResources().getString(R.string.fire_weather);
				} else if (message.contains("HT")) {
					result = getResources().getString(R.string.heat);
				} else if (message.contains("CF")) {
					result = getResources().getString(R.string.coastal_flood);
				} else if (message.contains("FA")) {
					result = getResources().getString(R.string.areal_flood);
				} else if (message.contains("FL")) {
					result = getResources().getString(R.string.flood);
				} else if (message.contains("HY")) {
					result = getResources().getString(R.string.hydrologic);
				} else if (message.contains("LS")) {
					result = getResources().getString(R.string.lakeshore_flood);
				} else if (message.contains("AF")) {
					result = getResources().getString(R.string.ashfall);
				} else if (message.contains("AS")) {
					result = getResources().getString(R.string.air_stagnation);
				} else if (message.contains("DS")) {
					result = getResources().getString(R.string.dust_storm);
				} else if (message.contains("DU")) {
					result = getResources().getString(R.string.blowing_dust);
				} else if (message.contains("FG")) {
					result = getResources().getString(R.string.dense_fog);
				} else if (message.contains("SM")) {
					result = getResources().getString(R.string.dense_smoke);
				} else if (message.contains("ZF")) {
					result = getResources().getString(R.string.freezing_fog);
				} else if (message.contains("LO")) {
					result = getResources().getString(R.string.low_water);
				} else if (message.contains("MA")) {
					result = getResources().getString(R.string.marine);
				} else if (message.contains("RB")) {
					result = getResources().getString(R.string.small_craft_bar);
				} else if (message.contains("SC")) {
					result = getResources().getString(R.string.small_craft);
				} else if (message.contains("SE")) {
					result = getResources().getString(R.string.haz_seas);
				} else if (message.contains("SI")) {
					result = getResources().getString(R.string.small_craft_wind);
				} else if (message.contains("SU")) {
					result = getResources().getString(R.string.high_surf);
				} else if (message.contains("SW")) {
					result = getResources().getString(R.string.small_craft_haz);
				} else if (message.contains("EW")) {
					result = getResources().getString(R.string.extreme_wind);
				} else if (message.contains("GL")) {
					result = getResources().getString(R.string.gale);
				} else if (message.contains("HF")) {
					result = getResources().getString(R.string.hurricane_force);
				} else if (message.contains("HI")) {
					result = getResources().getString(R.string.inland_hurricane);
				} else if (message.contains("HU")) {
					result = getResources().getString(R.string.hurricane);
				} else if (message.contains("HW")) {
					result = getResources().getString(R.string.high_wind);
				} else if (message.contains("LW")) {
					result = getResources().getString(R.string.lake_wind);
				} else if (message.contains("SR")) {
					result = getResources().getString(R.string.storm);
				} else if (message.contains("TI")) {
					result = getResources().getString(R.string.inland_tropical);
				} else if (message.contains("TR")) {
					result = getResources().getString(R.string.tropical);
				} else if (message.contains("TY")) {
					result = getResources().getString(R.string.typhoon);
				} else if (message.contains("WI")) {
					result = getResources().getString(R.string.wind);
				} else if (message.contains("BW")) {
					result = getResources().getString(R.string.brisk);
				} else if (message.contains("BS")) {
					result = getResources().getString(R.string.blowing_snow);
				} else if (message.contains("BZ")) {
					result = getResources().getString(R.string.blizzard);
				} else if (message.contains("EC")) {
					result = getResources().getString(R.string.extreme_cold);
				} else if (message.contains("FR")) {
					result = getResources().getString(R.string.frost);
				} else if (message.contains("FZ")) {
					result = getResources().getString(R.string.freeze);
				} else if (message.contains("HS")) {
					result = getResources().getString(R.string.heavy_snow);
				} else if (message.contains("HZ")) {
					result = getResources().getString(R.string.hard_freeze);
				} else if (message.contains("IP")) {
					result = getResources().getString(R.string.sleet);
				} else if (message.contains("IS")) {
					result = getResources().getString(R.string.ice_storm);
				} else if (message.contains("LB")) {
					result = getResources().getString(R.string.lake_effect_blow);
				} else if (message.contains("LE")) {
					result = getResources().getString(R.string.lake_effect);
				} else if (message.contains("SB")) {
					result = getResources().getString(R.string.snow_blow);
				} else if (message.contains("SN")) {
					result = getResources().getString(R.string.snow);
				} else if (message.contains("UP")) {
					result = getResources().getString(R.string.ice_accretion);
				} else if (message.contains("WC")) {
					result = getResources().getString(R.string.wind_chill);
				} else if (message.contains("WS")) {
					result = getResources().getString(R.string.winter_storm);
				} else if (message.contains("WW")) {
					result = getResources().getString(R.string.winter_weather);
				} else if (message.contains("ZR")) {
					result = getResources().getString(R.string.freezing_rain);
				} else {
					result = getResources().getString(R.string.codered_emergency);
				}
				return result;
			}
		}.execute();
	}

	// Each span covers exactly the text just appended; with "ab" present, appending "cd" spans
	// characters 2 to 4, and flag 0 means default span behaviour.
	private static void appendStyled(SpannableStringBuilder str, String text,
			Object... spans) {
		str.append(text);
		for (Object span : spans) {
			str.setSpan(span, str.length() - text.length(), str.length(), 0);
		}
	}

	/**
	 * Builds the static map API URL for the given area.
	 * 
	 * @return the static map API URL
	 */
	protected String getSimplifiedPolygonURL(String area) {
		return algSimplify(area);
	}

	// Decodes the base64 WKB area. The unsimplified URL is used if it fits. A single polygon is
	// simplified at tolerance 0.000001, and several polygons are drawn as they are, with
	// simplifyFurther handling anything still too long. A parse failure ends in the center-only
	// map.
	private String algSimplify(String area) {

		Geometry wkGeom = null;
		byte[] wkbGeom = Base64.decode(area, Base64.DEFAULT);
		WKBReader reader = new WKBReader();
		try {
			wkGeom = reader.read(wkbGeom);
		} catch (ParseException e) {

			if (DEVELOPER_MODE)
				e.printStackTrace();
		}
		if (wkGeom != null) {
			ArrayList<ArrayList<LatLng>> coordsList;

			String imageUrl = needSimplification(wkGeom), encodedPolygon;
			if (imageUrl != null) {
				return imageUrl;
			}
			String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=400x400";
			coordsList = Util.wktToGeopoints(wkGeom.toText());
			// Exactly one coordinate list is treated as a single polygon; none or several take the
			// multi-path branch below.
			if (coordsList != null && coordsList.size() == 1) {
				Geometry simplified = DouglasPeuckerSimplifier.simplify(wkGeom,
						0.000001);
				coordsList = Util.wktToGeopoints(simplified.toText());
				if (simplified != null && coordsList != null) {
					encodedPolygon = PolyUtil.encode(coordsList.get(0));
					try {
						imageUrl = mapUrl
								+ "&path=fillcolor:0xBEF280%7Ccolor:0x98C266%7Cenc:"
								+ URLEncoder.encode(encodedPolygon, "UTF-8")
								+ "&scale=2";
						// URLs shorter than 2083 characters are accepted. Longer ones are handed
						// to simplifyFurther, starting from the already simplified geometry.
						if (imageUrl.length() < 2083)
							return imageUrl;
						else {
							imageUrl = simplifyFurther(simplified, area);
						}
						return imageUrl;
					} catch (UnsupportedEncodingException e) {
						if (DEVELOPER_MODE)
							e.printStackTrace();
					}
				}
			} else {
				// Each polygon becomes its own &path parameter with the same fill and stroke; a
				// ring whose encoding fails is left out.
				if (coordsList != null) {
					for (int i = 0; i < coordsList.size(); i++) {
						encodedPolygon = PolyUtil.encode(coordsList.get(i));
						try {
							mapUrl = mapUrl
									+ "&path=fillcolor:0xBEF280%7Ccolor:0x98C266%7Cenc:"
									+ URLEncoder.encode(encodedPolygon,
											"UTF-8");
						} catch (UnsupportedEncodingException e) {
							if (DEVELOPER_MODE)
								e.printStackTrace();
						}
					}
				}
				mapUrl += "&scale=2";
				if (mapUrl.length() < 2083) {
					imageUrl = mapUrl;
				} else
					imageUrl = simplifyFurther(wkGeom, area);

				return imageUrl;
			}
		}

		return getCenterUrl(area);
	}

	private String getCenterUrl(String area) {

		// A center-only map at zoom 8 with no polygon drawn, used when no path URL fits.
		String center = getCenterOfPolygons(area);
		return "https://maps.googleapis.com/maps/api/staticmap?size=400x400&scale=2&zoom=8&center="
				+ center;
	}

	/**
	 * find the center of the polygons
	 */
	private String getCenterOfPolygons(String area) {
		// If parsing the WKB throws, the area string is read as WKT in case it arrives already
		// converted.
		Geometry wkGeom = null;
		byte[] wkbGeom = Base64.decode(area, Base64.DEFAULT);
		WKBReader reader = new WKBReader();
		ArrayList<ArrayList<LatLng>> coordsList;

		try {

			wkGeom = reader.read(wkbGeom);
			if (wkGeom != null) {
				coordsList = Util.wktToGeopoints(wkGeom.toText());
			} else {
				coordsList = null;
			}
		} catch (Exception e) {
			coordsList = Util.wktToGeopoints(area); // Just in case we receive
													// an already translated
													// geometry.
		}
		List<LatLng[]> polygons = new ArrayList<LatLng[]>();
		if (coordsList != null) {
			for (ArrayList<LatLng> l : coordsList) {
				int size = l.size();
				LatLng[] temp = new LatLng[size];
				for (int i = 0; i < size; i++) {
					temp[i] = l.get(i);
				}
				polygons.add(temp);
			}
		}

		// Starting extremes for the bounding box; with no points at all the two starting values
		// themselves are averaged.
		final double MIN_VAL = -2147.483648;
		final double MAX_VAL = 2147.483647;
		double uPoint = MIN_VAL;
		double bPoint = MAX_VAL;
		double rPoint = MIN_VAL;
		double lPoint = MAX_VAL;
		for (LatLng[] region : polygons) {

			for (LatLng point : region) {
				double lat = point.latitude;
				double lon = point.longitude;
				uPoint = Math.max(lat, uPoint);
				bPoint = Math.min(lat, bPoint);
				rPoint = Math.max(lon, rPoint);
				lPoint = Math.min(lon, lPoint);
			}
		}

		// The result is the middle of the bounding box, not the polygon centroid; points (10,20)
		// and (12,24) give "11.0,22.0".
		double latCenter = (uPoint + bPoint) / 2;
		double lonCenter = (lPoint + rPoint) / 2;
		LatLng center = new LatLng(latCenter, lonCenter);
		return center.latitude + "," + center.longitude;
	}

	private String simplifyFurther(Geometry wkGeom, String area) {

		// Increase the tolerance exponentially until the URL is short enough.
		Geometry simplified = wkGeom;
		double precision = 0.000001;

		while (precision != 0.0) {
			simplified = DouglasPeuckerSimplifier.simplify(simplified,
					precision);
			if (simplified != null) {
				String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=400x400";
				ArrayList<ArrayList<LatLng>> coordsList = Util
						.wktToGeopoints(simplified.toText());
				String encodedPolygon;
				if (coordsList != null && coordsList.size() == 1) {
					encodedPolygon = PolyUtil.encode(coordsList.get(0));
					try {
						mapUrl += "&path=fillcolor:0xBEF280%7Ccolor:0x98C266%7Cenc:"
								+ URLEncoder.encode(encodedPolygon, "UTF-8")
								+ "&scale=2";
						// Same length limit and URL shape as algSimplify; failing it moves the
						// tolerance up ten times through updateTolerance.
						if (mapUrl.length() < 2083) {
							return mapUrl;
						} else {
							precision = updateTolerance(precision);
							if (precision == 0) {
								return getCenterUrl(area);
							}
						}
					} catch (UnsupportedEncodingException e) {
						if (DEVELOPER_MODE)
							e.printStackTrace();
						return mapUrl;
					}
				} else {
					// Several polygons are appended as separate paths, exactly as in algSimplify's
					// multi-polygon branch.
					if (coordsList != null) {
						for (int i = 0; i < coordsList.size(); i++) {
							encodedPolygon = PolyUtil.encode(coordsList.get(i));
							try {
								mapUrl += "&path=fillcolor:0xBEF280%7Ccolor:0x98C266%7Cenc:"
										+ URLEncoder.encode(encodedPolygon,
												"UTF-8");
							} catch (UnsupportedEncodingException e) {
								if (DEVELOPER_MODE)
									e.printStackTrace();
							}
						}
					}
					mapUrl += "&scale=2";
					if (mapUrl.length() < 2083) {
						return mapUrl;
					} else {
						precision = updateTolerance(precision);
						if (precision == 0) {
							return getCenterUrl(area);
						}
					}
				}
			}
		}
		return getCenterUrl(area);
	}

	/**
	 * check if geometry needs simplification depending on the length of the
	 * resulting image url
	 * 
	 * @param wkGeom
	 *            , the geometry object
	 * @return the image url if no simplification is needed, otherwise null
	 */
	private String needSimplification(Geometry wkGeom) {
		// Only a single polygon can skip simplification. Its encoded polyline must be at most 1937
		// characters and the full URL shorter than 2083; several polygons always return null.
		ArrayList<ArrayList<LatLng>> coordsList = Util.wktToGeopoints(wkGeom
				.toText());
		String encodedPolygon;
		if (coordsList != null && coordsList.size() == 1) {
			encodedPolygon = PolyUtil.encode(coordsList.get(0));
			if (encodedPolygon.length() <= 1937) {
				try {
					String urlEncodedPolygon = URLEncoder.encode(encodedPolygon, "UTF-8");
					String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=400x400&path=fillcolor:0xBEF280%7Ccolor:0x98C266%7Cenc:"
							+ urlEncodedPolygon + "&scale=2";
					if (mapUrl.length() < 2083) {
						return mapUrl;
					}
				} catch (UnsupportedEncodingException e) {
					if (DEVELOPER_MODE)
						e.printStackTrace();
				}
			}
		}
		return null;
	}

	/****
	 * Helper method to apply title, styled text, icon, color and vibration
	 * to a notification builder.
	 */

	protected static NotificationCompat.Builder applyBasicOptions(
			GCMIntentService context, NotificationCompat.Builder builder,
			String title, String text, String summary, int smallIcon) {
		// The content text is the short text plus a blank line at normal size, followed by the
		// summary at three quarters size.
		SpannableStringBuilder builderString = new SpannableStringBuilder();
		appendStyled(builderString, ((text + "\n\n")), new RelativeSizeSpan(1));
		appendStyled(builderString, (summary), new RelativeSizeSpan(0.75f));
		builder.setContentTitle(title).setContentText(builderString)
				.setSmallIcon(smallIcon)
				.setColor(ContextCompat.getColor(context, R.color.red));
		// The vibration pattern alternates off and on durations in milliseconds: no delay, 100 on,
		// 50 off, 100 on.
		builder.setVibrate(new long[] { 0, 100, 50, 100 });
		return builder;
	}

	private int getPhenomenaIcon(String type) {
		// The first matching substring decides the icon, so a code containing several group
		// members takes the earliest group. Null becomes empty and falls through to the emergency
		// icon, which overwrites the initial marine value.
		int result = R.drawable.alert_marine;
		if (type == null) {
			type = "";
		}
		if (type.contains("ACIM")) {
			result = R.drawable.alert_missingperson;
		} else if (type.contains("CRE")) {
			result = R.drawable.alert_emergency;
		} else if (type.contains("CRG")) {
			result = R.drawable.alert_community;
		} else if (type.contains("TEST")) {
			result = R.drawable.other;
		} else if (type.contains("AMB")) {
			result = R.drawable.amb;
		} else if (type.contains("SV")) {
			result = R.drawable.alert_severeweather;
		} else if (type.contains("TO")) {
			result = R.drawable.alert_severe_tornado;
		} else if (type.contains("FF")) {
			result = R.drawable.alert_severe_flashflood;
		} else if (type.contains("TS")) {
			result = R.drawable.alert_marine;
		} else if (type.contains("EH") || type.contains("FW")
				|| type.contains("HT")) {
			result = R.drawable.alert_heat;
		} else if (type.contains("CF") || type.contains("FA")
				|| type.contains("FL") || type.contains("HY")
				|| type.contains("LS")) {
			result = R.drawable.alert_flood;
		} else if (type.contains("AF") || type.contains("AS")
				|| type.contains("DS") || type.contains("DU")
				|| type.contains("FG") || type.contains("SM")
				|| type.contains("ZF")) {
			result = R.drawable.alert_airvisibility;
		} else if (type.contains("LO") || type.contains("MA")
				|| type.contains("RB") || type.contains("SC")
				|| type.contains("SE") || type.contains("SI")
				|| type.contains("SU") || type.contains("SW")) {
			result = R.drawable.alert_marine;
		} else if (type.contains("EW") || type.contains("GL")
				|| type.contains("HF") || type.contains("HI")
				|| type.contains("HU") || type.contains("HW")
				|| type.contains("LW") || type.contains("SR")
				|| type.contains("TI") || type.contains("TR")
				|| type.contains("TY") || type.contains("WI")
				|| type.contains("BW")) {
			result = R.drawable.alert_wind;
		} else if (type.contains("BS") || type.contains("BZ")
				|| type.contains("EC") || type.contains("FR")
				|| type.contains("FZ") || type.contains("HS")
				|| type.contains("HZ") || type.contains("IP")
				|| type.contains("IS") || type.contains("LB")
				|| type.contains("LE") || type.contains("SB")
				|| type.contains("SN") || type.contains("UP")
				|| type.contains("WC") || type.contains("WS")
				|| type.contains("WW") || type.contains("ZR")) {
			result = R.drawable.alert_cold;
		} else {
			result = R.drawable.alert_emergency;
		}

		return result;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Called once the wearable client connects, to refresh wearableConnected from the current
		// node list.
		checkWearableConnected();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection disables the details fetch for later single warnings, which then
		// post the pushed text directly.
		wearableConnected = false;
	}

	private double updateTolerance(double currentPrecision) {
		// Exact double comparison works here because only these literals are ever passed in; 0.1
		// and any other value map to 0.0, which ends simplifyFurther's loop.
		double newPrecision = 0.0;
		if (currentPrecision == 0.000001) {
			newPrecision = 0.00001;
		} else if (currentPrecision == 0.00001) {
			newPrecision = 0.0001;
		} else if (currentPrecision == 0.0001) {
			newPrecision = 0.001;
		} else if (currentPrecision == 0.001) {
			newPrecision = 0.01;
		} else if (currentPrecision == 0.01) {
			newPrecision = 0.1;
		} else if (currentPrecision == 0.1) {
			newPrecision = 0.0;
		}
		return newPrecision;
	}

	@Override
	public void onConnectionSuspended(int i) {

	}
}
