/*
 * Runs a landscape scoreboard for a set-based game. It tracks two scores, per-set scores, sets
 * won, timeout counts, a countdown and team names and colours, and sends each display change as a
 * tagged string through sendToConnected. Setup waits until initLayout finds landscape on the first
 * touch, key or focus change. It then runs setupScreen, resets the game and starts threads that
 * size text, post the sizes back through handler and cache them in preferences. Each score change
 * flows through updateScore into the set point, the stored set score, the set rows and the set
 * totals.
 */
package com.belvabex.digitimer11;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;

/**
 * Handles its own touches and long clicks. onTouch acts on ACTION_DOWN and returns false, so the
 * framework still detects a long press, and onLongClick then starts the matching repeat thread.
 */
public class Digitimer11 extends ComponentActivity implements View.OnLongClickListener, View.OnTouchListener {

	//	スクリーン画面要素を操作する変数

	static TextView leftScore, rightScore;	//	左右スコアの数字を表示するTextView
	static TextView leftScoreBack, rightScoreBack;	//	左右スコアの背景
	static TextView leftScoreArea, leftScoreAreaBluetooth;	//	スコア文字サイズの基準となる領域
	static LinearLayout leftLinear, rightLinear;
	static LinearLayout leftButtonRow, rightButtonRow;	//	左右ボタンParent
	static Button leftUp, leftDown;	//	左スコアの＋、ーボタン
	static Button rightUp, rightDown;	//	右スコアの＋、ーボタン
	static ImageView menuButton;	//	メニューボタン
	static RelativeLayout centerRelative;	//	センタースクリーンParent
	static TextView leftTeam, rightTeam;	//	チーム名
	static TextView periodText, periodText2;	//	試合のセットを表示するTextView
	static String teamEditText, teamColorText, teamNameText, periodNextText;
	static TextView timeoutText2;
	static TextView timeoutText, timeoutTextBack;	//	タイムアウトの残り秒数を表示するTextView
	static TextView leftTimeout, rightTimeout;	//	タイムアウト回数
	static TextView leftTimeoutBack, rightTimeoutBack;
	static TextView leftTimeout2, rightTimeout2;
	static TextView displayText, colorText;
	static TextView set1Linear2, centerSetLinear2, set1Linear2Bluetooth;
	static TextView leftSet, centerSet, rightSet;	//	取得セット数
	/**
	 * Four entries, for the rows of sets 1 to 4, indexed by set number minus one. The score arrays
	 * hold five sets, so a fifth set has a stored score but no row.
	 */
	static TextView[] setLeftViews, setCenterViews, setRightViews;	//	各セットのスコア
	static TextView[] setLeftBackViews, setRightBackViews;	//	各セットのスコア（背景）
	/**
	 * These views are sized by fitTextSizes and take mainColor in applyColorScheme.
	 */
	static TextView[] setDummyViews;
	static ImageView nextButton;	//	次のセットに進むボタン
	static TextView nextButtonBack;
	static LinearLayout set3Linear, set4Linear, set3LinearBack, set4LinearBack;
	static LinearLayout set1Linear3, set1Linear3Bluetooth;
	static Typeface digitalTypeface;	//	スクリーンのデジタルフォント
	static SoundPool soundPool;
	/**
	 * Index 1 holds the looping buzzer sound and index 2 the button click; both are loaded in
	 * onCreate.
	 */
	static int[] soundIds;
	/**
	 * startBuzzer plays the buzzer once and keeps this stream id, so later calls resume that
	 * stream instead of starting a new one; buzzerStarted records that the first play happened.
	 */
	static int buzzerStreamId;
	static boolean buzzerStarted;

	//	色

	static int orangeColor, colorBlue, mainColor, redColor, greenColor, yellowColor, pinkColor, lightBlueColor, dimColor, colorBlack, colorWhite, colorGray;
	static String leftTeamColor, rightTeamColor;	//	チームカラー名
	static int leftColor, rightColor;
	static Drawable leftDownDrawable, leftUpDrawable, rightDownDrawable, rightUpDrawable;
	static Drawable whiteButton2, whiteButton3, whiteButton4, whiteButton5;
	static Drawable redButton2, redButton3, redButton4, redButton5;
	static Drawable blueButton2, blueButton3, blueButton4, blueButton5;
	static Drawable orangeButton2, orangeButton3, orangeButton4, orangeButton5;
	static Drawable pinkButton2, pinkButton3, pinkButton4, pinkButton5;
	static Drawable yellowButton2, yellowButton3, yellowButton4, yellowButton5;
	static Drawable greenButton2, greenButton3, greenButton4, greenButton5;
	static Drawable aquaButton2, aquaButton3, aquaButton4, aquaButton5;

	/**
	 * Set by the timeout dialogs just before startTimeout and lowered by each countdown tick;
	 * updateTimeoutText shows it in whole seconds.
	 */
	static int timeoutMillis;	//	タイムアウトの残り時間（ms）
	static SharedPreferences prefs;
	static Drawable listBorder, listBorderActive;
	/**
	 * Both flags are read by the settings dialog's dismiss listener. settingsSkipped stops any
	 * settings from being applied, and modeChanged makes the listener call switchMode instead of
	 * reapplying the settings in place.
	 */
	static boolean modeChanged;
	static boolean settingsSkipped;
	static boolean settingsFlag;
	static boolean fullScreen;
	static boolean soundEnabled;

	/**
	 * When true, applyLayout hides the score buttons and the menu and next controls, and the fit
	 * methods measure against the Bluetooth variants of their layout boxes.
	 */
	boolean remoteMode;
	boolean layoutReady;	//	画面レイアウトの初期化済み
	/**
	 * applyLayout compares these with remoteMode and fullScreen. It only touches the views or the
	 * window when a value differs, and then stores the new value.
	 */
	boolean fullScreenApplied;
	boolean remoteModeApplied;
	boolean colorMode;
	boolean backMode;
	/**
	 * A one-shot 10 ms timer that applyLayout starts after a change; its onFinish refits the score
	 * and set-score text shortly afterwards.
	 */
	LayoutTimer layoutTimer;
	String finishTimeoutText;
	String resetText;
	String timeoutStartText;
	String timeout30Text;
	String timeout60Text;
	String timeoutSecondsText;
	int menuButtonResId;
	int nextButtonResId;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	MediaPlayer buzzerPlayer;
	MediaPlayer beepPlayer;
	boolean modeSwitching;
	Thread longPressThread;	//	長押し対応用Thread
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	PendingIntent contentIntent;
	Intent notificationIntent;
	Dialog settingsDialog;
	Dialog menuDialog;
	/**
	 * One-based: set 1 uses slot 0 of leftSetScores and rightSetScores, so updateScore writes to
	 * index period - 1.
	 */
	int period;	//	現在のセット
	int timeoutSeconds;
	int leftTimeouts;	//	左タイムアウトの回数
	int rightTimeouts;	//	右タイムアウトの回数
	int leftPoints;	//	左スコア
	int rightPoints;	//	右スコア
	/**
	 * Five slots each, allocated in onCreate, one per possible set; clearSetScores zeroes them.
	 */
	int[] leftSetScores;	//	各セットの左スコア
	int[] rightSetScores;	//	各セットの右スコア
	/**
	 * Replaced by a new TimeoutTimer on each startTimeout. It is cancelled there, in finishTimeout
	 * and in onDestroy while timeoutRunning is true.
	 */
	TimeoutTimer timeoutCountdown;
	BluetoothConnector bluetooth;
	AdView adView1;
	boolean screenLock;
	AdView adView2;
	boolean bluetoothEnabled;
	AdView adView3;
	String mode;
	ConsentInformation consentInformation;
	/**
	 * Points a side needs before it can take the set: 15 in set 5, otherwise the pref_points
	 * preference, 25 by default.
	 */
	int pointsToWin;
	boolean showAds;
	int maxSets;
	boolean timeoutRunning;
	/**
	 * Starts at 0 in setupScreen, so the first applyLayout sees a change for any positive maxSets
	 * and shows or hides the rows of sets 3 and 4.
	 */
	int appliedSets;
	/**
	 * Set before finish() in exitApp and switchMode, so onStop posts no notification and leaves
	 * the wake lock for onDestroy to release.
	 */
	boolean finishing;
	/**
	 * True while the score gap is under two points, e.g. 24-23 or 25-25; no set point can be
	 * reached then.
	 */
	boolean deuce;
	/**
	 * True once updateScore sees a side at pointsToWin with at least a two-point lead. It enables
	 * the next-set button and lets updateSetCount count the current set.
	 */
	boolean setPoint;
	/**
	 * Set by onLongClick and cleared by onTouch on ACTION_UP or ACTION_CANCEL; the repeater
	 * threads read them in their loop condition.
	 */
	boolean leftUpPressed;
	boolean leftDownPressed;
	boolean rightUpPressed;
	boolean rightDownPressed;
	private ActivityResultLauncher<String[]> permissionLauncher;
	/**
	 * Gates sendToConnected, the disconnect list and the Bluetooth release in onDestroy.
	 */
	boolean bluetoothConnected;
	Context context = this;
	/**
	 * Cap for each team's timeout count. The dialogs disable the start buttons at this count, and
	 * the up and down helpers wrap around it.
	 */
	int maxTimeouts = 2;	//	タイムアウト回数
	/**
	 * Created while the activity is constructed on the main thread, so sizes posted to it from the
	 * fitting threads are applied on the UI thread.
	 */
	public Handler handler = new Handler();

	//	長押し中はスコアを繰り返し変更する

