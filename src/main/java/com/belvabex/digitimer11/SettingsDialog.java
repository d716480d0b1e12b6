/*
 * Shows a full-screen settings dialog over the Digitimer11 activity. Each time it is shown it
 * loads the current choices from Digitimer11.prefs, lets the user edit them, and writes them back
 * to the preferences only when Save is pressed. The dialog registers itself as the touch,
 * long-click, radio-group and check-box listener for its views, so every handler branches on which
 * view or id fired. Edits first land in fields such as mode, setsValue, pointsText and the boolean
 * flags. On Save, savePreferences copies those fields out, and the static Digitimer11 flags
 * modeChanged and settingsFlag are raised as needed. Holding a plus, minus or scroll control
 * starts a background thread that posts repeated steps to uiHandler until a release clears the
 * shared scrolling flag.
 */
package com.belvabex.digitimer11;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One instance serves every listener role for its own views. The two onCheckedChanged overloads
 * are told apart only by parameter type: RadioGroup for the groups and CompoundButton for the
 * check boxes.
 */
public class SettingsDialog extends Dialog implements View.OnTouchListener, RadioGroup.OnCheckedChangeListener, View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Set by the radio-group handler to whichever button was just checked in any group, not only
     * the mode group. It is then compared by identity against modeButtons and the two set buttons.
     */
    RadioButton         selectedModeButton;
    /**
     * Mode radio buttons in a fixed order. The radio-group handler maps index 0 to "mode2", 1 to
     * "modeC" and so on up to index 15, so the order filled in onCreate and that chain must change
     * together.
     */
    RadioButton[]       modeButtons;
    /**
     * Header, label and value views bound in onCreate. Value views such as minuteView,
     * halfSecondView and intervalMinuteView hold two-digit text that the step and entry methods
     * parse back into numbers with Integer.valueOf, so their text must stay numeric.
     */
    TextView            timerView,intervalView,countUpView,clockView,delayView,centerView,centerSView,foulView,
                        timeoutView,periodView,bluetoothView,barView,soundView,screenView,
                        modeView,clockText,delaySecondView,centerText,foulValue,timeoutValueView,overtimeMinuteView,overtimeSecondView,
                        period8View,centerView8,overtimeMinuteView8,overtimeSecondView8,penaltyView,
                        minuteView,secondView,intervalMinuteView,intervalSecondView,halfMinuteView,halfSecondView,
                        fontView,rulesView,overtimeMinuteView5,overtimeSecondView5,
                        arrowText,beforeView,beforeSecondText,beforeMinuteView,beforeSecondView,
                        minorMinuteView,minorSecondView,foul5View,timeoutView5,period5View,foul5Value,timeoutValue5,intervalTimeView,
                        halfTimeView,matchesView;
    TextView            loopText,autoText,secondLabel,backText,pointsView;
    /**
     * Sets-per-match choices. Checking either one sets setsValue to "3" or "5" through the
     * radio-group handler, and onStart checks one of them from the stored value.
     */
    RadioButton         set3Button,set5Button;

    /**
     * All of these report to the CompoundButton handler. soundCheck, screenCheck, fullscreenCheck,
     * colorCheck and bluetoothCheck change a field there; the others only trigger its click sound.
     */
    CheckBox            screenCheck,soundCheck,loopCheck,autoCheck,
                        centerCheck,clock14Check,delayCheck,goal8Check,fullscreenCheck,colorCheck,
                        separateCheck,endlessCheck,bluetoothCheck,
                        centerSCheck,scoreSCheck,score8Check,center8Check,penaltyTimerCheck,penaltySoundCheck;
    /**
     * intervalCheck also shows or hides the interval time, interval row and loop controls.
     * clockScoreCheck and beforeCheck only trigger the click sound.
     */
    CheckBox            intervalCheck,clockScoreCheck,beforeCheck;
    CheckBox            backCheck;

    /**
     * Collapsible panels under the headers. showPanel hides every one of these except penaltyList
     * (using foulScroll in place of a foul list) before it reopens one.
     */
    LinearLayout        timerList,intervalList,countUpList,clockList,delayList,centerList,centerSList,fontList,
                        timeoutList,bluetoothList,barList,soundList,screenList,modeList,penaltyList;
    LinearLayout        periodList;
    LinearLayout        intervalRow,halfRow,secondRow,timeoutRow,overtimeRow,foulRow,clockRow,pointsLayout;
    LinearLayout        minorRow;
    /**
     * Every group reports to the single RadioGroup handler, which changes a field only for mode
     * and set buttons. Checking a button in any other group only plays the click sound.
     */
    RadioGroup          countUpGroup,arrowGroup,resetFoulGroup,resetTimeoutGroup;
    RadioGroup          periodGroup,rulesGroup,setsGroup,modeGroup;

    LinearLayout        centerList8,timeoutList5,period5List,period8List;
    RadioGroup          period8Group;
    LinearLayout        overtimeRow8,foulRow5,timeoutRow5;
    TextView            score8Text,goal8Text;

    /**
     * Choose which half of the interval and half-time displays the plus and minus buttons step.
     * Each pair is kept opposite by its select methods, and onStart resets both pairs to minutes.
     */
    boolean             intervalMinuteSelected,intervalSecondSelected,halfSecondSelected,halfMinuteSelected;
    RadioButton         countUpButton,countDownButton,koudoukanButton,ijfButton,arrow1Button,arrow2Button,arrow3Button;
    RadioButton         resetFoul1Button,resetFoul2Button,resetFoul0Button;
    RadioButton         resetTimeout1Button,resetTimeout2Button,resetTimeout0Button;
    RadioButton         period2Button,period4Button;
    RadioButton         period8_2Button,period8_3Button,period8_4Button;
    Button              saveButton,cancelButton;
    Button              intervalPlus,intervalMinus,halfPlus,halfMinus,clockPlus,clockMinus,pointsPlus,pointsMinus;
    Button              secondPlus,secondMinus,timeoutPlus,timeoutMinus,overtimePlus,overtimeMinus,foulPlus,foulMinus;
    Button              timer1Button,timer2Button,timer3Button,timer4Button,timer5Button,timer6Button,timer7Button,timer8Button,timer9Button,timerCButton,timer0Button,timerSButton;
    Button              foulPlus5,foulMinus5,overtimeMinus8,overtimePlus8,
                        overtimeMinus5,overtimePlus5,timeoutMinus5,timeoutPlus5,beforeSecondPlus,beforeSecondMinus,
                        minorPlus,minorMinus;
    ScrollView          scrollView,foulScroll,foulScroll5;
    TextView            scrollDownView,scrollUpView;
    LinearLayout        rulesList,beforeList,beforeSecondRow,matchList;

    /**
     * Choose which field the keypad writes. enterDigit reads only minuteSelected and treats false
     * as seconds.
     */
    boolean             minuteSelected,secondSelected;
    /**
     * The mode loaded in onStart; Save compares it with mode to decide whether to raise
     * modeChanged.
     */
    String              originalMode;
    /**
     * True only while onStart pushes stored values into the widgets. The listeners fired by
     * setChecked and check test it, so they change state silently.
     */
    boolean             initializing;
    /**
     * mode, setsValue and pointsText are the edited values that savePreferences writes. The step
     * and entry methods store the last text they wrote to a display in the other fields, for
     * example intervalMinuteText after incrementInterval.
     */
    String              setsValue,mode,intervalMinuteText,intervalSecondText,halfMinuteText,halfSecondText,
                        minuteText,secondText ,pointsText,originalHalfMinute,originalIntervalMinute,originalIntervalSecond;
    /**
     * Scratch digits that enterDigit builds, tens first, before joining them into a two-character
     * display text.
     */
    String              originalSecond,originalMinute,currentHalfMinute,minuteTens,minuteOnes,secondTens,secondOnes;
    /**
     * minuteTaps and secondTaps count digits typed into the current field and are 0 or 1 between
     * calls, because the second tap resets them. The other values are working copies parsed from
     * the views by the step methods.
     */
    int                 minuteTaps,secondTaps,intervalMinuteValue,intervalSecondValue,halfMinuteValue,halfSecondValue,
                        pointsValue;
    /**
     * Edited copies of preference flags. They are loaded in onStart, changed by the check-box
     * handler, and written by savePreferences only on Save.
     */
    boolean             fullscreen,screenLock,colorFlag,backFlag,
                        intervalEnabled,bluetoothFlag;
    /**
     * Written on the UI thread by onLongClick and onTouch, and read by the worker thread, which
     * keeps stepping while it is true.
     */
    boolean             scrolling;
    /**
     * Latest repeat thread. A new long press replaces the reference, and each thread ends on its
     * own once scrolling drops.
     */
    Thread              worker;
    /**
     * Host activity, passed to ModeLauncher in onCreate.
     */
    Digitimer11         digitimer;
    CheckBox            zeroCheck,englishCheck;
    TextView            zeroText,englishText;

    /**
     * The cast means the dialog can only be built from a Digitimer11 context; any other Context
     * type makes the constructor throw ClassCastException.
     */
    public SettingsDialog(Context context) {
        super(context);
        digitimer = (Digitimer11) context;
    }

    /**
     * Handles every wired check box. Each case copies the new state into a field, and boxes
     * without a case reach only the click sound. CompoundButton calls this only when the checked
     * state actually changes, so repeating setChecked with the same value does nothing here.
     */
    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean b) {
        switch (checkBox.getId()) {
            case R.id.set_interval:
                intervalEnabled = b;
                int visibility;
                // INVISIBLE, unlike GONE, keeps the views' layout space. Turning the interval off
                // therefore leaves the rows below in place.
                if (intervalEnabled) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                intervalTimeView.setVisibility(visibility);
                intervalRow.setVisibility(visibility);
                loopText.setVisibility(visibility);
                loopCheck.setVisibility(visibility);
                break;
            case R.id.set_sound:
                // This writes the shared static at once, not on Save, so the change outlives a
                // cancel until the next onStart reloads it from preferences.
                Digitimer11.soundEnabled = b;
                break;
            case R.id.set_fullscreen:
                fullscreen = b;
                break;
            case R.id.set_back:
                backFlag = b;
                break;
            case R.id.set_color:
                colorFlag = b;
                break;
            case R.id.set_screen:
                screenLock = b;
                break;
            case R.id.set_bluetooth:
                bluetoothFlag = b;
                break;
        }
        // Runs after the state change for every box, including those with no case, and stays
        // silent while onStart is filling the widgets.
        if (initializing == false) Digitimer11.playClickSound();
    }

    /**
     * Serves every radio group. id is the newly checked button, or -1 when a group is cleared.
     * Example: checking set3Button matches no mode button, so mode keeps its value, and the later
     * test sets setsValue to "3". Checking modeButtons[6] sets mode to "mode5", and the set tests
     * then fail.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // The sound plays before the id test, so a cleared group (id -1) still clicks.
        if (initializing == false) Digitimer11.playClickSound();

        if (id != -1) {
            // findViewById searches the whole dialog, so the button may belong to any group. One
            // that matches none of the comparisons below leaves mode and setsValue unchanged.
            selectedModeButton = (RadioButton)findViewById(id);
            // Identity comparisons against the array filled in onCreate. Index i must be the
            // button whose code is written here, and the codes must match those onStart looks for
            // in the stored pref_mode.
            if (modeButtons[0] == selectedModeButton) mode = "mode2";
            else if (modeButtons[1] == selectedModeButton) mode = "modeC";
            else if (modeButtons[2] == selectedModeButton) mode = "modeB";
            else if (modeButtons[3] == selectedModeButton) mode = "mode1";
            else if (modeButtons[4] == selectedModeButton) mode = "modeS";
            else if (modeButtons[5] == selectedModeButton) mode = "modeT";
            else if (modeButtons[6] == selectedModeButton) mode = "mode5";
            else if (modeButtons[7] == selectedModeButton) mode = "mode6";
            else if (modeButtons[8] == selectedModeButton) mode = "modeM";
            else if (modeButtons[9] == selectedModeButton) mode = "mode7";
            else if (modeButtons[10] == selectedModeButton) mode = "modeD";
            else if (modeButtons[11] == selectedModeButton) mode = "mode8";
            else if (modeButtons[12] == selectedModeButton) mode = "mode9";
            else if (modeButtons[13] == selectedModeButton) {
                mode = "mod10";
            }
            else if (modeButtons[14] == selectedModeButton) {
                mode = "mod11";
            }
            else if (modeButtons[15] == selectedModeButton) {
                mode = "mod12";
            }

            // 試合のセット数
            if (selectedModeButton == set3Button) setsValue = "3";
            else if (selectedModeButton == set5Button) setsValue = "5";
        }
    }

    /**
     * Runs once per dialog instance, before the first show. It binds every view, wires the
     * listeners and sets the digital typeface; onStart later fills in values on each show.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android refuses window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_setting);
        // Stretches the dialog window over the whole screen, and the next line gives it black at
        // alpha 200 of 255, so the activity stays faintly visible behind.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable( Color.argb(200, 0, 0, 0)));
        timerView = (TextView)findViewById(R.id.set_timer_view);
        intervalView = (TextView)findViewById(R.id.set_interval_view);
        countUpView = (TextView)findViewById(R.id.set_countup_view);
        clockView = (TextView)findViewById(R.id.set_clock_view);
        delayView = (TextView)findViewById(R.id.set_delay_view);
        centerView = (TextView)findViewById(R.id.set_center_view);
        centerSView = (TextView)findViewById(R.id.set_center_viewS);
        foulView = (TextView)findViewById(R.id.set_foul_view);
        timeoutView = (TextView)findViewById(R.id.set_timeout_view);
        periodView = (TextView)findViewById(R.id.set_period_view);
        bluetoothView = (TextView)findViewById(R.id.set_bluetooth_view);
        barView = (TextView)findViewById(R.id.set_bar_view);
        soundView = (TextView)findViewById(R.id.set_sound_view);
        screenView = (TextView)findViewById(R.id.set_screen_view);
        modeView = (TextView)findViewById(R.id.set_mode_view);
        period8View = (TextView)findViewById(R.id.set_period_view8);
        centerView8 = (TextView)findViewById(R.id.set_center_view8);
        penaltyView = (TextView)findViewById(R.id.set_penalty_view);
        fontView = (TextView)findViewById(R.id.set_font_view);
        foul5View = (TextView)findViewById(R.id.set_foul_view5);
        timeoutView5 = (TextView)findViewById(R.id.set_timeout_view5);
        period5View = (TextView)findViewById(R.id.set_period_view5);
        rulesView = (TextView)findViewById(R.id.set_rules_view);
        centerText = (TextView)findViewById(R.id.set_center_text);
        saveButton = (Button)findViewById(R.id.set_save);
        cancelButton = (Button)findViewById(R.id.set_cancel);
        timerList = (LinearLayout)findViewById(R.id.set_timer_list);
        intervalList = (LinearLayout)findViewById(R.id.set_interval_list);
        countUpList = (LinearLayout)findViewById(R.id.set_countup_list);
        clockList = (LinearLayout)findViewById(R.id.set_clock_list);
        delayList = (LinearLayout)findViewById(R.id.set_delay_list);
        centerList = (LinearLayout)findViewById(R.id.set_center_list);
        centerSList = (LinearLayout)findViewById(R.id.set_center_listS);
        foulScroll = (ScrollView) findViewById(R.id.set_foul_list);
        timeoutList = (LinearLayout)findViewById(R.id.set_timeout_list);
        periodList = (LinearLayout)findViewById(R.id.set_period_list);
        bluetoothList = (LinearLayout)findViewById(R.id.set_bluetooth_list);
        barList = (LinearLayout)findViewById(R.id.set_bar_list);
        soundList = (LinearLayout)findViewById(R.id.set_sound_list);
        screenList = (LinearLayout)findViewById(R.id.set_screen_list);
        modeList = (LinearLayout)findViewById(R.id.set_mode_list);
        centerList8 = (LinearLayout)findViewById(R.id.set_center_list8);
        period8List = (LinearLayout)findViewById(R.id.set_period_list8);
        penaltyList = (LinearLayout)findViewById(R.id.set_penalty_list);
        fontList = (LinearLayout)findViewById(R.id.set_font_list);
        foulScroll5 = (ScrollView) findViewById(R.id.set_foul_list5);
        timeoutList5 = (LinearLayout)findViewById(R.id.set_timeout_list5);
        period5List = (LinearLayout)findViewById(R.id.set_period_list5);
        rulesList = (LinearLayout)findViewById(R.id.set_rules_list);
        scrollView = (ScrollView)findViewById(R.id.set_scroll_view);
        scrollUpView = (TextView)findViewById(R.id.set_scroll_up);
        scrollDownView = (TextView)findViewById(R.id.set_scroll_down);
        minuteView = (TextView)findViewById(R.id.set_minite);
        secondView = (TextView)findViewById(R.id.set_second);
        timer1Button = (Button)findViewById(R.id.set_timer1);
        timer2Button = (Button)findViewById(R.id.set_timer2);
        timer3Button = (Button)findViewById(R.id.set_timer3);
        timer4Button = (Button)findViewById(R.id.set_timer4);
        timer5Button = (Button)findViewById(R.id.set_timer5);
        timer6Button = (Button)findViewById(R.id.set_timer6);
        timer7Button = (Button)findViewById(R.id.set_timer7);
        timer8Button = (Button)findViewById(R.id.set_timer8);
        timer9Button = (Button)findViewById(R.id.set_timer9);
        timerCButton = (Button)findViewById(R.id.set_timerC);
        timer0Button = (Button)findViewById(R.id.set_timer0);
        timerSButton = (Button)findViewById(R.id.set_timerS);
        intervalTimeView = (TextView)findViewById(R.id.set_interval_time);
        halfTimeView = (TextView)findViewById(R.id.set_half_time);
        intervalCheck = (CheckBox)findViewById(R.id.set_interval);
        intervalRow = (LinearLayout)findViewById(R.id.set_interval_linear);
        halfRow = (LinearLayout)findViewById(R.id.set_half_linear);
        intervalMinuteView = (TextView)findViewById(R.id.set_interval_minite);
        intervalSecondView = (TextView)findViewById(R.id.set_interval_second);
        halfMinuteView = (TextView)findViewById(R.id.set_half_minite);
        halfSecondView = (TextView)findViewById(R.id.set_half_second);
        intervalPlus = (Button)findViewById(R.id.set_interval_plus);
        intervalMinus = (Button)findViewById(R.id.set_interval_minus);
        halfPlus = (Button)findViewById(R.id.set_half_plus);
        halfMinus = (Button)findViewById(R.id.set_half_minus);
        loopText = (TextView)findViewById(R.id.set_loop_text);
        loopCheck = (CheckBox)findViewById(R.id.set_loop);
        autoText = (TextView)findViewById(R.id.set_auto_text);
        autoCheck = (CheckBox)findViewById(R.id.set_auto);
        countUpGroup = (RadioGroup) findViewById(R.id.set_countup_group);
        countUpButton = (RadioButton) findViewById(R.id.set_count_up);
        countDownButton = (RadioButton) findViewById(R.id.set_count_down);
        rulesGroup = (RadioGroup) findViewById(R.id.set_rules_group);
        koudoukanButton = (RadioButton) findViewById(R.id.set_koudoukan);
        ijfButton = (RadioButton) findViewById(R.id.set_ijf);
        clockRow = (LinearLayout)findViewById(R.id.set_clock_linear);
        clockText = (TextView)findViewById(R.id.set_clock);
        clockPlus = (Button)findViewById(R.id.set_clock_plus);
        clockMinus = (Button)findViewById(R.id.set_clock_minus);
        clock14Check = (CheckBox)findViewById(R.id.set_clock14);
        separateCheck = (CheckBox)findViewById(R.id.set_separate);
        delayCheck = (CheckBox)findViewById(R.id.set_delay);
        secondRow = (LinearLayout)findViewById(R.id.set_second_linear);
        secondLabel = (TextView)findViewById(R.id.set_second_text);
        delaySecondView = (TextView)findViewById(R.id.set_delay_second);
        secondPlus = (Button)findViewById(R.id.set_second_plus);
        secondMinus = (Button)findViewById(R.id.set_second_minus);
        centerCheck = (CheckBox)findViewById(R.id.set_center);
        arrowText = (TextView)findViewById(R.id.set_arrow_text);
        arrowGroup = (RadioGroup)findViewById(R.id.set_arrow_group);
        arrow1Button = (RadioButton)findViewById(R.id.set_arrow_1);
        arrow2Button = (RadioButton)findViewById(R.id.set_arrow_2);
        arrow3Button = (RadioButton)findViewById(R.id.set_arrow_3);
        foulRow = (LinearLayout)findViewById(R.id.set_foul_linear);
        foulValue = (TextView)findViewById(R.id.set_foul);
        foulPlus = (Button)findViewById(R.id.set_foul_plus);
        foulMinus = (Button)findViewById(R.id.set_foul_minus);
        endlessCheck = (CheckBox)findViewById(R.id.set_endless);
        timeoutRow = (LinearLayout)findViewById(R.id.set_timeout_linear);
        timeoutValueView = (TextView)findViewById(R.id.set_timeout);
        timeoutPlus = (Button)findViewById(R.id.set_timeout_plus);
        timeoutMinus = (Button)findViewById(R.id.set_timeout_minus);
        periodGroup = (RadioGroup)findViewById(R.id.set_period_group);
        period2Button = (RadioButton)findViewById(R.id.set_period_2);
        period4Button = (RadioButton)findViewById(R.id.set_period_4);
        overtimeRow = (LinearLayout)findViewById(R.id.set_overtime_linear);
        overtimeMinuteView = (TextView)findViewById(R.id.set_overtime_minite);
        overtimeSecondView = (TextView)findViewById(R.id.set_overtime_second);
        overtimePlus = (Button)findViewById(R.id.set_overtime_plus);
        overtimeMinus = (Button)findViewById(R.id.set_overtime_minus);
        centerSCheck = (CheckBox)findViewById(R.id.set_centerS);
        scoreSCheck = (CheckBox)findViewById(R.id.set_scoreS);
        center8Check = (CheckBox)findViewById(R.id.set_center8);
        score8Check = (CheckBox)findViewById(R.id.set_score8);
        score8Text = (TextView)findViewById(R.id.set_sccore_text8);
        goal8Text = (TextView)findViewById(R.id.set_goal_text8);
        goal8Check = (CheckBox)findViewById(R.id.set_goal8);
        period8Group = (RadioGroup)findViewById(R.id.set_period_group8);
        period8_2Button = (RadioButton)findViewById(R.id.set_period8_2);
        period8_3Button = (RadioButton)findViewById(R.id.set_period8_3);
        period8_4Button = (RadioButton)findViewById(R.id.set_period8_4);
        overtimeRow8 = (LinearLayout)findViewById(R.id.set_overtime_linear8);
        overtimeMinuteView8 = (TextView)findViewById(R.id.set_overtime_minite8);
        overtimeSecondView8 = (TextView)findViewById(R.id.set_overtime_second8);
        overtimePlus8 = (Button)findViewById(R.id.set_overtime_plus8);
        overtimeMinus8 = (Button)findViewById(R.id.set_overtime_minus8);
        penaltyTimerCheck = (CheckBox)findViewById(R.id.set_penalty_timer);
        penaltySoundCheck = (CheckBox)findViewById(R.id.set_penalty_sound);
        colorCheck = (CheckBox)findViewById(R.id.set_color);
        englishCheck = (CheckBox)findViewById(R.id.set_english);
        zeroCheck = (CheckBox)findViewById(R.id.set_zero);
        minorRow = (LinearLayout)findViewById(R.id.set_minor_linear);
        minorMinuteView = (TextView)findViewById(R.id.set_minor_minite);
        minorSecondView = (TextView)findViewById(R.id.set_minor_second);
        minorPlus = (Button)findViewById(R.id.set_minor_plus);
        minorMinus = (Button)findViewById(R.id.set_minor_minus);
        backText = (TextView)findViewById(R.id.set_back_text);
        backCheck = (CheckBox)findViewById(R.id.set_back);
        resetFoulGroup = (RadioGroup)findViewById(R.id.set_resetfoul_group);
        resetFoul1Button = (RadioButton)findViewById(R.id.set_resetfoul_1);
        resetFoul2Button = (RadioButton)findViewById(R.id.set_resetfoul_2);
        resetFoul0Button = (RadioButton)findViewById(R.id.set_resetfoul_0);
        resetTimeoutGroup = (RadioGroup)findViewById(R.id.set_resettimeout_group);
        resetTimeout1Button = (RadioButton)findViewById(R.id.set_resettimeout_1);
        resetTimeout2Button = (RadioButton)findViewById(R.id.set_resettimeout_2);
        resetTimeout0Button = (RadioButton)findViewById(R.id.set_resettimeout_0);
        clockScoreCheck = (CheckBox)findViewById(R.id.set_clockscore);
        zeroText = (TextView)findViewById(R.id.set_zero_text);
        englishText = (TextView)findViewById(R.id.set_english_text);
        beforeList = (LinearLayout)findViewById(R.id.set_before_list);
        beforeView = (TextView)findViewById(R.id.set_before_view);
        beforeSecondText = (TextView)findViewById(R.id.set_beforesecond_text);
        beforeSecondRow = (LinearLayout)findViewById(R.id.set_beforesecond_linear);
        beforeCheck = (CheckBox)findViewById(R.id.set_before);
        beforeMinuteView = (TextView)findViewById(R.id.set_beforeminite);
        beforeSecondView = (TextView)findViewById(R.id.set_beforesecond);
        beforeSecondPlus = (Button)findViewById(R.id.set_beforesecond_plus);
        beforeSecondMinus = (Button)findViewById(R.id.set_beforesecond_minus);

        overtimeMinuteView5 = (TextView)findViewById(R.id.set_overtime_minite5);
        overtimeSecondView5 = (TextView)findViewById(R.id.set_overtime_second5);
        overtimePlus5 = (Button)findViewById(R.id.set_overtime_plus5);
        overtimeMinus5 = (Button)findViewById(R.id.set_overtime_minus5);

        foulRow5 = (LinearLayout)findViewById(R.id.set_foul_linear5);
        foul5Value = (TextView)findViewById(R.id.set_foul5);
        foulPlus5 = (Button)findViewById(R.id.set_foul_plus5);
        foulMinus5 = (Button)findViewById(R.id.set_foul_minus5);

        timeoutRow5 = (LinearLayout)findViewById(R.id.set_timeout_linear5);
        timeoutValue5 = (TextView)findViewById(R.id.set_timeout5);
        timeoutPlus5 = (Button)findViewById(R.id.set_timeout_plus5);
        timeoutMinus5 = (Button)findViewById(R.id.set_timeout_minus5);

        matchesView = (TextView)findViewById(R.id.set_matches_view);
        matchList = (LinearLayout)findViewById(R.id.set_matches_list);
        pointsLayout = (LinearLayout)findViewById(R.id.set_points_linear);
        pointsView = (TextView)findViewById(R.id.set_points);
        pointsPlus = (Button)findViewById(R.id.set_points_plus);
        pointsMinus = (Button)findViewById(R.id.set_points_minus);
        setsGroup = (RadioGroup) findViewById(R.id.set_sets_group);
        set3Button = (RadioButton) findViewById(R.id.set_set3);
        set5Button = (RadioButton) findViewById(R.id.set_set5);

        fullscreenCheck = (CheckBox)findViewById(R.id.set_fullscreen);
        soundCheck = (CheckBox)findViewById(R.id.set_sound);
        screenCheck = (CheckBox)findViewById(R.id.set_screen);
        bluetoothCheck = (CheckBox)findViewById(R.id.set_bluetooth);

        // Twenty slots, of which only indices 0 to 15 are filled below. The rest stay null, and
        // the mode handler never reads past 15.
        modeButtons = new RadioButton[20];

        modeGroup = (RadioGroup) findViewById(R.id.set_mode_group);
        modeButtons[0] =  (RadioButton) findViewById(R.id.set_mode_mode2);
        modeButtons[1] =  (RadioButton) findViewById(R.id.set_mode_modeC);
        modeButtons[2] =  (RadioButton) findViewById(R.id.set_mode_modeB);
        modeButtons[3] =  (RadioButton) findViewById(R.id.set_mode_mode1);
        modeButtons[4] =  (RadioButton) findViewById(R.id.set_mode_modeS);
        modeButtons[5] =  (RadioButton) findViewById(R.id.set_mode_modeT);
        modeButtons[6] =  (RadioButton) findViewById(R.id.set_mode_mode5);
        modeButtons[7] =  (RadioButton) findViewById(R.id.set_mode_mode6);
        modeButtons[8] =  (RadioButton) findViewById(R.id.set_mode_modeM);
        modeButtons[9] =  (RadioButton) findViewById(R.id.set_mode_mode7);
        modeButtons[10] =  (RadioButton) findViewById(R.id.set_mode_modeD);
        modeButtons[11] =  (RadioButton) findViewById(R.id.set_mode_mode8);
        modeButtons[12] =  (RadioButton) findViewById(R.id.set_mode_mode9);
        modeButtons[13] =  (RadioButton) findViewById(R.id.set_mode_mod10);
        modeButtons[14] =  (RadioButton) findViewById(R.id.set_mode_mod11);
        modeButtons[15] =  (RadioButton) findViewById(R.id.set_mode_mod12);

        // イベントリスナ
        scrollUpView.setOnTouchListener(this); scrollDownView.setOnTouchListener(this);
        // The long click on a scroll arrow starts the repeat thread. The press itself already
        // moved 50 px through scrollUp or scrollDown in onTouch.
        scrollUpView.setOnLongClickListener(this); scrollDownView.setOnLongClickListener(this);
        // These headers all send touches to onTouch, which opens a panel only for the headers it
        // lists. A touch on any other header here changes nothing.
        timerView.setOnTouchListener(this); intervalView.setOnTouchListener(this); countUpView.setOnTouchListener(this); clockView.setOnTouchListener(this); delayView.setOnTouchListener(this); centerView.setOnTouchListener(this); centerSView.setOnTouchListener(this); fontView.setOnTouchListener(this); foulView.setOnTouchListener(this); timeoutView.setOnTouchListener(this); periodView.setOnTouchListener(this); bluetoothView.setOnTouchListener(this); barView.setOnTouchListener(this); soundView.setOnTouchListener(this); screenView.setOnTouchListener(this); modeView.setOnTouchListener(this); rulesView.setOnTouchListener(this);
        saveButton.setOnTouchListener(this); cancelButton.setOnTouchListener(this);
        minuteView.setOnTouchListener(this); secondView.setOnTouchListener(this);
        // Keypad buttons for digit entry into minuteView and secondView. The C key toggles the
        // target field, and S has an empty branch in onTouch.
        timer1Button.setOnTouchListener(this); timer2Button.setOnTouchListener(this); timer3Button.setOnTouchListener(this); timer4Button.setOnTouchListener(this); timer5Button.setOnTouchListener(this); timer6Button.setOnTouchListener(this); timer7Button.setOnTouchListener(this); timer8Button.setOnTouchListener(this); timer9Button.setOnTouchListener(this); timer0Button.setOnTouchListener(this); timerSButton.setOnTouchListener(this); timerCButton.setOnTouchListener(this);
        intervalMinuteView.setOnTouchListener(this); intervalSecondView.setOnTouchListener(this); intervalPlus.setOnTouchListener(this); intervalMinus.setOnTouchListener(this);
        halfMinuteView.setOnTouchListener(this); halfSecondView.setOnTouchListener(this); halfPlus.setOnTouchListener(this); halfMinus.setOnTouchListener(this);
        clockPlus.setOnTouchListener(this); clockMinus.setOnTouchListener(this);
        secondPlus.setOnTouchListener(this); secondMinus.setOnTouchListener(this);
        foulPlus.setOnTouchListener(this); foulMinus.setOnTouchListener(this);
        timeoutPlus.setOnTouchListener(this); timeoutMinus.setOnTouchListener(this);
        overtimeMinuteView.setOnTouchListener(this); overtimeSecondView.setOnTouchListener(this); overtimePlus.setOnTouchListener(this); overtimeMinus.setOnTouchListener(this);
        centerView8.setOnTouchListener(this);
        period8View.setOnTouchListener(this);
        overtimeMinuteView8.setOnTouchListener(this);
        overtimeSecondView8.setOnTouchListener(this); overtimePlus8.setOnTouchListener(this); overtimeMinus8.setOnTouchListener(this);
        penaltyView.setOnTouchListener(this);
        fontView.setOnTouchListener(this);

        intervalPlus.setOnLongClickListener(this); intervalMinus.setOnLongClickListener(this);
        halfPlus.setOnLongClickListener(this); halfMinus.setOnLongClickListener(this);
        clockPlus.setOnLongClickListener(this); clockMinus.setOnLongClickListener(this);
        secondPlus.setOnLongClickListener(this); secondMinus.setOnLongClickListener(this);
        foulPlus.setOnLongClickListener(this); foulMinus.setOnLongClickListener(this);
        timeoutPlus.setOnLongClickListener(this); timeoutMinus.setOnLongClickListener(this);
        overtimePlus.setOnLongClickListener(this); overtimeMinus.setOnLongClickListener(this);
        overtimePlus8.setOnLongClickListener(this); overtimeMinus8.setOnLongClickListener(this);

        // Groups and boxes share the two onCheckedChanged overloads, which tell sources apart by
        // id or by button identity.
        countUpGroup.setOnCheckedChangeListener( this );
        arrowGroup.setOnCheckedChangeListener( this );
        periodGroup.setOnCheckedChangeListener( this );
        modeGroup.setOnCheckedChangeListener( this );
        period8Group.setOnCheckedChangeListener( this );
        rulesGroup.setOnCheckedChangeListener( this );
        intervalCheck.setOnCheckedChangeListener( this );
        loopCheck.setOnCheckedChangeListener( this );
        autoCheck.setOnCheckedChangeListener( this );
        centerCheck.setOnCheckedChangeListener( this );
        clock14Check.setOnCheckedChangeListener( this );
        separateCheck.setOnCheckedChangeListener( this );
        endlessCheck.setOnCheckedChangeListener( this );
        fullscreenCheck.setOnCheckedChangeListener( this );
        soundCheck.setOnCheckedChangeListener( this );
        screenCheck.setOnCheckedChangeListener( this );
        delayCheck.setOnCheckedChangeListener( this );
        bluetoothCheck.setOnCheckedChangeListener( this );
        centerSCheck.setOnCheckedChangeListener( this );
        scoreSCheck.setOnCheckedChangeListener( this );
        center8Check.setOnCheckedChangeListener( this );
        score8Check.setOnCheckedChangeListener( this );
        goal8Check.setOnCheckedChangeListener( this );
        penaltyTimerCheck.setOnCheckedChangeListener( this );
        penaltySoundCheck.setOnCheckedChangeListener( this );
        colorCheck.setOnCheckedChangeListener( this );
        englishCheck.setOnCheckedChangeListener( this );

        minorMinuteView.setOnTouchListener(this); minorSecondView.setOnTouchListener(this); minorPlus.setOnTouchListener(this); minorMinus.setOnTouchListener(this);
        minorPlus.setOnLongClickListener(this);
        minorMinus.setOnLongClickListener(this);
        zeroCheck.setOnCheckedChangeListener( this );
        // The digital typeface is a static on Digitimer11, so it must already be set when this
        // dialog is created.
        minorMinuteView.setTypeface(Digitimer11.digitalTypeface);
        minorSecondView.setTypeface(Digitimer11.digitalTypeface);

        backCheck.setOnCheckedChangeListener( this );
        resetFoulGroup.setOnCheckedChangeListener( this );
        resetTimeoutGroup.setOnCheckedChangeListener( this );
        clockScoreCheck.setOnCheckedChangeListener( this );
        beforeView.setOnTouchListener(this);

        beforeCheck.setOnCheckedChangeListener( this );
        beforeSecondPlus.setOnTouchListener(this); beforeSecondMinus.setOnTouchListener(this);
        beforeSecondPlus.setOnLongClickListener(this); beforeSecondMinus.setOnLongClickListener(this);
        beforeMinuteView.setOnTouchListener(this);beforeSecondView.setOnTouchListener(this);
        beforeMinuteView.setTypeface(Digitimer11.digitalTypeface);
        beforeSecondView.setTypeface(Digitimer11.digitalTypeface);

        foul5View.setOnTouchListener(this);
        timeoutView5.setOnTouchListener(this);
        period5View.setOnTouchListener(this);
        foulPlus5.setOnTouchListener(this); foulMinus5.setOnTouchListener(this);
        timeoutPlus5.setOnTouchListener(this); timeoutMinus5.setOnTouchListener(this);
        overtimeMinuteView5.setOnTouchListener(this); overtimeSecondView5.setOnTouchListener(this); overtimePlus5.setOnTouchListener(this); overtimeMinus5.setOnTouchListener(this);
        foulPlus5.setOnLongClickListener(this); foulMinus5.setOnLongClickListener(this);
        timeoutPlus5.setOnLongClickListener(this); timeoutMinus5.setOnLongClickListener(this);
        overtimePlus5.setOnLongClickListener(this); overtimeMinus5.setOnLongClickListener(this);
        foul5Value.setTypeface(Digitimer11.digitalTypeface);
        timeoutValue5.setTypeface(Digitimer11.digitalTypeface);
        overtimeMinuteView5.setTypeface(Digitimer11.digitalTypeface);
        overtimeSecondView5.setTypeface(Digitimer11.digitalTypeface);

        matchesView.setOnTouchListener(this);
        pointsPlus.setOnTouchListener(this); pointsMinus.setOnTouchListener(this);
        pointsPlus.setOnLongClickListener(this); pointsMinus.setOnLongClickListener(this);
        setsGroup.setOnCheckedChangeListener( this );

        pointsView.setTypeface(Digitimer11.digitalTypeface);
        minuteView.setTypeface(Digitimer11.digitalTypeface);
        secondView.setTypeface(Digitimer11.digitalTypeface);
        intervalMinuteView.setTypeface(Digitimer11.digitalTypeface);
        intervalSecondView.setTypeface(Digitimer11.digitalTypeface);
        halfMinuteView.setTypeface(Digitimer11.digitalTypeface);
        halfSecondView.setTypeface(Digitimer11.digitalTypeface);
        delaySecondView.setTypeface(Digitimer11.digitalTypeface);
        clockText.setTypeface(Digitimer11.digitalTypeface);
        delaySecondView.setTypeface(Digitimer11.digitalTypeface);
        foulValue.setTypeface(Digitimer11.digitalTypeface);
        timeoutValueView.setTypeface(Digitimer11.digitalTypeface);
        overtimeMinuteView.setTypeface(Digitimer11.digitalTypeface);
        overtimeSecondView.setTypeface(Digitimer11.digitalTypeface);
        overtimeMinuteView8.setTypeface(Digitimer11.digitalTypeface);
        overtimeSecondView8.setTypeface(Digitimer11.digitalTypeface);

        // While the dialog has focus, the hardware volume keys adjust the music stream rather than
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        matchesView.setVisibility(View.VISIBLE);
        fontView.setVisibility(View.VISIBLE);
        // Runs after modeButtons is filled, because the array is handed over as it stands.
        new ModeLauncher(digitimer).setupModeButtons(modeView, modeButtons);

        // GONE removes these rows from layout entirely. Their boxes stay wired but cannot be
        // reached by touch.
        zeroText.setVisibility(View.GONE);
        zeroCheck.setVisibility(View.GONE);
        englishText.setVisibility(View.GONE);
        englishCheck.setVisibility(View.GONE);
    }

    /**
     * Starts a repeat loop for held plus, minus and scroll controls. The press itself has already
     * taken one step in onTouch, and the thread adds more steps until ACTION_UP or ACTION_CANCEL
     * clears scrolling.
     * Views not listed here, such as the clock, foul or timeout buttons, return false without
     * starting anything, so a long press on them gives only the single step. scrolling must be set
     * before start(), or the loop would exit at once.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view == intervalPlus) {
            scrolling = true;
            worker = new Thread(intervalPlusTask);
        } else if (view == intervalMinus) {
            scrolling = true;
            worker = new Thread(intervalMinusTask);
        } else if (view == halfPlus) {
            scrolling = true;
            worker = new Thread(halfPlusTask);
        } else if (view == halfMinus) {
            scrolling = true;
            worker = new Thread(halfMinusTask);
        } else if (view == scrollUpView){
            scrolling = true;
            worker = new Thread(scrollUpTask);
        } else if (view == scrollDownView) {
            scrolling = true;
            worker = new Thread(scrollDownTask);
        } else if (view == pointsPlus) {
            scrolling = true;
            worker = new Thread(pointsPlusTask);
        } else if (view == pointsMinus) {
            scrolling = true;
            worker = new Thread(pointsMinusTask);
        } else {
            return false;
        }

        worker.start();
        return false;
    }

    /**
     * Runs each time the dialog is shown. initializing is raised first, so the setChecked and
     * check calls below play no click sounds, and it is lowered only at the end. Each show resets
     * digit entry to minutes with no taps pending. It also clears the modeChanged and
     * settingsFlag requests, raises settingsSkipped until save, and opens the matches panel.
     */
    @Override
    public void onStart() {
        super.onStart();

        initializing = true;

        minuteTaps = 0; secondTaps = 0; minuteSelected = true; secondSelected = false;
        intervalMinuteSelected = true; intervalSecondSelected = false; halfMinuteSelected = true; halfSecondSelected = false;
        Digitimer11.modeChanged = false;
        Digitimer11.settingsFlag = false;

        Digitimer11.settingsSkipped = true;
        // The points value is always drawn in the selected colours, since it is the only value in
        // its panel.
        pointsView.setBackgroundColor(Digitimer11.colorBlue);
        pointsView.setTextColor(Digitimer11.colorWhite);
        showPanel(matchesView);

        // Shown as stored, with "25" as the default. incrementPoints and decrementPoints parse
        // this text, so the stored value must be a number.
        pointsText = Digitimer11.prefs.getString("pref_points", "25"); pointsView.setText(pointsText);
        // The contains tests accept any stored text holding the digit. A value with neither "3"
        // nor "5" leaves the group as it was. check fires the radio handler, which sets setsValue
        // again to the same digit.
        setsValue = Digitimer11.prefs.getString("pref_sets", "5");
        if (setsValue.contains("3"))setsGroup.check(R.id.set_set3);
        else if (setsValue.contains("5"))setsGroup.check(R.id.set_set5);

        // Each field is set before setChecked because setChecked fires the listener only on a real
        // change. If the box already shows the stored state, no callback would update the field.
        colorFlag = Digitimer11.prefs.getBoolean("pref_color_flg", false); colorCheck.setChecked(colorFlag);
        backFlag = Digitimer11.prefs.getBoolean("pref_back_flg", false); backCheck.setChecked(backFlag);
        bluetoothFlag = Digitimer11.prefs.getBoolean("pref_bluetooth", false);
        bluetoothCheck.setChecked(bluetoothFlag);
        fullscreen = Digitimer11.prefs.getBoolean("pref_screen_full", true); fullscreenCheck.setChecked(fullscreen);
        // This overwrites any sound change left by a cancelled earlier session.
        Digitimer11.soundEnabled = Digitimer11.prefs.getBoolean("pref_sound", true); soundCheck.setChecked(Digitimer11.soundEnabled);
        screenLock = Digitimer11.prefs.getBoolean("pref_screen_lock", true); screenCheck.setChecked(screenLock);

        // "mod11" is used when no mode has been saved.
        mode = Digitimer11.prefs.getString("pref_mode", "mod11");

        // Each branch sets mode to the exact code and records it in originalMode for Save to
        // compare. check also fires the radio handler, which assigns the same code. If the stored
        // text matches no branch, no button is checked and originalMode keeps whatever it held
        // before, null on the first show.
        if (mode.contains("mode2")) {
            originalMode = "mode2"; mode = "mode2"; modeGroup.check(R.id.set_mode_mode2);
        } else if (mode.contains("modeC")) {
            originalMode = "modeC"; mode = "modeC"; modeGroup.check(R.id.set_mode_modeC);
        } else if (mode.contains("modeB")) {
            originalMode = "modeB"; mode = "modeB"; modeGroup.check(R.id.set_mode_modeB);
        } else if (mode.contains("mode1")) {
            originalMode = "mode1"; mode = "mode1"; modeGroup.check(R.id.set_mode_mode1);
        } else if (mode.contains("modeS")) {
            originalMode = "modeS"; mode = "modeS"; modeGroup.check(R.id.set_mode_modeS);
        } else if (mode.contains("modeT")) {
            originalMode = "modeT"; mode = "modeT"; modeGroup.check(R.id.set_mode_modeT);
        } else if (mode.contains("mode5")) {
            originalMode = "mode5"; mode = "mode5"; modeGroup.check(R.id.set_mode_mode5);
        } else if (mode.contains("mode6")) {
            originalMode = "mode6"; mode = "mode6"; modeGroup.check(R.id.set_mode_mode6);
        } else if (mode.contains("modeM")) {
            originalMode = "modeM"; mode = "modeM"; modeGroup.check(R.id.set_mode_modeM);
        } else if (mode.contains("mode7")) {
            originalMode = "mode7"; mode = "mode7"; modeGroup.check(R.id.set_mode_mode7);
        } else if (mode.contains("modeD")) {
            originalMode = "modeD"; mode = "modeD"; modeGroup.check(R.id.set_mode_modeD);
        } else if (mode.contains("mode8")) {
            originalMode = "mode8"; mode = "mode8"; modeGroup.check(R.id.set_mode_mode8);
        } else if (mode.contains("mode9")) {
            originalMode = "mode9"; mode = "mode9"; modeGroup.check(R.id.set_mode_mode9);
        } else if (mode.contains("mod10")) {
            originalMode = "mod10"; mode = "mod10"; modeGroup.check(R.id.set_mode_mod10);
        } else if (mode.contains("mod11")) {
            originalMode = "mod11"; mode = "mod11"; modeGroup.check(R.id.set_mode_mod11);
        } else if (mode.contains("mod12")) {
            originalMode = "mod12"; mode = "mod12"; modeGroup.check(R.id.set_mode_mod12);
        }

        // Each show opens at the top of the settings list.
        scrollView.scrollTo(0, 0);
        applyFullscreen();
        initializing = false;
    }

    /**
     * Every action is handled on ACTION_DOWN, so a step happens on press, not release. The method
     * returns false in every case, so the view's own touch handling still runs, and that is what
     * detects long presses and calls onLongClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (view == minuteView) {
                    Digitimer11.playClickSound();
                    // The switch happens only from the other field, so repeated taps on the active
                    // field do not redraw it.
                    if (secondSelected) selectMinute();
                } else if (view == secondView) {
                    Digitimer11.playClickSound();
                    if (minuteSelected) selectSecond();

                } else if (view == timer1Button) {
                    Digitimer11.playClickSound();
                    // Keypad digits all go through enterDigit, which writes into whichever of
                    // minuteView or secondView is selected.
                    enterDigit(1);

                } else if (view == timer2Button) {
                    Digitimer11.playClickSound();
                    enterDigit(2);

                } else if (view == timer3Button) {
                    Digitimer11.playClickSound();
                    enterDigit(3);

                } else if (view == timer4Button) {
                    Digitimer11.playClickSound();
                    enterDigit(4);

                } else if (view == timer5Button) {
                    Digitimer11.playClickSound();
                    enterDigit(5);

                } else if (view == timer6Button) {
                    Digitimer11.playClickSound();
                    enterDigit(6);

                } else if (view == timer7Button) {
                    Digitimer11.playClickSound();
                    enterDigit(7);

                } else if (view == timer8Button) {
                    Digitimer11.playClickSound();
                    enterDigit(8);

                } else if (view == timer9Button) {
                    Digitimer11.playClickSound();
                    enterDigit(9);

                } else if (view == timer0Button) {
                    Digitimer11.playClickSound();
                    enterDigit(0);

                } else if (view == timerSButton) {

                } else if (view == timerCButton) {
                    Digitimer11.playClickSound();
                    // C flips the active field, minutes to seconds and back, without changing
                    // either value or the tap counts.
                    if (secondSelected == false) selectSecond();
                    else selectMinute();

                } else if (view == intervalMinuteView) {
                    Digitimer11.playClickSound();
                    if (intervalSecondSelected) selectIntervalMinute();

                } else if (view == intervalSecondView) {
                    Digitimer11.playClickSound();
                    if (intervalMinuteSelected) selectIntervalSecond();

                } else if (view == halfMinuteView) {
                    Digitimer11.playClickSound();
                    if (halfSecondSelected) selectHalfMinute();

                } else if (view == halfSecondView) {
                    Digitimer11.playClickSound();
                    if (halfMinuteSelected) selectHalfSecond();

                } else if (view == intervalPlus) {
                    Digitimer11.playClickSound();
                    incrementInterval();

                } else if (view == intervalMinus) {
                    Digitimer11.playClickSound();
                    decrementInterval();

                } else if (view == halfPlus) {
                    Digitimer11.playClickSound();
                    incrementHalf();

                } else if (view == halfMinus) {
                    Digitimer11.playClickSound();
                    decrementHalf();

                } else if (view == timerView || view == intervalView || view == countUpView || view == centerSView || view ==fontView || view == barView || view == soundView || view == screenView || view == bluetoothView || view == modeView) {
                    Digitimer11.playClickSound();
                    showPanel(view);

                } else if (view == pointsPlus) {
                    Digitimer11.playClickSound();
                    incrementPoints();

                } else if (view == pointsMinus) {
                    Digitimer11.playClickSound();
                    decrementPoints();

                } else if (view == matchesView) {
                    Digitimer11.playClickSound();
                    showPanel(view);

                } else if (view == saveButton) {
                    // settingsSkipped is cleared only here. Cancelling leaves it as onStart set
                    // it.
                    Digitimer11.settingsSkipped = false;
                    // The mode test comes first. When the mode changed, only modeChanged is raised
                    // and the time comparisons are skipped. Both flags were cleared in onStart, so
                    // a save with no differences leaves them false.
                    if (originalMode != mode) {
                        Digitimer11.modeChanged = true;
                    } else {
                        if (originalHalfMinute != currentHalfMinute || (originalMinute != minuteText && currentHalfMinute == "up") || (originalSecond != secondText && currentHalfMinute == "up") || (originalIntervalMinute != intervalMinuteText && currentHalfMinute == "up") || originalIntervalSecond != intervalSecondText && currentHalfMinute == "up") {
                            Digitimer11.settingsFlag = true;
                        }
                    }
                    // Preferences are committed before dismiss, and the flags above are already
                    // set.
                    savePreferences();
                    dismiss();

                } else if (view == cancelButton) {
                    // Cancel closes with no sound and nothing written. The edited fields stay in
                    // memory, and onStart overwrites them from preferences on the next show.
                    dismiss();
                } else if (view == scrollUpView) {
                    Digitimer11.playClickSound();
                    scrollUp();
                } else if (view == scrollDownView) {
                    Digitimer11.playClickSound();
                    scrollDown();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Releasing any control ends every repeat loop started by onLongClick. ACTION_UP clears
            // scrolling, and so does ACTION_CANCEL, which comes instead when the scroll view takes
            // over a held control or the dialog closes under it.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The flag drops for a release on any listened view, not only the one held. This
                // stops whichever repeat thread is running.
                scrolling = false;
                break;
        }

        return false;
    }

    /**
     * Highlights minutes in blue on white and greys out seconds, keeping minuteSelected and
     * secondSelected opposite. The other five select methods follow the same pattern for their own
     * pairs.
     */
    public void selectMinute() {
        minuteView.setBackgroundColor(Digitimer11.colorBlue);
        minuteView.setTextColor(Digitimer11.colorWhite);
        minuteSelected = true;
        secondView.setBackgroundColor(Digitimer11.colorGray);
        secondView.setTextColor(Digitimer11.colorBlack);
        secondSelected = false;
    }

    public void selectSecond() {
        secondView.setBackgroundColor(Digitimer11.colorBlue);
        secondView.setTextColor(Digitimer11.colorWhite);
        secondSelected = true;
        minuteView.setBackgroundColor(Digitimer11.colorGray);
        minuteView.setTextColor(Digitimer11.colorBlack);
        minuteSelected = false;
    }

    public void selectHalfMinute() {
        halfMinuteView.setBackgroundColor(Digitimer11.colorBlue);
        halfMinuteView.setTextColor(Digitimer11.colorWhite);
        halfMinuteSelected = true;

        halfSecondView.setBackgroundColor(Digitimer11.colorGray);
        halfSecondView.setTextColor(Digitimer11.colorBlack);
        halfSecondSelected = false;
    }

    public void selectHalfSecond() {
        halfSecondView.setBackgroundColor(Digitimer11.colorBlue);
        halfSecondView.setTextColor(Digitimer11.colorWhite);
        halfSecondSelected = true;

        halfMinuteView.setBackgroundColor(Digitimer11.colorGray);
        halfMinuteView.setTextColor(Digitimer11.colorBlack);
        halfMinuteSelected = false;
    }

    public void selectIntervalMinute() {
        intervalMinuteView.setBackgroundColor(Digitimer11.colorBlue);
        intervalMinuteView.setTextColor(Digitimer11.colorWhite);
        intervalMinuteSelected = true;
        intervalSecondView.setBackgroundColor(Digitimer11.colorGray);
        intervalSecondView.setTextColor(Digitimer11.colorBlack);
        intervalSecondSelected = false;
    }

    public void selectIntervalSecond() {
        intervalSecondView.setBackgroundColor(Digitimer11.colorBlue);
        intervalSecondView.setTextColor(Digitimer11.colorWhite);
        intervalSecondSelected = true;
        intervalMinuteView.setBackgroundColor(Digitimer11.colorGray);
        intervalMinuteView.setTextColor(Digitimer11.colorBlack);
        intervalMinuteSelected = false;
    }

    /**
     * Builds a two-digit value from up to two taps, then moves focus to the other field. Example:
     * with minutes selected, tapping 3 shows "03". Tapping 7 takes "3" from that text as tens,
     * shows "37" and selects seconds. Tapping 8 then 5 there gives "85", which is clamped to "59",
     * and focus moves back to minutes. Minutes are not clamped, so up to "99" is possible.
     */
    public void enterDigit(int digit) {
        if (minuteSelected) {
            secondTaps = 0;
            minuteTaps++;
            // Reads the text shown before this tap, which the second tap uses for its tens digit.
            minuteText = minuteView.getText().toString();
            if (minuteTaps == 1) {
                minuteTens = "0";
                minuteOnes = String.valueOf(digit);
            } else if (minuteTaps == 2) {
                // substring(1) drops the first character, so the digit typed on the first tap
                // becomes the tens. This relies on the display holding the two characters written
                // by the first tap.
                minuteTens = minuteText.substring(1);
                minuteOnes = String.valueOf(digit);

                minuteTaps = 0;
                selectSecond();
            }
            minuteView.setText(minuteTens + minuteOnes);
        } else {
            minuteTaps = 0;
            secondTaps ++;
            secondText = secondView.getText().toString();
            if (secondTaps == 1) {
                secondTens = "0";
                secondOnes = String.valueOf(digit);
            } else if (secondTaps == 2) {
                secondTens = secondText.substring(1);
                secondOnes = String.valueOf(digit);
                // Values 60 to 99 are clamped to 59, not wrapped, so "85" becomes "59", not "25".
                if (Integer.valueOf(secondTens + secondOnes) > 59) {
                    secondTens = "5";
                    secondOnes = "9";
                }

                secondTaps = 0;
                selectMinute();
            }
            secondView.setText(secondTens + secondOnes);
        }
    }

    // 設定リスト表示
    public void showPanel(View view) {
        // Resets every header border and hides every panel it knows, then highlights and shows the
        // one matching view. A view with no branch leaves them all closed. Panels not named here,
        // such as centerList8, penaltyList or rulesList, keep their visibility.
        timerView.setBackgroundDrawable(Digitimer11.listBorder);
        intervalView.setBackgroundDrawable(Digitimer11.listBorder);
        countUpView.setBackgroundDrawable(Digitimer11.listBorder);
        clockView.setBackgroundDrawable(Digitimer11.listBorder);
        delayView.setBackgroundDrawable(Digitimer11.listBorder);
        centerView.setBackgroundDrawable(Digitimer11.listBorder);
        centerSView.setBackgroundDrawable(Digitimer11.listBorder);
        fontView.setBackgroundDrawable(Digitimer11.listBorder);
        foulView.setBackgroundDrawable(Digitimer11.listBorder);
        timeoutView.setBackgroundDrawable(Digitimer11.listBorder);
        periodView.setBackgroundDrawable(Digitimer11.listBorder);
        bluetoothView.setBackgroundDrawable(Digitimer11.listBorder);
        barView.setBackgroundDrawable(Digitimer11.listBorder);
        soundView.setBackgroundDrawable(Digitimer11.listBorder);
        screenView.setBackgroundDrawable(Digitimer11.listBorder);
        modeView.setBackgroundDrawable(Digitimer11.listBorder);

        timerList.setVisibility(View.GONE);
        intervalList.setVisibility(View.GONE);
        countUpList.setVisibility(View.GONE);
        clockList.setVisibility(View.GONE);
        delayList.setVisibility(View.GONE);
        centerList.setVisibility(View.GONE);
        centerSList.setVisibility(View.GONE);
        fontList.setVisibility(View.GONE);
        foulScroll.setVisibility(View.GONE);
        timeoutList.setVisibility(View.GONE);
        periodList.setVisibility(View.GONE);
        bluetoothList.setVisibility(View.GONE);
        barList.setVisibility(View.GONE);
        soundList.setVisibility(View.GONE);
        screenList.setVisibility(View.GONE);
        modeList.setVisibility(View.GONE);

        matchesView.setBackgroundDrawable(Digitimer11.listBorder);
        matchList.setVisibility(View.GONE);


        if (view == timerView) {
            timerView.setBackgroundDrawable(Digitimer11.listBorderActive);
            timerList.setVisibility(View.VISIBLE);
        } else if (view == intervalView) {
            intervalView.setBackgroundDrawable(Digitimer11.listBorderActive);
            intervalList.setVisibility(View.VISIBLE);
        } else if (view == countUpView) {
            countUpView.setBackgroundDrawable(Digitimer11.listBorderActive);
            countUpList.setVisibility(View.VISIBLE);
        } else if (view == clockView) {
            clockView.setBackgroundDrawable(Digitimer11.listBorderActive);
            clockList.setVisibility(View.VISIBLE);
        } else if (view == delayView) {
            delayView.setBackgroundDrawable(Digitimer11.listBorderActive);
            delayList.setVisibility(View.VISIBLE);
        } else if (view == centerView) {
            centerView.setBackgroundDrawable(Digitimer11.listBorderActive);
            centerList.setVisibility(View.VISIBLE);
        } else if (view == centerSView) {
            centerSView.setBackgroundDrawable(Digitimer11.listBorderActive);
            centerSList.setVisibility(View.VISIBLE);
        } else if (view == fontView) {
            fontView.setBackgroundDrawable(Digitimer11.listBorderActive);
            fontList.setVisibility(View.VISIBLE);
        } else if (view == foulView) {
            foulView.setBackgroundDrawable(Digitimer11.listBorderActive);
            foulScroll.setVisibility(View.VISIBLE);
        } else if (view == timeoutView) {
            timeoutView.setBackgroundDrawable(Digitimer11.listBorderActive);
            timeoutList.setVisibility(View.VISIBLE);
        } else if (view == periodView) {
            periodView.setBackgroundDrawable(Digitimer11.listBorderActive);
            periodList.setVisibility(View.VISIBLE);

        } else if (view == matchesView) {
            matchesView.setBackgroundDrawable(Digitimer11.listBorderActive);
            matchList.setVisibility(View.VISIBLE);
        } else if (view == bluetoothView) {
            bluetoothView.setBackgroundDrawable(Digitimer11.listBorderActive);
            bluetoothList.setVisibility(View.VISIBLE);
        } else if (view == barView) {
            barView.setBackgroundDrawable(Digitimer11.listBorderActive);
            barList.setVisibility(View.VISIBLE);
        } else if (view == soundView) {
            soundView.setBackgroundDrawable(Digitimer11.listBorderActive);
            soundList.setVisibility(View.VISIBLE);
        } else if (view == screenView) {
            screenView.setBackgroundDrawable(Digitimer11.listBorderActive);
            screenList.setVisibility(View.VISIBLE);
        } else if (view == modeView) {
            modeView.setBackgroundDrawable(Digitimer11.listBorderActive);
            modeList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps the selected half-time field down by one with wrap-around: minutes run 0 to 99 and
     * seconds 0 to 59. Example: "00" seconds becomes "59", and "00" minutes becomes "99". The
     * result is zero-padded to two digits, so 7 shows "07".
     */
    public void decrementHalf() {
        if (halfMinuteSelected) {
            halfMinuteValue = Integer.valueOf(halfMinuteView.getText().toString());
            halfMinuteValue --;
            if (halfMinuteValue < 0) halfMinuteValue = 99;
            halfMinuteText = String.format("%1$02d", halfMinuteValue);
            halfMinuteView.setText(halfMinuteText);
        } else {
            halfSecondValue = Integer.valueOf(halfSecondView.getText().toString());
            halfSecondValue --;
            if (halfSecondValue < 0) halfSecondValue = 59;
            halfSecondText = String.format("%1$02d", halfSecondValue);
            halfSecondView.setText(halfSecondText);
        }
    }

    /**
     * Steps the selected half-time field up by one, wrapping 99 minutes to "00" and 59 seconds to
     * "00".
     */
    public void incrementHalf() {
        if (halfMinuteSelected) {
            halfMinuteValue = Integer.valueOf(halfMinuteView.getText().toString());
            halfMinuteValue ++;
            if (halfMinuteValue > 99) halfMinuteValue = 0;
            halfMinuteText = String.format("%1$02d", halfMinuteValue);
            halfMinuteView.setText(halfMinuteText);
        } else {
            halfSecondValue = Integer.valueOf(halfSecondView.getText().toString());
            halfSecondValue ++;
            if (halfSecondValue > 59) halfSecondValue = 0;
            halfSecondText = String.format("%1$02d", halfSecondValue);
            halfSecondView.setText(halfSecondText);
        }
    }

    /**
     * Same wrap rules as decrementHalf, applied to whichever interval field is selected. The new
     * text is also kept in intervalMinuteText or intervalSecondText.
     */
    public void decrementInterval() {
        if (intervalMinuteSelected) {
            intervalMinuteValue = Integer.valueOf(intervalMinuteView.getText().toString());
            intervalMinuteValue --;
            if (intervalMinuteValue < 0) intervalMinuteValue = 99;
            intervalMinuteText = String.format("%1$02d", intervalMinuteValue);
            intervalMinuteView.setText(intervalMinuteText);
        } else {
            intervalSecondValue = Integer.valueOf(intervalSecondView.getText().toString());
            intervalSecondValue --;
            if (intervalSecondValue < 0) intervalSecondValue = 59;
            intervalSecondText = String.format("%1$02d", intervalSecondValue);
            intervalSecondView.setText(intervalSecondText);
        }
    }

    /**
     * Same wrap rules as incrementHalf, applied to whichever interval field is selected. For
     * example, "59" seconds becomes "00" without carrying into minutes.
     */
    public void incrementInterval() {
        if (intervalMinuteSelected) {
            intervalMinuteValue = Integer.valueOf(intervalMinuteView.getText().toString());
            intervalMinuteValue ++;
            if (intervalMinuteValue > 99) intervalMinuteValue = 0;
            intervalMinuteText = String.format("%1$02d", intervalMinuteValue);
            intervalMinuteView.setText(intervalMinuteText);
        } else {
            intervalSecondValue = Integer.valueOf(intervalSecondView.getText().toString());
            intervalSecondValue ++;
            if (intervalSecondValue > 59) intervalSecondValue = 0;
            intervalSecondText = String.format("%1$02d", intervalSecondValue);
            intervalSecondView.setText(intervalSecondText);
        }
    }

    /**
     * Points wrap from 0 to 99 and are always written with two digits. For example, the default
     * "25" steps down to "24", and "00" to "99". The new text is kept in pointsText for
     * savePreferences.
     */
    public void decrementPoints() {
        pointsValue = Integer.valueOf(pointsView.getText().toString());
        pointsValue --;
        if (pointsValue < 0) pointsValue = 99;
        pointsText = String.format("%1$02d", pointsValue);
        pointsView.setText(pointsText);
    }

    /**
     * Points wrap from 99 to "00". Because these steps re-pad the text, a stored value such as "7"
     * is shown as "08" after one step up.
     */
    public void incrementPoints() {
        pointsValue = Integer.valueOf(pointsView.getText().toString());
        pointsValue ++;
        if (pointsValue > 99) pointsValue = 0;
        pointsText = String.format("%1$02d", pointsValue);
        pointsView.setText(pointsText);
    }

    /**
     * Reads the static Digitimer11.fullScreen, not the fullscreen field. Toggling the check
     * box therefore does not change this window while it is open.
     */
    public void applyFullscreen() {
        if (Digitimer11.fullScreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void scrollDown() {
        // Each tap moves the list 50 px. ScrollView keeps the target within its scroll range, so a
        // step past either end stops at that end.
        int currentY = scrollView.getScrollY();
        scrollView.smoothScrollTo(0, currentY + 50);
    }

    public void scrollUp() {
        int currentY = scrollView.getScrollY();
        scrollView.smoothScrollTo(0, currentY - 50);
    }

    /**
     * Writes only the fields edited in this dialog to their preference keys. commit writes
     * synchronously, so the values are stored before Save's dismiss runs.
     */
    public void savePreferences(){
        SharedPreferences.Editor editor = Digitimer11.prefs.edit();

        editor.putBoolean("pref_color_flg", colorFlag);
        editor.putBoolean("pref_back_flg", backFlag);
        editor.putString("pref_points", pointsText);
        editor.putString("pref_sets", setsValue);
        editor.putBoolean("pref_bluetooth", bluetoothFlag);
        editor.putBoolean("pref_screen_full", fullscreen);
        editor.putBoolean("pref_sound", Digitimer11.soundEnabled);
        editor.putBoolean("pref_screen_lock", screenLock);

        editor.putString("pref_mode", mode);

        editor.commit();
    }

    /**
     * Loop for a held up arrow. Every 10 ms it posts a 10 px upward scroll to the UI thread, so
     * the view can receive up to about 100 such steps per second. scrolling is checked before each
     * sleep, so one more step may be posted after release. The catch makes an interrupt only end
     * the current sleep early.
     */
    public Runnable scrollUpTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        int currentY = scrollView.getScrollY();
                        scrollView.smoothScrollTo(0, currentY - 10);
                    }
                });
            }
        }
    };

    /**
     * Same loop as scrollUpTask, scrolling down by 10 px per post.
     */
    public Runnable scrollDownTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        int currentY = scrollView.getScrollY();
                        scrollView.smoothScrollTo(0, currentY + 10);
                    }
                });
            }
        }
    };

    /**
     * Repeats incrementInterval with a click every 100 ms on the UI thread. Example: press plus on
     * "05" minutes and the press gives "06". Once the long-press timeout fires, each further
     * second held adds about 10 more, wrapping after "99".
     */
    public Runnable intervalPlusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        incrementInterval();
                    }
                });
            }
        }
    };

    /**
     * Same as intervalPlusTask, stepping down through decrementInterval.
     */
    public Runnable intervalMinusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        decrementInterval();
                    }
                });
            }
        }
    };

    /**
     * Repeats incrementHalf every 100 ms while held, acting on whichever half-time field is
     * selected when each step runs.
     */
    public Runnable halfPlusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        incrementHalf();
                    }
                });
            }
        }
    };

    /**
     * Same as halfPlusTask, stepping down through decrementHalf.
     */
    public Runnable halfMinusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        decrementHalf();
                    }
                });
            }
        }
    };

    /**
     * Repeats incrementPoints every 100 ms while held. From "25", holding about one second past
     * the long-press timeout reaches roughly "36".
     */
    public Runnable pointsPlusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        incrementPoints();
                    }
                });
            }
        }
    };

    /**
     * Same as pointsPlusTask, stepping down through decrementPoints and wrapping from "00" to
     * "99".
     */
    public Runnable pointsMinusTask = new Runnable() {
        public void run() {
            while (scrolling) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                uiHandler.post(new Runnable() {
                    public void run() {
                        Digitimer11.playClickSound();
                        decrementPoints();
                    }
                });
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the dialog. The
     * repeat tasks post their view updates here, so those updates run on that thread rather than
     * on the worker.
     */
    protected Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (worker != null) {
                worker.stop();
                worker = null;
            }
        }
    };

}