	public Runnable leftUpRepeater = new Runnable() {
		@Override
		public void run() {
			while (Digitimer11.this.leftUpPressed) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}
				Digitimer11.this.threadHandler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.playClickSound();
						Digitimer11.this.leftScoreUp();
					}
				});
			}
		}
	};

	/**
	 * Same loop as leftUpRepeater, taking a point from the left score on each pass.
	 */
	public Runnable leftDownRepeater = new Runnable() {
		@Override
		public void run() {
			while (Digitimer11.this.leftDownPressed) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}
				Digitimer11.this.threadHandler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.playClickSound();
						Digitimer11.this.leftScoreDown();
					}
				});
			}
		}
	};

	/**
	 * Same loop as leftUpRepeater, adding a point to the right score on each pass.
	 */
	public Runnable rightUpRepeater = new Runnable() {
		@Override
		public void run() {
			while (Digitimer11.this.rightUpPressed) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}
				Digitimer11.this.threadHandler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.playClickSound();
						Digitimer11.this.rightScoreUp();
					}
				});
			}
		}
	};

	/**
	 * Same loop as leftUpRepeater, taking a point from the right score on each pass.
	 */
	public Runnable rightDownRepeater = new Runnable() {
		@Override
		public void run() {
			while (Digitimer11.this.rightDownPressed) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}
				Digitimer11.this.threadHandler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.playClickSound();
						Digitimer11.this.rightScoreDown();
					}
				});
			}
		}
	};

	/**
	 * Runnables posted by the repeaters run directly and never reach handleMessage. Only a sent
	 * Message does, and it then stops the stored long-press thread and clears the reference.
	 */
	private Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Thread thread = Digitimer11.this.longPressThread;
			if (thread != null) {
				thread.stop();
				Digitimer11.this.longPressThread = null;
			}
		}
	};

	/**
	 * On API 31 and later, updateBluetooth requires every one of these to be granted before it
	 * creates the connector; otherwise it asks for them all at once.
	 */
	private String[] bluetoothPermissions = {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
			"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADMIN"};

	//	Bluetoothの権限要求の結果を受け取る

	private void registerPermissionLauncher() {
		// Registered from onCreate on API 31 and later, since registerForActivityResult only
		// accepts registrations before the activity starts. If any permission is refused,
		// pref_bluetooth is stored as false and bluetoothEnabled, true when the request was made,
		// is flipped to false. If all are granted, the connector is created.
		permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
			if (result.containsValue(false)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("pref_bluetooth", false);
				editor.commit();
				bluetoothEnabled ^= true;
			} else {
				bluetooth = new BluetoothConnector(this);
			}
		});
	}

	/**
	 * Plays the click on a fresh thread, checking soundEnabled when that thread runs. The sound
	 * plays at full volume in both channels, with no loop, at a rate of 1.01.
	 */
	public static void playClickSound() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (Digitimer11.soundEnabled) {
					Digitimer11.soundPool.play(Digitimer11.soundIds[2], 1.0F, 1.0F, 0, 0, 1.01F);
				}
			}
		}).start();
	}

	/**
	 * Initializes the ads SDK, adds three banner views to the ad container and loads each with the
	 * same request. The consent callback only calls it while adView1 is null, and initLayout calls
	 * it when consent already allows ads.
	 */
	private void loadAds() {
		MobileAds.initialize(this, status -> {});
		LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
		AdRequest request = new AdRequest.Builder().build();
		adView1 = new AdView(this);
		adView1.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		adView1.setAdSize(AdSize.BANNER);
		adView1.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		layout.addView(adView1);
		adView1.loadAd(request);
		adView2 = new AdView(this);
		adView2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		adView2.setAdSize(AdSize.BANNER);
		adView2.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		layout.addView(adView2);
		adView2.loadAd(request);
		adView3 = new AdView(this);
		adView3.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		adView3.setAdSize(AdSize.BANNER);
		adView3.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		layout.addView(adView3);
		adView3.loadAd(request);
	}

	/**
	 * Items and keys are parallel arrays, so the tapped position picks the key: position 0 opens
	 * the name dialog and position 1 the colour dialog. The title includes the current left name.
	 */
	public void showLeftTeamMenu() {
		String[] keys = {"name", "color"};
		String[] items = {teamNameText, teamColorText};
		new AlertDialog.Builder(context).setTitle(teamEditText + " (" + leftTeam.getText().toString() + ")")
				.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				if (keys[which] == "name") {
					Digitimer11.this.showLeftNameDialog();
				} else if (keys[which] == "color") {
					Digitimer11.this.showLeftColorDialog();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * The 30 and 60 buttons count one left timeout before starting the countdown, and the reset
	 * button clears the count. The buttons can only be fetched after show() creates them. Once the
	 * count reaches maxTimeouts, e.g. 2 of 2, both start buttons are disabled while reset stays
	 * usable.
	 */
	public void showLeftTimeoutDialog() {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(timeoutStartText)
				.setPositiveButton(timeout30Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				// leftTimeoutUp runs here, so startTimeout gets team 0 and does not count a second
				// timeout.
				Digitimer11.this.leftTimeoutUp();
				Digitimer11.timeoutMillis = 30000;
				Digitimer11.this.startTimeout(0);
			}
		}).setNeutralButton(timeout60Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.leftTimeoutUp();
				Digitimer11.timeoutMillis = 60000;
				Digitimer11.this.startTimeout(0);
			}
		}).setNegativeButton(resetText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.resetLeftTimeouts();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (leftTimeouts >= maxTimeouts) {
			positiveButton.setEnabled(false);
			neutralButton.setEnabled(false);
		}
	}

	/**
	 * Starts a 30 or 60 second countdown without counting a timeout for either team.
	 */
	public void showTimeoutDialog() {
		new AlertDialog.Builder(context).setTitle(timeoutStartText).setPositiveButton(timeout30Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.timeoutMillis = 30000;
				Digitimer11.this.startTimeout(0);
			}
		}).setNeutralButton(timeout60Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.timeoutMillis = 60000;
				Digitimer11.this.startTimeout(0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * The positive button is taken from the shown dialog so it can be disabled. With maxSets 5 and
	 * period 5, or with no set point yet, the dialog only offers cancel.
	 */
	public void showNextPeriodDialog() {
		Button positiveButton = new AlertDialog.Builder(this).setTitle(periodNextText)
				.setPositiveButton(periodNextText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.startNextPeriod(0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show().getButton(DialogInterface.BUTTON_POSITIVE);
		//	セットポイントに達していないか、最終セットなら次のセットに進めない
		if (period >= maxSets || !setPoint) {
			positiveButton.setEnabled(false);
		}
	}

	public void showRightTeamMenu() {
		String[] keys = {"name", "color"};
		String[] items = {teamNameText, teamColorText};
		new AlertDialog.Builder(context).setTitle(teamEditText + " (" + rightTeam.getText().toString() + ")")
				.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				if (keys[which] == "name") {
					Digitimer11.this.showRightNameDialog();
				} else if (keys[which] == "color") {
					Digitimer11.this.showRightColorDialog();
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	public void showRightTimeoutDialog() {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(timeoutStartText)
				.setPositiveButton(timeout30Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.rightTimeoutUp();
				Digitimer11.timeoutMillis = 30000;
				Digitimer11.this.startTimeout(0);
			}
		}).setNeutralButton(timeout60Text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.rightTimeoutUp();
				Digitimer11.timeoutMillis = 60000;
				Digitimer11.this.startTimeout(0);
			}
		}).setNegativeButton(resetText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.resetRightTimeouts();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		if (rightTimeouts >= maxTimeouts) {
			positiveButton.setEnabled(false);
			neutralButton.setEnabled(false);
		}
	}

	/**
	 * Confirms stopping the countdown early; finishTimeout does nothing if none is running.
	 */
	public void showFinishTimeoutDialog() {
		new AlertDialog.Builder(context).setTitle(finishTimeoutText).setPositiveButton(finishTimeoutText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.finishTimeout(0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * finishing is set first, so onStop, which runs after finish, skips the background
	 * notification.
	 */
	public void exitApp() {
		finishing = true;
		finish();
	}

	/**
	 * The back key ends up here. The app only exits on OK; cancelling just plays the click.
	 */
	public void confirmExit() {
		new AlertDialog.Builder(this).setTitle(getString(R.string.message_finish))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.this.exitApp();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * Shows the set number with an ordinal suffix, sends it with the ,perio tag and recomputes
	 * pointsToWin. E.g. period 3 gives 3rd, and period 5 gives 5th and a target of 15.
	 */
	public void updatePeriod() {
		// Only 1, 2 and 3 get st, nd and rd; every other number, 11 to 13 included, gets th.
		String suffix = period == 1 ? "st" : period == 2 ? "nd" : period == 3 ? "rd" : "th";
		periodText.setText(period + suffix);
		sendToConnected(",perio" + periodText.getText());
		//	第５セットは15点
		pointsToWin = period == 5 ? 15 : Integer.valueOf(prefs.getString("pref_points", "25"));
	}

	/**
	 * Wraps each score into 0 to 99 (100 becomes 0, -1 becomes 99), sets deuce, and shows and
	 * sends both scores as two-character fields. It then decides the set point and colours: at set
	 * point the leading side turns mainColor and the other keeps its team colour. Finally it
	 * stores both scores in the current set's slot and redraws the set rows.
	 */
	public void updateScore() {
		if (leftPoints > 99) {
			leftPoints = 0;
		} else if (leftPoints < 0) {
			leftPoints = 99;
		}
		if (rightPoints > 99) {
			rightPoints = 0;
		} else if (rightPoints < 0) {
			rightPoints = 99;
		}
		//	点差が２点未満ならデュース
		if (leftPoints - rightPoints < 2 && rightPoints - leftPoints < 2) {
			// E.g. 24-23 has a gap of 1 and counts as deuce; 25-23 has a gap of 2 and does not.
			deuce = true;
		} else {
			deuce = false;
		}
		// %2d pads single digits with a space, e.g. 7 becomes " 7", so both scores always take two
		// characters.
		String left = String.format("%1$2d", leftPoints);
		sendToConnected(",lefsc" + left);
		leftScore.setText(left);
		String right = String.format("%1$2d", rightPoints);
		sendToConnected(",rigsc" + right);
		rightScore.setText(right);
		// With a target of 25, 25-23 is a set point for the left side. 25-24 is still deuce, and
		// 23-21 has not reached the target.
		if (!deuce && (leftPoints >= pointsToWin || rightPoints >= pointsToWin)) {
			setSetPoint(true);
			// A tie is always deuce, so reaching the else branch means the right side leads.
			if (leftPoints > rightPoints) {
				sendToConnected(",lsccowhite");
				sendToConnected(",rscco" + rightTeamColor);
				leftScore.setTextColor(mainColor);
				rightScore.setTextColor(rightColor);
			} else {
				sendToConnected(",lscco" + leftTeamColor);
				sendToConnected(",rsccowhite");
				leftScore.setTextColor(leftColor);
				rightScore.setTextColor(mainColor);
			}
		} else {
			setSetPoint(false);
			sendToConnected(",lscco" + leftTeamColor);
			sendToConnected(",rscco" + rightTeamColor);
			leftScore.setTextColor(leftColor);
			rightScore.setTextColor(rightColor);
		}
		// The stored score follows the current set, so after nextPeriod the next updateScore fills
		// the new slot and leaves the finished one.
		int index = period - 1;
		leftSetScores[index] = leftPoints;
		rightSetScores[index] = rightPoints;
		updateSetScores(index);
	}

	/**
	 * Turns each count into marks: two marks for 2 or more, one for 1 and none for 0. A single
	 * left mark sits in the left position and a single right mark in the right position, so the
	 * sides mirror each other. Counts above 2 still show two marks.
	 */
	public void updateTimeouts() {
		String rightMarks = "";
		String leftMarks = leftTimeouts >= 2 ? "\u25cf \u25cf" : leftTimeouts == 1 ? "\u25cf \u3000" : "";
		leftTimeout.setText(leftMarks);
		sendToConnected(",lefti" + leftTimeout.getText());
		if (rightTimeouts >= 2) {
			rightMarks = "\u25cf \u25cf";
		} else if (rightTimeouts == 1) {
			rightMarks = "\u3000 \u25cf";
		}
		rightTimeout.setText(rightMarks);
		sendToConnected(",rigti" + rightTimeout.getText());
	}

	/**
	 * Converts milliseconds to whole seconds and keeps the last two digits, e.g. 29,990 ms shows
	 * 29 and 60,000 ms shows 60. The seconds are padded to two characters, shown, and sent with
	 * the ,timeo tag.
	 */
	public void updateTimeoutText() {
		timeoutSeconds = timeoutMillis / 1000 % 100;
		timeoutSecondsText = String.format("%1$2d", timeoutSeconds);
		sendToConnected(",timeo" + timeoutSecondsText);
		timeoutText.setText(timeoutSecondsText);
	}

	public void leftScoreDown() {
		leftPoints--;
		updateScore();
	}

	public void leftScoreUp() {
		leftPoints++;
		updateScore();
	}

	/**
	 * Wraps downward: from 0 the count becomes maxTimeouts, e.g. 2.
	 */
	public void leftTimeoutDown() {
		if (--leftTimeouts < 0) {
			leftTimeouts = maxTimeouts;
		}
		updateTimeouts();
	}

	/**
	 * Wraps upward: with maxTimeouts 2, a count of 2 goes to 3 and is reset to 0.
	 */
	public void leftTimeoutUp() {
		if (++leftTimeouts > maxTimeouts) {
			leftTimeouts = 0;
		}
		updateTimeouts();
	}

	/**
	 * Loads the button backgrounds for the eight team colours: suffixes 2 and 3 are the left minus
	 * and plus buttons, 4 and 5 the right ones. initLayout runs this before applyColorScheme,
	 * whose setTeamColor picks from these fields.
	 */
	public void loadButtonDrawables() {
		whiteButton2 = getResources().getDrawable(R.drawable.white_button2);
		whiteButton3 = getResources().getDrawable(R.drawable.white_button3);
		whiteButton4 = getResources().getDrawable(R.drawable.white_button4);
		whiteButton5 = getResources().getDrawable(R.drawable.white_button5);
		redButton2 = getResources().getDrawable(R.drawable.red_button2);
		redButton3 = getResources().getDrawable(R.drawable.red_button3);
		redButton4 = getResources().getDrawable(R.drawable.red_button4);
		redButton5 = getResources().getDrawable(R.drawable.red_button5);
		blueButton2 = getResources().getDrawable(R.drawable.blue_button2);
		blueButton3 = getResources().getDrawable(R.drawable.blue_button3);
		blueButton4 = getResources().getDrawable(R.drawable.blue_button4);
		blueButton5 = getResources().getDrawable(R.drawable.blue_button5);
		orangeButton2 = getResources().getDrawable(R.drawable.orange_button2);
		orangeButton3 = getResources().getDrawable(R.drawable.orange_button3);
		orangeButton4 = getResources().getDrawable(R.drawable.orange_button4);
		orangeButton5 = getResources().getDrawable(R.drawable.orange_button5);
		pinkButton2 = getResources().getDrawable(R.drawable.pink_button2);
		pinkButton3 = getResources().getDrawable(R.drawable.pink_button3);
		pinkButton4 = getResources().getDrawable(R.drawable.pink_button4);
		pinkButton5 = getResources().getDrawable(R.drawable.pink_button5);
		yellowButton2 = getResources().getDrawable(R.drawable.yellow_button2);
		yellowButton3 = getResources().getDrawable(R.drawable.yellow_button3);
		yellowButton4 = getResources().getDrawable(R.drawable.yellow_button4);
		yellowButton5 = getResources().getDrawable(R.drawable.yellow_button5);
		greenButton2 = getResources().getDrawable(R.drawable.green_button2);
		greenButton3 = getResources().getDrawable(R.drawable.green_button3);
		greenButton4 = getResources().getDrawable(R.drawable.green_button4);
		greenButton5 = getResources().getDrawable(R.drawable.green_button5);
		aquaButton2 = getResources().getDrawable(R.drawable.aqua_button2);
		aquaButton3 = getResources().getDrawable(R.drawable.aqua_button3);
		aquaButton4 = getResources().getDrawable(R.drawable.aqua_button4);
		aquaButton5 = getResources().getDrawable(R.drawable.aqua_button5);
	}

	/**
	 * Completes setup once the views exist. It loads strings and colours, reads the settings,
	 * resets the game and applies the wake lock. It also builds the background notification and
	 * the settings dialog and attaches the touch and long-click listeners. It relies on onCreate
	 * having found the views, created the score arrays and fetched prefs and notificationManager.
	 */
	public void setupScreen() {
		teamEditText = getString(R.string.string_teamedit);
		teamNameText = getString(R.string.string_teamname);
		teamColorText = getString(R.string.string_teamcolor);
		periodNextText = getString(R.string.string_periodnext);
		timeoutStartText = getString(R.string.string_timeoutstart);
		finishTimeoutText = getString(R.string.string_finishtimeout);
		resetText = getString(R.string.string_reset);
		timeout30Text = getString(R.string.timeout_30);
		timeout60Text = getString(R.string.timeout_60);
		listBorder = getResources().getDrawable(R.drawable.list_border);
		listBorderActive = getResources().getDrawable(R.drawable.list_border_active);
		dimColor = getResources().getColor(R.color.darkgray);
		colorBlack = getResources().getColor(R.color.black);
		colorWhite = getResources().getColor(R.color.white);
		colorGray = getResources().getColor(R.color.gray);
		mainColor = getResources().getColor(R.color.white);
		redColor = getResources().getColor(R.color.red);
		colorBlue = getResources().getColor(R.color.blue);
		orangeColor = getResources().getColor(R.color.orange);
		pinkColor = getResources().getColor(R.color.pink);
		yellowColor = getResources().getColor(R.color.yellow);
		greenColor = getResources().getColor(R.color.green);
		lightBlueColor = getResources().getColor(R.color.lightblue);
		menuButtonResId = R.drawable.menu_button;
		nextButtonResId = R.drawable.next_button;
		// Parsed from a string preference; resetGame recomputes it through updatePeriod a few
		// lines below.
		pointsToWin = Integer.valueOf(prefs.getString("pref_points", "25"));
		maxSets = Integer.valueOf(prefs.getString("pref_sets", "5"));
		appliedSets = 0;
		colorMode = prefs.getBoolean("pref_color_flg", false);
		backMode = prefs.getBoolean("pref_back_flg", false);
		bluetoothEnabled = prefs.getBoolean("pref_bluetooth", false);
		fullScreen = prefs.getBoolean("pref_screen_full", true);
		// Starting with the opposite value makes the first applyLayout see a change and set or
		// clear the full-screen flag.
		fullScreenApplied = !fullScreen;
		// Must come after pointsToWin and maxSets are read, since updateScore compares the scores
		// against pointsToWin.
		resetGame(0);
		applyWakeLock();
		notificationIntent = new Intent(this, Digitimer11.class);
		// A tap on the notification reopens this activity; API 31 and later require an explicit
		// mutability flag on a PendingIntent.
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setContentText(getResources().getString(R.string.notification_start));
		notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
		notificationBuilder.setContentIntent(contentIntent);
		// From API 26 a notification shows only on a channel; a low importance keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel("scoreboard", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			notificationBuilder.setChannelId("scoreboard");
		}
		// Settings take effect only when this dialog is dismissed, through the listener below.
		settingsDialog = new SettingsDialog(this);
		settingsDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		//	設定ダイアログを閉じたら設定を反映する
		settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface di) {
				// The sound preference is reread before the click, so turning sound off in the
				// dialog already silences this click.
				Digitimer11.soundEnabled = Digitimer11.prefs.getBoolean("pref_sound", true);
				Digitimer11.playClickSound();
				if (!Digitimer11.settingsSkipped) {
					if (Digitimer11.modeChanged) {
						Digitimer11.this.switchMode();
					} else {
						// Set 5 keeps its fixed target of 15 even when the points setting changes.
						Digitimer11.this.pointsToWin = Digitimer11.this.period == 5 ? 15 : Integer.valueOf(Digitimer11.prefs.getString("pref_points", "25"));
						Digitimer11.this.maxSets = Integer.valueOf(Digitimer11.prefs.getString("pref_sets", "5"));
						Digitimer11.fullScreen = Digitimer11.prefs.getBoolean("pref_screen_full", true);
						Digitimer11.this.screenLock = Digitimer11.prefs.getBoolean("pref_screen_lock", true);
						Digitimer11.this.colorMode = Digitimer11.prefs.getBoolean("pref_color_flg", false);
						Digitimer11.this.backMode = Digitimer11.prefs.getBoolean("pref_back_flg", false);
						Digitimer11.this.bluetoothEnabled = Digitimer11.prefs.getBoolean("pref_bluetooth", false);
						// Bluetooth and the wake lock update first. applyLayout then handles the
						// set count and full screen, and applyColorScheme also resets both team
						// colours to the defaults of the chosen scheme.
						Digitimer11.this.updateBluetooth();
						Digitimer11.this.applyWakeLock();
						Digitimer11.this.applyLayout();
						Digitimer11.this.applyColorScheme();
					}
				}
			}
		});
		// Every listed view gets onTouch; only the four score buttons also get the long-click
		// repeat.
		timeoutText.setOnTouchListener(this);
		leftUp.setOnTouchListener(this);
		leftDown.setOnTouchListener(this);
		rightUp.setOnTouchListener(this);
		rightDown.setOnTouchListener(this);
		menuButton.setOnTouchListener(this);
		leftTeam.setOnTouchListener(this);
		rightTeam.setOnTouchListener(this);
		periodText.setOnTouchListener(this);
		leftTimeout2.setOnTouchListener(this);
		rightTimeout2.setOnTouchListener(this);
		nextButton.setOnTouchListener(this);
		displayText.setOnTouchListener(this);
		leftUp.setOnLongClickListener(this);
		leftDown.setOnLongClickListener(this);
		rightUp.setOnLongClickListener(this);
		rightDown.setOnLongClickListener(this);
		// On API 31 and later this may launch the permission request, which needs the launcher
		// registered in onCreate.
		updateBluetooth();
	}

	/**
	 * Skips the beep when sound is off or the beep is already playing, so repeated calls do not
	 * restart it.
	 */
	public void playBeep() {
		if (soundEnabled && !beepPlayer.isPlaying()) {
			beepPlayer.start();
		}
	}

	/**
	 * period is not capped here; the button in showNextPeriodDialog is disabled once period
	 * reaches maxSets.
	 */
	public void nextPeriod() {
		period++;
		updatePeriod();
	}

	public void rightScoreDown() {
		rightPoints--;
		updateScore();
	}

	public void rightScoreUp() {
		rightPoints++;
		updateScore();
	}

	public void rightTimeoutDown() {
		if (--rightTimeouts < 0) {
			rightTimeouts = maxTimeouts;
		}
		updateTimeouts();
	}

	public void rightTimeoutUp() {
		if (++rightTimeouts > maxTimeouts) {
			rightTimeouts = 0;
		}
		updateTimeouts();
	}

	//	TextViewに収まる最大の文字サイズを求めて設定する

	public void fitTextSize(TextView view) {
		// Runs off the UI thread. It grows a Paint text size 1 px at a time from the view's size
		// until the text is as wide as the box or the line as tall, then shrinks 1 px at a time
		// until both fit, and posts the result. E.g. starting at 40 px and hitting the width at
		// 73, the shrink stops at the first size from 72 down that fits.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One extra character is measured, so the fitted text leaves about a character's
				// width of margin; the Paint keeps its default typeface.
				String text = view.getText().toString() + "1";
				int width = view.getWidth();
				int height = view.getHeight();
				// The period label is sized to the periodText2 box instead of its own.
				if (view == Digitimer11.periodText) {
					width = Digitimer11.periodText2.getWidth();
					height = Digitimer11.periodText2.getHeight();
				}
				float textSize = view.getTextSize();
				Paint paint = new Paint();
				paint.setTextSize(textSize);
				boolean growing = true;
				int count = 0;
				while (growing) {
					// Each loop also ends after 10,000 steps if neither limit is reached.
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText(text);
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width <= measured) {
						growing = false;
					}
					// Line height is taken as |top| + bottom, from the top of the tallest glyphs
					// to the bottom of the lowest.
					if (height <= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText(text);
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						// Pixel units match the Paint measurement; a plain setTextSize would read
						// the number as scaled pixels.
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					}
				});
			}
		}).start();
	}

	/**
	 * Sends one update string to the connected devices. Each string starts with a comma and a
	 * short tag, e.g. ",lefsc 7". Nothing is sent while bluetoothConnected is false.
	 */
	public void sendToConnected(String text) {
		if (bluetoothConnected) {
			bluetooth.sendToConnected(text);
		}
	}

	/**
	 * Sends ,setpotrue or ,setpofalse so the linked display can follow the set point.
	 */
	public void setSetPoint(boolean value) {
		setPoint = value;
		sendToConnected(value ? ",setpotrue" : ",setpofalse");
	}

	/**
	 * Closes this screen and opens the mode named in pref_mode, mode2 by default. modeSwitching
	 * keeps onDestroy from releasing the shared static soundPool, and finishing stops onStop from
	 * posting the notification.
	 */
	public void switchMode() {
		mode = prefs.getString("pref_mode", "mode2");
		modeSwitching = true;
		finishing = true;
		finish();
		new ModeLauncher(this).launch(mode);
	}

	/**
	 * Ends the countdown early: cancels the timer, hides the digits and beeps. Unlike
	 * TimeoutTimer.onFinish, it leaves timeoutMillis and the shown seconds as they were.
	 */
	public void finishTimeout(int unused) {
		if (!timeoutRunning) {
			return;
		}
		timeoutCountdown.cancel();
		setTimeoutVisible(false);
		playBeep();
	}

	//	長いチーム名用：先頭11文字を高さの半分に収める

	public void fitTextSizeShort(TextView view) {
		// substring(0, 11) needs at least 11 characters; fitTextSizes, the name dialogs and
		// teamReverse call this only for names longer than 11. Apart from the sample text and the
		// box height, the search matches fitTextSize.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String text = view.getText().toString().substring(0, 11);
				int width = view.getWidth();
				int height = view.getHeight() / 2;
				if (view == Digitimer11.periodText) {
					width = Digitimer11.periodText2.getWidth();
					height = Digitimer11.periodText2.getHeight() / 2;
				}
				float textSize = view.getTextSize();
				Paint paint = new Paint();
				paint.setTextSize(textSize);
				boolean growing = true;
				int count = 0;
				while (growing) {
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText(text);
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width <= measured) {
						growing = false;
					}
					if (height <= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText(text);
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
					}
				});
			}
		}).start();
	}

	/**
	 * timeoutRunning follows the visibility, and startTimeout, finishTimeout and onDestroy use it
	 * to tell whether a countdown is active.
	 */
	public void setTimeoutVisible(boolean visible) {
		timeoutRunning = visible;
		if (visible) {
			sendToConnected(",tiovitrue");
			timeoutText.setVisibility(View.VISIBLE);
		} else {
			sendToConnected(",tiovifalse");
			timeoutText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opens a connection when Bluetooth is enabled and not yet connected. On API 31 and later it
	 * first checks all four permissions; if any is not granted, it asks for them and leaves the
	 * connector to the result callback. When Bluetooth is disabled while connected, the connector
	 * stops everything. When both flags match, nothing happens.
	 */
	public void updateBluetooth() {
		if (bluetoothEnabled && !bluetoothConnected) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				boolean granted = true;
				for (String permission : bluetoothPermissions) {
					if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
				if (!granted) {
					permissionLauncher.launch(bluetoothPermissions);
				} else {
					bluetooth = new BluetoothConnector(this);
				}
			} else {
				bluetooth = new BluetoothConnector(this);
			}
		}
		if (!bluetoothEnabled && bluetoothConnected) {
			bluetooth.stopAll();
		}
	}

	//	取得セット数を集計して表示する

	public void updateSetCount(int current) {
		// Counts the sets won before the current index, skipping tied sets, and adds the current
		// set only at set point. E.g. with current 2, sets of 25-20 and 18-25, and 25-23 at set
		// point, the result is 2 to 1 for the left. Each total is formatted as one digit and sent
		// with ,lefse and ,rigse.
		int leftWins = 0;
		int rightWins = 0;
		for (int i = 0; i < current; i++) {
			if (leftSetScores[i] > rightSetScores[i]) {
				leftWins++;
			} else if (leftSetScores[i] < rightSetScores[i]) {
				rightWins++;
			}
		}
		if (setPoint) {
			if (leftSetScores[current] > rightSetScores[current]) {
				leftWins++;
			} else if (leftSetScores[current] < rightSetScores[current]) {
				rightWins++;
			}
		}
		String left = String.format("%1$1d", leftWins);
		sendToConnected(",lefse" + left);
		leftSet.setText(left);
		String right = String.format("%1$1d", rightWins);
		sendToConnected(",rigse" + right);
		rightSet.setText(right);
	}

	/**
	 * Matches each side's colour name by substring, in a fixed order, to a button pair and a text
	 * colour; an unknown name falls back to orange. It then sends both names and repaints the
	 * buttons, score and team name. Last, it calls updateScore so the set-point highlight
	 * overrides the plain score colour.
	 */
	public void setTeamColor() {
		if (leftTeamColor.contains("white")) {
			leftDownDrawable = whiteButton2;
			leftUpDrawable = whiteButton3;
			leftColor = mainColor;
		} else if (leftTeamColor.contains("red")) {
			leftDownDrawable = redButton2;
			leftUpDrawable = redButton3;
			leftColor = redColor;
		} else if (leftTeamColor.contains("blue")) {
			leftDownDrawable = blueButton2;
			leftUpDrawable = blueButton3;
			leftColor = colorBlue;
		} else if (leftTeamColor.contains("orange")) {
			leftDownDrawable = orangeButton2;
			leftUpDrawable = orangeButton3;
			leftColor = orangeColor;
		} else if (leftTeamColor.contains("pink")) {
			leftDownDrawable = pinkButton2;
			leftUpDrawable = pinkButton3;
			leftColor = pinkColor;
		} else if (leftTeamColor.contains("yellow")) {
			leftDownDrawable = yellowButton2;
			leftUpDrawable = yellowButton3;
			leftColor = yellowColor;
		} else if (leftTeamColor.contains("green")) {
			leftDownDrawable = greenButton2;
			leftUpDrawable = greenButton3;
			leftColor = greenColor;
		} else if (leftTeamColor.contains("lightBlue")) {
			leftDownDrawable = aquaButton2;
			leftUpDrawable = aquaButton3;
			leftColor = lightBlueColor;
		} else {
			leftDownDrawable = orangeButton2;
			leftUpDrawable = orangeButton3;
			leftColor = orangeColor;
		}
		if (rightTeamColor.contains("white")) {
			rightDownDrawable = whiteButton4;
			rightUpDrawable = whiteButton5;
			rightColor = mainColor;
		} else if (rightTeamColor.contains("red")) {
			rightDownDrawable = redButton4;
			rightUpDrawable = redButton5;
			rightColor = redColor;
		} else if (rightTeamColor.contains("blue")) {
			rightDownDrawable = blueButton4;
			rightUpDrawable = blueButton5;
			rightColor = colorBlue;
		} else if (rightTeamColor.contains("orange")) {
			rightDownDrawable = orangeButton4;
			rightUpDrawable = orangeButton5;
			rightColor = orangeColor;
		} else if (rightTeamColor.contains("pink")) {
			rightDownDrawable = pinkButton4;
			rightUpDrawable = pinkButton5;
			rightColor = pinkColor;
		} else if (rightTeamColor.contains("yellow")) {
			rightDownDrawable = yellowButton4;
			rightUpDrawable = yellowButton5;
			rightColor = yellowColor;
		} else if (rightTeamColor.contains("green")) {
			rightDownDrawable = greenButton4;
			rightUpDrawable = greenButton5;
			rightColor = greenColor;
		} else if (rightTeamColor.contains("lightBlue")) {
			rightDownDrawable = aquaButton4;
			rightUpDrawable = aquaButton5;
			rightColor = lightBlueColor;
		} else {
			rightDownDrawable = orangeButton4;
			rightUpDrawable = orangeButton5;
			rightColor = orangeColor;
		}
		sendToConnected(",lefco" + leftTeamColor);
		sendToConnected(",rigco" + rightTeamColor);
		leftUp.setBackgroundDrawable(leftUpDrawable);
		leftDown.setBackgroundDrawable(leftDownDrawable);
		leftScore.setTextColor(leftColor);
		leftUp.setTextColor(leftColor);
		leftDown.setTextColor(leftColor);
		leftTeam.setTextColor(leftColor);
		rightUp.setBackgroundDrawable(rightUpDrawable);
		rightDown.setBackgroundDrawable(rightDownDrawable);
		rightScore.setTextColor(rightColor);
		rightUp.setTextColor(rightColor);
		rightDown.setTextColor(rightColor);
		rightTeam.setTextColor(rightColor);
		// Without this call, the leading score would keep its team colour after a colour change at
		// set point.
		updateScore();
	}

	//	各セットのスコアを表示し、勝者側を色分けする

	public void updateSetScores(int current) {
		// Writes the current set's scores into its row only for sets 1 to 4 (index below 4), then
		// recolours every row. The current and later sets are dimmed. Finished sets show the
		// winner in mainColor and the loser in its team colour, and a tied finished row keeps its
		// colours. Finally the set totals are refreshed.
		if (current < 4) {
			String left = String.format("%1$2d", leftSetScores[current]);
			int number = current + 1;
			// The set number and side go into the tag, e.g. ",set2l 7" for 7 points on the left in
			// set 2.
			sendToConnected(",set" + String.valueOf(number) + "l" + left);
			setLeftViews[current].setText(left);
			String right = String.format("%1$2d", rightSetScores[current]);
			sendToConnected(",set" + String.valueOf(number) + "r" + right);
			setRightViews[current].setText(right);
		}
		for (int i = 0; i < setLeftViews.length; i++) {
			int setNumber = i + 1;
			if (i >= current) {
				// ls, rs and cs name the left, right and centre of a row, followed by the set
				// number, e.g. ",ls3cogray".
				sendToConnected(",ls" + String.valueOf(setNumber) + "cogray");
				sendToConnected(",rs" + String.valueOf(setNumber) + "cogray");
				sendToConnected(",cs" + String.valueOf(setNumber) + "cogray");
				setLeftViews[i].setTextColor(dimColor);
				setRightViews[i].setTextColor(dimColor);
				setCenterViews[i].setTextColor(dimColor);
			} else if (leftSetScores[i] > rightSetScores[i]) {
				sendToConnected(",ls" + String.valueOf(setNumber) + "cowhite");
				sendToConnected(",rs" + String.valueOf(setNumber) + "co" + rightTeamColor);
				sendToConnected(",cs" + String.valueOf(setNumber) + "cowhite");
				setLeftViews[i].setTextColor(mainColor);
				setRightViews[i].setTextColor(rightColor);
				setCenterViews[i].setTextColor(mainColor);
			} else if (leftSetScores[i] < rightSetScores[i]) {
				sendToConnected(",ls" + String.valueOf(setNumber) + "co" + leftTeamColor);
				sendToConnected(",rs" + String.valueOf(setNumber) + "cowhite");
				sendToConnected(",cs" + String.valueOf(setNumber) + "cowhite");
				setLeftViews[i].setTextColor(leftColor);
				setRightViews[i].setTextColor(mainColor);
				setCenterViews[i].setTextColor(mainColor);
			}
		}
		updateSetCount(current);
	}

	/**
	 * Chooses between two schemes. colorMode uses black main text, green timeout marks and red and
	 * blue teams; otherwise the text is white, the marks yellow and the teams pink and light blue.
	 * backMode picks dimColor, used for the Back views and for unfinished sets. The scheme's team
	 * colours replace any the user picked, and setTeamColor ends by calling updateScore.
	 */
	public void applyColorScheme() {
		if (colorMode) {
			Digitimer11.colorText.setVisibility(View.VISIBLE);
			mainColor = getResources().getColor(R.color.black);
			leftTimeout.setTextColor(greenColor);
			rightTimeout.setTextColor(greenColor);
			timeoutText.setTextColor(greenColor);
			dimColor = backMode ? getResources().getColor(R.color.white)
					: getResources().getColor(R.color.gray);
			leftTeamColor = "red";
			rightTeamColor = "blue";
			menuButtonResId = R.drawable.menu_button2;
			nextButtonResId = R.drawable.next_button2;
		} else {
			Digitimer11.colorText.setVisibility(View.INVISIBLE);
			mainColor = getResources().getColor(R.color.white);
			leftTimeout.setTextColor(yellowColor);
			rightTimeout.setTextColor(yellowColor);
			timeoutText.setTextColor(yellowColor);
			dimColor = backMode ? getResources().getColor(R.color.black)
					: getResources().getColor(R.color.darkgray);
			leftTeamColor = "pink";
			rightTeamColor = "lightBlue";
			menuButtonResId = R.drawable.menu_button;
			nextButtonResId = R.drawable.next_button;
		}
		menuButton.setImageResource(menuButtonResId);
		nextButton.setImageResource(nextButtonResId);
		leftSet.setTextColor(mainColor);
		centerSet.setTextColor(mainColor);
		rightSet.setTextColor(mainColor);
		periodText.setTextColor(mainColor);
		// The Back views take dimColor, while the live digits keep their own colours.
		leftScoreBack.setTextColor(dimColor);
		rightScoreBack.setTextColor(dimColor);
		timeoutTextBack.setTextColor(dimColor);
		leftTimeoutBack.setTextColor(dimColor);
		rightTimeoutBack.setTextColor(dimColor);
		for (int i = 0; i < setLeftViews.length; i++) {
			setLeftBackViews[i].setTextColor(dimColor);
			setRightBackViews[i].setTextColor(dimColor);
			setDummyViews[i].setTextColor(mainColor);
		}
		setTeamColor();
	}

	/**
	 * Back is acted on at key release and consumed. Any other key press first completes setup if
	 * needed, the menu key also opens the menu, and all events except back reach the default
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			playClickSound();
			confirmExit();
			return true;
		}
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!layoutReady) {
				initLayout();
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				playClickSound();
				menuDialog.show();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void startNextPeriod(int unused) {
		// nextPeriod comes first, so resetScores writes the zero score into the new set's slot and
		// the finished set keeps its score.
		nextPeriod();
		resetTimeouts();
		resetScores();
	}

	public void resetLeftTimeouts() {
		leftTimeouts = 0;
		updateTimeouts();
	}

	/**
	 * Returns the game to set 1 with no timeouts, zeroed set scores and redrawn rows.
	 */
	public void resetGame(int unused) {
		// period returns to 1 before the scores reset, so updateScore writes into slot 0.
		// The rows of sets 2 to 4 are redrawn from the zeroed arrays, and resetScores redraws the
		// row of set 1.
		resetPeriod();
		resetTimeouts();
		clearSetScores();
		for (int i = 3; i > 0; i--) {
			updateSetScores(i);
		}
		resetScores();
	}

	//	表示モード・セット数・全画面の変更を反映し、変更があれば文字サイズを合わせ直す

	public void applyLayout() {
		// Each part compares the wanted value with its applied copy, so settings that did not
		// change cause no view work and no refit.
		boolean changed = false;
		if (remoteMode != remoteModeApplied) {
			remoteModeApplied = remoteMode;
			if (remoteMode) {
				displayText.setVisibility(View.VISIBLE);
				leftButtonRow.setVisibility(View.GONE);
				rightButtonRow.setVisibility(View.GONE);
				menuButton.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.GONE);
				nextButtonBack.setVisibility(View.GONE);
			} else {
				displayText.setVisibility(View.INVISIBLE);
				leftButtonRow.setVisibility(View.VISIBLE);
				rightButtonRow.setVisibility(View.VISIBLE);
				menuButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.VISIBLE);
				nextButtonBack.setVisibility(View.VISIBLE);
			}
			changed = true;
		}
		if (maxSets != appliedSets) {
			appliedSets = maxSets;
			sendToConnected(",setse" + String.valueOf(maxSets));
			// Only exactly 5 sets shows the rows of sets 3 and 4; any other count, e.g. 3, hides
			// them.
			if (maxSets == 5) {
				set3Linear.setVisibility(View.VISIBLE);
				set3LinearBack.setVisibility(View.VISIBLE);
				set4Linear.setVisibility(View.VISIBLE);
				set4LinearBack.setVisibility(View.VISIBLE);
			} else {
				set3Linear.setVisibility(View.GONE);
				set3LinearBack.setVisibility(View.GONE);
				set4Linear.setVisibility(View.GONE);
				set4LinearBack.setVisibility(View.GONE);
			}
			changed = true;
		}
		if (fullScreen != fullScreenApplied) {
			fullScreenApplied = fullScreen;
			if (fullScreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			changed = true;
		}
		if (changed) {
			// Refitting runs later through layoutTimer, so a call that changes nothing leaves the
			// text sizes alone.
			layoutTimer.start();
		}
	}

	//	1: 左チーム、2: 右チームのタイムアウトを加算してから開始する

	public void startTimeout(int team) {
		if (team == 1) {
			leftTimeoutUp();
		} else if (team == 2) {
			rightTimeoutUp();
		}
		// A running countdown is cancelled before it is replaced, so the old timer stops ticking.
		if (timeoutRunning) {
			timeoutCountdown.cancel();
		}
		// Shows the full time at once, e.g. 30,000 ms as 30, before the first tick.
		updateTimeoutText();
		// Ticks every 10 ms until timeoutMillis has run out.
		timeoutCountdown = new TimeoutTimer(timeoutMillis, 10L);
		setTimeoutVisible(true);
		timeoutCountdown.start();
	}

	public void resetPeriod() {
		period = 1;
		updatePeriod();
	}

	public void resetRightTimeouts() {
		rightTimeouts = 0;
		updateTimeouts();
	}

	public void resetScores() {
		leftPoints = 0;
		rightPoints = 0;
		updateScore();
	}

	/**
	 * Acquires or releases the lock to match screenLock; the isHeld checks keep it acquired at
	 * most once.
	 */
	public void applyWakeLock() {
		if (screenLock) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} else if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public void clearSetScores() {
		for (int i = 0; i < leftSetScores.length; i++) {
			leftSetScores[i] = 0;
			rightSetScores[i] = 0;
		}
	}

	public void resetTimeouts() {
		leftTimeouts = 0;
		rightTimeouts = 0;
		updateTimeouts();
	}

	/**
	 * Sizes the set-score digits by the same grow-then-shrink search, using the digital font and
	 * the sample "8888". The box is set1Linear3 when maxSets is 3 and set1Linear2 otherwise, or
	 * their Bluetooth variants in remoteMode. The search starts from the size cached under
	 * size_digi11_bottom. The result is applied to all four rows and their back views and cached
	 * again.
	 */
	public void fitSetScoreSize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int width = Digitimer11.set1Linear2.getWidth();
				int height = Digitimer11.set1Linear2.getHeight();
				if (Digitimer11.this.maxSets == 3) {
					width = Digitimer11.set1Linear3.getWidth();
					height = Digitimer11.set1Linear3.getHeight();
				}
				if (Digitimer11.this.remoteMode) {
					if (Digitimer11.this.maxSets == 3) {
						width = Digitimer11.set1Linear3Bluetooth.getWidth();
						height = Digitimer11.set1Linear3Bluetooth.getHeight();
					} else {
						width = Digitimer11.set1Linear2Bluetooth.getWidth();
						height = Digitimer11.set1Linear2Bluetooth.getHeight();
					}
				}
				float textSize = Digitimer11.setLeftViews[0].getTextSize();
				Paint paint = new Paint();
				paint.setTypeface(Digitimer11.digitalTypeface);
				//	前回求めたサイズから探索を始める
				float savedSize = Float.valueOf(Digitimer11.prefs.getString("size_digi11_bottom", "0"));
				// A stored 0, the default, means no size has been cached yet, so the view's
				// current size is the starting point.
				if (savedSize != 0.0F) {
					textSize = savedSize;
				}
				boolean growing = true;
				int count = 0;
				while (growing) {
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					if (width <= paint.measureText("8888")) {
						growing = false;
					}
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (height <= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText("8888");
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < Digitimer11.setLeftViews.length; i++) {
							Digitimer11.setLeftViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
							Digitimer11.setRightViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
							Digitimer11.setLeftBackViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
							Digitimer11.setRightBackViews[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						}
						SharedPreferences.Editor editor = Digitimer11.prefs.edit();
						editor.putString("size_digi11_bottom", String.valueOf(size));
						editor.commit();
					}
				});
			}
		}).start();
	}

	/**
	 * Names longer than 11 characters use the shorter sample. The period label, the four set-dummy
	 * views and the timeout marks are sized too, each on its own thread.
	 */
	public void fitTextSizes() {
		if (leftTeam.getText().length() > 11) {
			fitTextSizeShort(leftTeam);
		} else {
			fitTextSize(leftTeam);
		}
		if (rightTeam.getText().length() > 11) {
			fitTextSizeShort(rightTeam);
		} else {
			fitTextSize(rightTeam);
		}
		fitTextSize(periodText);
		fitTextSize(setDummyViews[0]);
		fitTextSize(setDummyViews[1]);
		fitTextSize(setDummyViews[2]);
		fitTextSize(setDummyViews[3]);
		fitTimeoutCountSize();
	}

	/**
	 * Fits the main score digits by the same search, using the back view's text as the sample and
	 * the remote-mode box when remoteMode is set. Line height here is |top| + leading rather than
	 * |top| + bottom. The result is applied to both scores and their back views and cached under
	 * size_digi11_score.
	 */
	public void fitScoreSize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int width = Digitimer11.leftScoreArea.getWidth();
				int height = Digitimer11.leftScoreArea.getHeight();
				if (Digitimer11.this.remoteMode) {
					width = Digitimer11.leftScoreAreaBluetooth.getWidth();
					height = Digitimer11.leftScoreAreaBluetooth.getHeight();
				}
				float textSize = Digitimer11.leftScoreBack.getTextSize();
				String text = Digitimer11.leftScoreBack.getText().toString();
				Paint paint = new Paint();
				paint.setTypeface(Digitimer11.digitalTypeface);
				float savedSize = Float.valueOf(Digitimer11.prefs.getString("size_digi11_score", "0"));
				if (savedSize != 0.0F) {
					textSize = savedSize;
				}
				boolean growing = true;
				int count = 0;
				while (growing) {
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					if (width <= paint.measureText(text)) {
						growing = false;
					}
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (height <= (int) (Math.abs(metrics.top) + metrics.leading)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText(text);
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.leading)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.leftScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.leftScoreBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.rightScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.rightScoreBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						SharedPreferences.Editor editor = Digitimer11.prefs.edit();
						editor.putString("size_digi11_score", String.valueOf(size));
						editor.commit();
					}
				});
			}
		}).start();
	}

	/**
	 * Prepares sound, preferences, the wake lock and the views and resets field state, but leaves
	 * screen setup to initLayout. The layout variant depends on isCompanionAppMissing, which also
	 * sets showAds. With ads, consent is requested first. On API 31 and later the permission
	 * launcher is registered here, because it cannot be registered once the activity has started.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		screenLock = prefs.getBoolean("pref_screen_lock", true);
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created but not acquired here; applyWakeLock acquires it when screenLock is on.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "My tags");
		soundEnabled = prefs.getBoolean("pref_sound", true);
		buzzerPlayer = MediaPlayer.create(this, R.raw.buzzer10);
		buzzerPlayer.setLooping(true);
		beepPlayer = MediaPlayer.create(this, R.raw.beep2);
		// Holds up to 100 streams. It is static, so it stays alive for the next screen when
		// switchMode keeps it in onDestroy.
		soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[3];
		soundIds[1] = soundPool.load(getApplicationContext(), R.raw.buzzer10, 1);
		soundIds[2] = soundPool.load(getApplicationContext(), R.raw.button2, 1);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// showAds is assigned inside the expression: the ad layout is used only when
		// isCompanionAppMissing returns true.
		setContentView((showAds = isCompanionAppMissing()) ? R.layout.activity_digitimer11
				: R.layout.activity_digitimer11_2);
		leftScore = (TextView) findViewById(R.id.left_score);
		rightScore = (TextView) findViewById(R.id.right_score);
		leftScoreBack = (TextView) findViewById(R.id.left_scoreBack);
		rightScoreBack = (TextView) findViewById(R.id.right_scoreBack);
		leftUp = (Button) findViewById(R.id.left_up);
		leftDown = (Button) findViewById(R.id.left_down);
		rightUp = (Button) findViewById(R.id.right_up);
		rightDown = (Button) findViewById(R.id.right_down);
		menuButton = (ImageView) findViewById(R.id.menu_button);
		leftLinear = (LinearLayout) findViewById(R.id.left_linear);
		rightLinear = (LinearLayout) findViewById(R.id.right_linear);
		leftScoreArea = (TextView) findViewById(R.id.left_linear2);
		leftScoreAreaBluetooth = (TextView) findViewById(R.id.left_linear2_bluetooth);
		leftButtonRow = (LinearLayout) findViewById(R.id.left_button);
		rightButtonRow = (LinearLayout) findViewById(R.id.right_button);
		centerRelative = (RelativeLayout) findViewById(R.id.center_relative);
		leftTeam = (TextView) findViewById(R.id.center_left_team);
		rightTeam = (TextView) findViewById(R.id.center_right_team);
		periodText = (TextView) findViewById(R.id.center_period);
		periodText2 = (TextView) findViewById(R.id.center_period2);
		displayText = (TextView) findViewById(R.id.display_text);
		colorText = (TextView) findViewById(R.id.color_text);
		set1Linear2 = (TextView) findViewById(R.id.set1_linear2);
		set1Linear2Bluetooth = (TextView) findViewById(R.id.set1_linear2_bluetooth);
		centerSetLinear2 = (TextView) findViewById(R.id.center_set_linear2);
		leftSet = (TextView) findViewById(R.id.left_set);
		centerSet = (TextView) findViewById(R.id.center_set);
		rightSet = (TextView) findViewById(R.id.right_set);
		nextButton = (ImageView) findViewById(R.id.next_button);
		nextButtonBack = (TextView) findViewById(R.id.next_buttonBack);
		set3Linear = (LinearLayout) findViewById(R.id.set3_linear);
		set3LinearBack = (LinearLayout) findViewById(R.id.set3_linearBack);
		set4Linear = (LinearLayout) findViewById(R.id.set4_linear);
		set4LinearBack = (LinearLayout) findViewById(R.id.set4_linearBack);
		set1Linear3Bluetooth = (LinearLayout) findViewById(R.id.set1_linear3_bluetooth);
		set1Linear3 = (LinearLayout) findViewById(R.id.set1_linear3);
		timeoutText = (TextView) findViewById(R.id.timeouttimer);
		timeoutTextBack = (TextView) findViewById(R.id.timeouttimerBack);
		timeoutText2 = (TextView) findViewById(R.id.timeouttimer2);
		leftTimeout = (TextView) findViewById(R.id.left_timeout);
		rightTimeout = (TextView) findViewById(R.id.right_timeout);
		leftTimeoutBack = (TextView) findViewById(R.id.left_timeoutBack);
		rightTimeoutBack = (TextView) findViewById(R.id.right_timeoutBack);
		leftTimeout2 = (TextView) findViewById(R.id.left_timeout2);
		rightTimeout2 = (TextView) findViewById(R.id.right_timeout2);

		// Four rows of views, one per set 1 to 4.
		setLeftViews = new TextView[4];
		setCenterViews = new TextView[4];
		setRightViews = new TextView[4];
		setLeftBackViews = new TextView[4];
		setRightBackViews = new TextView[4];
		setDummyViews = new TextView[4];
		setLeftViews[0] = (TextView) findViewById(R.id.set1_left);
		setCenterViews[0] = (TextView) findViewById(R.id.set1_center);
		setRightViews[0] = (TextView) findViewById(R.id.set1_right);
		setLeftViews[1] = (TextView) findViewById(R.id.set2_left);
		setCenterViews[1] = (TextView) findViewById(R.id.set2_center);
		setRightViews[1] = (TextView) findViewById(R.id.set2_right);
		setLeftViews[2] = (TextView) findViewById(R.id.set3_left);
		setCenterViews[2] = (TextView) findViewById(R.id.set3_center);
		setRightViews[2] = (TextView) findViewById(R.id.set3_right);
		setLeftViews[3] = (TextView) findViewById(R.id.set4_left);
		setCenterViews[3] = (TextView) findViewById(R.id.set4_center);
		setRightViews[3] = (TextView) findViewById(R.id.set4_right);
		setLeftBackViews[0] = (TextView) findViewById(R.id.set1_leftBack);
		setRightBackViews[0] = (TextView) findViewById(R.id.set1_rightBack);
		setLeftBackViews[1] = (TextView) findViewById(R.id.set2_leftBack);
		setRightBackViews[1] = (TextView) findViewById(R.id.set2_rightBack);
		setLeftBackViews[2] = (TextView) findViewById(R.id.set3_leftBack);
		setRightBackViews[2] = (TextView) findViewById(R.id.set3_rightBack);
		setLeftBackViews[3] = (TextView) findViewById(R.id.set4_leftBack);
		setRightBackViews[3] = (TextView) findViewById(R.id.set4_rightBack);
		setDummyViews[0] = (TextView) findViewById(R.id.set1_dummy);
		setDummyViews[1] = (TextView) findViewById(R.id.set2_dummy);
		setDummyViews[2] = (TextView) findViewById(R.id.set3_dummy);
		setDummyViews[3] = (TextView) findViewById(R.id.set4_dummy);

		//	変数の初期化
		finishing = false;
		layoutReady = false;
		bluetoothConnected = false;
		remoteMode = false;
		remoteModeApplied = false;
		leftUpPressed = false;
		leftDownPressed = false;
		rightUpPressed = false;
		rightDownPressed = false;
		modeSwitching = false;
		buzzerStarted = false;
		deuce = false;
		setPoint = false;
		leftTeamColor = "pink";
		rightTeamColor = "lightBlue";
		// 10 ms in total with a 10 ms interval, so onFinish fires once shortly after each start.
		layoutTimer = new LayoutTimer(10L, 10L);
		// Five slots, so set 5 can hold a score even without a row.
		leftSetScores = new int[5];
		rightSetScores = new int[5];

		digitalTypeface = Typeface.createFromAsset(getAssets(), "digital7-mono.ttf");
		leftScore.setTypeface(digitalTypeface);
		rightScore.setTypeface(digitalTypeface);
		leftScoreBack.setTypeface(digitalTypeface);
		rightScoreBack.setTypeface(digitalTypeface);
		timeoutText.setTypeface(digitalTypeface);
		timeoutTextBack.setTypeface(digitalTypeface);
		setLeftViews[0].setTypeface(digitalTypeface);
		setCenterViews[0].setTypeface(digitalTypeface);
		setRightViews[0].setTypeface(digitalTypeface);
		setLeftViews[1].setTypeface(digitalTypeface);
		setCenterViews[1].setTypeface(digitalTypeface);
		setRightViews[1].setTypeface(digitalTypeface);
		setLeftViews[2].setTypeface(digitalTypeface);
		setCenterViews[2].setTypeface(digitalTypeface);
		setRightViews[2].setTypeface(digitalTypeface);
		setLeftViews[3].setTypeface(digitalTypeface);
		setCenterViews[3].setTypeface(digitalTypeface);
		setRightViews[3].setTypeface(digitalTypeface);
		setLeftBackViews[0].setTypeface(digitalTypeface);
		setRightBackViews[0].setTypeface(digitalTypeface);
		setLeftBackViews[1].setTypeface(digitalTypeface);
		setRightBackViews[1].setTypeface(digitalTypeface);
		setLeftBackViews[2].setTypeface(digitalTypeface);
		setRightBackViews[2].setTypeface(digitalTypeface);
		setLeftBackViews[3].setTypeface(digitalTypeface);
		setRightBackViews[3].setTypeface(digitalTypeface);

		menuDialog = new MenuDialog(this);
		menuDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		menuDialog.setCanceledOnTouchOutside(true);	//	ダイアログ以外をタッチすると消える

		//	広告表示前に同意情報を更新する
		if (showAds) {
			ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
			consentInformation = UserMessagingPlatform.getConsentInformation(this);
			// The consent update runs asynchronously. Its success callback shows the consent form
			// if one is required, and the second lambda only logs a failed update.
			consentInformation.requestConsentInfoUpdate(this, params, () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
				if (formError != null) {
					Log.w("ADS", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
				}
				Log.w("ADS", String.valueOf(consentInformation.getConsentStatus()));
				// Loads ads only after the layout is ready, and only if initLayout has not loaded
				// them; before that, initLayout takes care of it.
				if (consentInformation.canRequestAds() && layoutReady && adView1 == null) {
					loadAds();
				}
			}), formError -> Log.w("ADS", String.format("%s: %s", formError.getErrorCode(), formError.getMessage())));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			registerPermissionLauncher();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static soundPool is kept when switchMode is the reason for closing. The players, any
		// ads, a running countdown, notification 0 and a held wake lock are released or cancelled.
		if (!modeSwitching) {
			soundPool.release();
		}
		buzzerPlayer.release();
		beepPlayer.release();
		// Clearing the cache of a new WebView with true also removes the disk cache that the app's
		// WebViews share.
		new WebView(this).clearCache(true);
		if (bluetoothConnected) {
			bluetooth.release();
		}
		if (adView1 != null) {
			adView1.destroy();
		}
		if (adView2 != null) {
			adView2.destroy();
		}
		if (adView3 != null) {
			adView3.destroy();
		}
		if (timeoutRunning) {
			timeoutCountdown.cancel();
		}
		notificationManager.cancel(0);
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Starts the repeat thread for one of the four score buttons and stores it in longPressThread;
	 * other views are ignored. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		Thread thread;
		if (view == leftUp) {
			leftUpPressed = true;
			thread = new Thread(leftUpRepeater);
		} else if (view == leftDown) {
			leftDownPressed = true;
			thread = new Thread(leftDownRepeater);
		} else if (view == rightUp) {
			rightUpPressed = true;
			thread = new Thread(rightUpRepeater);
		} else if (view == rightDown) {
			rightDownPressed = true;
			thread = new Thread(rightDownRepeater);
		} else {
			return false;
		}
		longPressThread = thread;
		thread.start();
		// One step was already applied by the ACTION_DOWN in onTouch. From here the repeater
		// thread adds a step every 100 ms until the matching ACTION_UP or ACTION_CANCEL clears the
		// pressed flag.
		return false;
	}

	/**
	 * Clears the notification posted by onStop and reacquires the wake lock if screenLock is on.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		notificationManager.cancel(0);
		applyWakeLock();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Going to the background posts notification 0, which leads back to the board and which
		// onRestart cancels, and releases the wake lock. While finishing nothing is posted, and
		// onDestroy releases the wake lock.
		if (!finishing) {
			notificationManager.notify(0, notificationBuilder.build());
		}
		if (!finishing && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Acts on ACTION_DOWN, so a tap changes the score at once, and completes setup first if the
	 * layout is not ready. Returning false lets the views still detect long presses, which
	 * onLongClick turns into repeats.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			if (!layoutReady) {
				initLayout();
			}
			if (view == timeoutText) {
				playClickSound();
				showFinishTimeoutDialog();
			} else if (view == menuButton || view == displayText) {
				playClickSound();
				if (!menuDialog.isShowing()) {
					menuDialog.show();
				}
			} else if (view == nextButton) {
				showNextPeriodDialog();
			} else if (view == leftUp) {
				playClickSound();
				leftScoreUp();
			} else if (view == leftDown) {
				playClickSound();
				leftScoreDown();
			} else if (view == rightUp) {
				playClickSound();
				rightScoreUp();
			} else if (view == rightDown) {
				playClickSound();
				rightScoreDown();
			} else if (view == periodText) {
				playClickSound();
				showNextPeriodDialog();
			} else if (view == leftTeam) {
				playClickSound();
				showLeftTeamMenu();
			} else if (view == rightTeam) {
				playClickSound();
				showRightTeamMenu();
			} else if (view == leftTimeout2) {
				playClickSound();
				showLeftTimeoutDialog();
			} else if (view == rightTimeout2) {
				playClickSound();
				showRightTimeoutDialog();
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			//	指を離したら長押しの繰り返しを止める
			if (view == leftUp) {
				// Releasing the finger, or a cancelled gesture, ends the repeater loop for that button
				// on its next pass.
				leftUpPressed = false;
			} else if (view == leftDown) {
				leftDownPressed = false;
			} else if (view == rightUp) {
				rightUpPressed = false;
			} else if (view == rightDown) {
				rightDownPressed = false;
			}
		}
		return false;
	}

	/**
	 * Completes setup on a focus change if the screen is in landscape; in portrait, the next
	 * touch, key or focus change tries again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (!layoutReady) {
			initLayout();
		}
	}

	/**
	 * Sizes the set totals by the same search, with the sample "88" and the default font inside
	 * the centerSetLinear2 box. The result is cached under size_digi11_set, and only leftSet and
	 * rightSet take it.
	 */
	public void fitSetCountSize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int width = Digitimer11.centerSetLinear2.getWidth();
				int height = Digitimer11.centerSetLinear2.getHeight();
				float textSize = Digitimer11.leftSet.getTextSize();
				Paint paint = new Paint();
				float savedSize = Float.valueOf(Digitimer11.prefs.getString("size_digi11_set", "0"));
				if (savedSize != 0.0F) {
					textSize = savedSize;
				}
				boolean growing = true;
				int count = 0;
				while (growing) {
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					if (width <= paint.measureText("88")) {
						growing = false;
					}
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (height <= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText("88");
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.leftSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.rightSet.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						SharedPreferences.Editor editor = Digitimer11.prefs.edit();
						editor.putString("size_digi11_set", String.valueOf(size));
						editor.commit();
					}
				});
			}
		}).start();
	}

	/**
	 * Sizes the timeout marks against the leftTimeout2 box, using the two-mark sample so a full
	 * count fits. Both counts and their back views take the size, which is cached under
	 * size_digi11_tcount.
	 */
	public void fitTimeoutCountSize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int width = Digitimer11.leftTimeout2.getWidth();
				int height = Digitimer11.leftTimeout2.getHeight();
				float textSize = Digitimer11.leftTimeoutBack.getTextSize();
				Paint paint = new Paint();
				float savedSize = Float.valueOf(Digitimer11.prefs.getString("size_digi11_tcount", "0"));
				if (savedSize != 0.0F) {
					textSize = savedSize;
				}
				boolean growing = true;
				int count = 0;
				while (growing) {
					if (++count > 10000) {
						growing = false;
					}
					textSize += 1.0F;
					paint.setTextSize(textSize);
					if (width <= paint.measureText("\u25cf \u25cf")) {
						growing = false;
					}
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (height <= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						growing = false;
					}
				}
				boolean shrinking = true;
				count = 0;
				while (shrinking) {
					if (++count > 10000) {
						shrinking = false;
					}
					textSize -= 1.0F;
					paint.setTextSize(textSize);
					float measured = paint.measureText("\u25cf \u25cf");
					Paint.FontMetrics metrics = paint.getFontMetrics();
					if (width >= measured && height >= (int) (Math.abs(metrics.top) + metrics.bottom)) {
						shrinking = false;
					}
				}
				float size = textSize;
				Digitimer11.this.handler.post(new Runnable() {
					@Override
					public void run() {
						Digitimer11.leftTimeout.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.rightTimeout.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.leftTimeoutBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						Digitimer11.rightTimeoutBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						SharedPreferences.Editor editor = Digitimer11.prefs.edit();
						editor.putString("size_digi11_tcount", String.valueOf(size));
						editor.commit();
					}
				});
			}
		}).start();
	}

	/**
	 * With sound on, API 18 loops the MediaPlayer buzzer. Other versions play the SoundPool buzzer
	 * with loop -1, which repeats until paused, and later calls resume that stream instead of
	 * starting another.
	 */
	public void startBuzzer() {
		if (soundEnabled) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (!buzzerPlayer.isPlaying()) {
					buzzerPlayer.start();
				}
			} else if (buzzerStarted) {
				soundPool.resume(buzzerStreamId);
			} else {
				buzzerStarted = true;
				buzzerStreamId = soundPool.play(soundIds[1], 1.0F, 1.0F, 1, -1, 1.01F);
			}
		}
	}

	//	横画面になったら画面を初期化する

	public void initLayout() {
		// Order matters here. setupScreen loads colours and settings; layoutReady is set right
		// after so later events do not rerun setup. The drawables load before applyColorScheme
		// picks from them.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setupScreen();
			layoutReady = true;
			fitTextSizes();
			fitSetCountSize();
			loadButtonDrawables();
			applyLayout();
			applyColorScheme();
			// showAds is checked first, since consentInformation is only created in onCreate when
			// ads are shown.
			if (showAds && consentInformation.canRequestAds()) {
				loadAds();
			}
		}
	}

	/**
	 * Pausing keeps the stream, so startBuzzer can resume it; on API 18 the MediaPlayer pauses
	 * only while it is playing.
	 */
	public void pauseBuzzer() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (buzzerPlayer.isPlaying()) {
				buzzerPlayer.pause();
			}
		} else if (soundEnabled) {
			soundPool.pause(buzzerStreamId);
		}
	}

	//	関連アプリがインストールされていなければtrue

	public boolean isCompanionAppMissing() {
		// Scans the installed package names for one containing a fixed name and returns false on
		// the first match. onCreate uses the result to pick the layout and whether ads show.
		for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
			if (info.packageName.contains("com.belvabex.digitimer2")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * labels and colors are parallel arrays: the tapped label picks the colour key at the same
	 * position, which setTeamColor maps to buttons and a text colour.
	 */
	public void showLeftColorDialog() {
		String[] labels = {"White", "Red", "Blue", "Orange", "Pink", "Yellow", "Green", "Lightblue"};
		String[] colors = {"white", "red", "blue", "orange", "pink", "yellow", "green", "lightBlue"};
		new AlertDialog.Builder(context).setTitle(teamColorText).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.leftTeamColor = colors[which];
				Digitimer11.this.setTeamColor();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * The field is prefilled with the current name unless that name is exactly the default HOME.
	 * OK and Enter do the same thing: an empty entry becomes HOME, names over 11 characters use
	 * the short fit, and the name is sent with ,lefna. Enter also dismisses the dialog and
	 * consumes the key.
	 */
	public void showLeftNameDialog() {
		EditText editText = new EditText(context);
		if (!leftTeam.getText().toString().contains("HOME") || leftTeam.getText().length() != 4) {
			editText.setText(leftTeam.getText().toString());
		}
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(teamNameText).setView(editText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.leftTeam.setText(editText.getText().toString());
				if (Digitimer11.leftTeam.getText().length() <= 0) {
					Digitimer11.leftTeam.setText("HOME");
					Digitimer11.this.fitTextSize(Digitimer11.leftTeam);
				} else if (Digitimer11.leftTeam.getText().length() > 11) {
					Digitimer11.this.fitTextSizeShort(Digitimer11.leftTeam);
				} else {
					Digitimer11.this.fitTextSize(Digitimer11.leftTeam);
				}
				Digitimer11.this.sendToConnected(",lefna" + Digitimer11.leftTeam.getText());
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).create();
		// On focus the cursor moves to the end of the text and the keyboard is kept visible for
		// this dialog.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					editText.setSelection(editText.getText().length());
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					Digitimer11.playClickSound();
					Digitimer11.leftTeam.setText(editText.getText().toString());
					if (Digitimer11.leftTeam.getText().length() <= 0) {
						Digitimer11.leftTeam.setText("HOME");
						Digitimer11.this.fitTextSize(Digitimer11.leftTeam);
					} else if (Digitimer11.leftTeam.getText().length() > 11) {
						Digitimer11.this.fitTextSizeShort(Digitimer11.leftTeam);
					} else {
						Digitimer11.this.fitTextSize(Digitimer11.leftTeam);
					}
					Digitimer11.this.sendToConnected(",lefna" + Digitimer11.leftTeam.getText());
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Same as showLeftColorDialog, for the right team.
	 */
	public void showRightColorDialog() {
		String[] labels = {"White", "Red", "Blue", "Orange", "Pink", "Yellow", "Green", "Lightblue"};
		String[] colors = {"white", "red", "blue", "orange", "pink", "yellow", "green", "lightBlue"};
		new AlertDialog.Builder(context).setTitle(teamColorText).setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.rightTeamColor = colors[which];
				Digitimer11.this.setTeamColor();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	/**
	 * Same flow as showLeftNameDialog for the right team, with GUEST as the default (matched by
	 * text and length 5) and the ,rigna tag.
	 */
	public void showRightNameDialog() {
		EditText editText = new EditText(context);
		if (!rightTeam.getText().toString().contains("GUEST") || rightTeam.getText().length() != 5) {
			editText.setText(rightTeam.getText().toString());
		}
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(teamNameText).setView(editText)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				Digitimer11.rightTeam.setText(editText.getText().toString());
				if (Digitimer11.rightTeam.getText().length() <= 0) {
					Digitimer11.rightTeam.setText("GUEST");
					Digitimer11.this.fitTextSize(Digitimer11.rightTeam);
				} else if (Digitimer11.rightTeam.getText().length() > 11) {
					Digitimer11.this.fitTextSizeShort(Digitimer11.rightTeam);
				} else {
					Digitimer11.this.fitTextSize(Digitimer11.rightTeam);
				}
				Digitimer11.this.sendToConnected(",rigna" + Digitimer11.rightTeam.getText());
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).create();
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					editText.setSelection(editText.getText().length());
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					Digitimer11.playClickSound();
					Digitimer11.rightTeam.setText(editText.getText().toString());
					if (Digitimer11.rightTeam.getText().length() <= 0) {
						Digitimer11.rightTeam.setText("GUEST");
						Digitimer11.this.fitTextSize(Digitimer11.rightTeam);
					} else if (Digitimer11.rightTeam.getText().length() > 11) {
						Digitimer11.this.fitTextSizeShort(Digitimer11.rightTeam);
					} else {
						Digitimer11.this.fitTextSize(Digitimer11.rightTeam);
					}
					Digitimer11.this.sendToConnected(",rigna" + Digitimer11.rightTeam.getText());
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Swaps scores, names and colours between the sides; per-set scores and timeout counts stay
	 * where they are. updateScore runs twice, here and again at the end of setTeamColor, so the
	 * highlight ends up in the swapped colours. Names are refit only after setup has run.
	 */
	protected void teamReverse() {
		//	スコアをスワップ
		int scoreBk = leftPoints;
		leftPoints = rightPoints;
		rightPoints = scoreBk;
		updateScore();

		//	チーム名をスワップ
		String nameBk = leftTeam.getText().toString();
		leftTeam.setText(rightTeam.getText().toString());
		rightTeam.setText(nameBk);
		sendToConnected(",lefna" + leftTeam.getText());
		sendToConnected(",rigna" + rightTeam.getText());

		//	チームカラーをスワップ
		String colorBk = leftTeamColor;
		leftTeamColor = rightTeamColor;
		rightTeamColor = colorBk;
		setTeamColor();

		if (layoutReady) {
			if (leftTeam.getText().length() > 11) {
				fitTextSizeShort(leftTeam);
			} else {
				fitTextSize(leftTeam);
			}

			if (rightTeam.getText().length() > 11) {
				fitTextSizeShort(rightTeam);
			} else {
				fitTextSize(rightTeam);
			}
		}
	}

	//	接続中の端末を選んで切断する

	public void showDisconnectDialog() {
		// Lists only connected slots, and slots runs parallel to the items to map a tapped
		// position back to its slot. E.g. with the third and sixth connected, tapping the second
		// item closes slot index 5. With no connection the list is empty.
		ArrayList<String> list = new ArrayList<>();
		ArrayList<Integer> slots = new ArrayList<>();
		if (bluetoothConnected) {
			if (bluetooth.connected1) {
				list.add(getString(R.string.disconnect1));
				slots.add(0);
			}
			if (bluetooth.connected2) {
				list.add(getString(R.string.disconnect2));
				slots.add(1);
			}
			if (bluetooth.connected3) {
				list.add(getString(R.string.disconnect3));
				slots.add(2);
			}
			if (bluetooth.connected4) {
				list.add(getString(R.string.disconnect4));
				slots.add(3);
			}
			if (bluetooth.connected5) {
				list.add(getString(R.string.disconnect5));
				slots.add(4);
			}
			if (bluetooth.connected6) {
				list.add(getString(R.string.disconnect6));
				slots.add(5);
			}
			if (bluetooth.connected7) {
				list.add(getString(R.string.disconnect7));
				slots.add(6);
			}
		}
		String[] items = list.toArray(new String[0]);
		new AlertDialog.Builder(context).setTitle(getString(R.string.disconnect))
				.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				Digitimer11.playClickSound();
				BluetoothConnector connector = Digitimer11.this.bluetooth;
				// Each case clears its slot's flag, shows that slot's message and closes the slot,
				// numbered 0 to 6.
				switch (slots.get(which)) {
					case 0:
						connector.connected1 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect1, Toast.LENGTH_SHORT).show();
						connector.closeSlot(0);
						break;
					case 1:
						connector.connected2 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect2, Toast.LENGTH_SHORT).show();
						connector.closeSlot(1);
						break;
					case 2:
						connector.connected3 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect3, Toast.LENGTH_SHORT).show();
						connector.closeSlot(2);
						break;
					case 3:
						connector.connected4 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect4, Toast.LENGTH_SHORT).show();
						connector.closeSlot(3);
						break;
					case 4:
						connector.connected5 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect5, Toast.LENGTH_SHORT).show();
						connector.closeSlot(4);
						break;
					case 5:
						connector.connected6 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect6, Toast.LENGTH_SHORT).show();
						connector.closeSlot(5);
						break;
					case 6:
						connector.connected7 = false;
						Toast.makeText(Digitimer11.this.context, R.string.message_disconnect7, Toast.LENGTH_SHORT).show();
						connector.closeSlot(6);
						break;
					default:
						return;
				}
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				Digitimer11.playClickSound();
			}
		}).show();
	}

	//	タイムアウトのカウントダウンタイマー

	protected class TimeoutTimer extends CountDownTimer {

		/**
		 * Counts down from the given milliseconds and mirrors each tick into the timeout display;
		 * startTimeout creates one with a 10 ms interval.
		 */
		public TimeoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Hides the countdown, sets the time to 0 so the display shows " 0", and beeps.
		 */
		@Override
		public void onFinish() {
			Digitimer11.this.setTimeoutVisible(false);
			Digitimer11.timeoutMillis = 0;
			Digitimer11.this.updateTimeoutText();
			Digitimer11.this.playBeep();
		}

		/**
		 * Stores the remaining time on every tick, so the shown seconds are truncated, e.g. 29,990
		 * ms shows 29.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			Digitimer11.timeoutMillis = (int) millisUntilFinished;
			Digitimer11.this.updateTimeoutText();
		}
	}

	//	レイアウト変更の反映後に文字サイズを合わせ直すための短いタイマー

	protected class LayoutTimer extends CountDownTimer {

		/**
		 * Created with 10 ms in total and a 10 ms interval, so it finishes once shortly after
		 * start and its ticks do nothing.
		 */
		public LayoutTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * A fresh timer replaces this one before fitting, so the next change in applyLayout starts
		 * a new countdown; only the score and set-score digits are refit.
		 */
		@Override
		public void onFinish() {
			Digitimer11.this.layoutTimer = new LayoutTimer(10L, 10L);
			Digitimer11.this.fitScoreSize();
			Digitimer11.this.fitSetScoreSize();
		}

		@Override
		public void onTick(long millisUntilFinished) {}
	}
}
