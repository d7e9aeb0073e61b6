/*
 * Drives the calculator screen: it builds the keypad from layouts, forwards each on-screen or
 * hardware key to a TimeCalcEngine, and after every change rebuilds button states, labels and
 * actions from the engine's enable flags. Display preferences (12/24-hour format, time separator,
 * user unit symbol and time unit, last kind of user-unit button pressed) live in static fields
 * that onCreate loads from SharedPreferences and that their setters write back. The format,
 * separator and unit setters then refresh the GUI. A second screen shows help in a WebView. When a
 * log file is set, commands and GUI state go to a Logger, and executeCmd replays such commands
 * from another thread by posting each one to the UI thread and waiting for it.
 */
package com.branedor.moneytime;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one TimeCalcEngine for the activity's lifetime and treats it as the source of truth: no
 * button or key is acted on unless the engine reports it enabled, and updateGui re-reads every
 * flag after each action.
 */
public class MoneyTimeActivity extends AppCompatActivity {

    /**
     * Name of the private SharedPreferences file that holds every persisted setting read and
     * written in this class.
     */
    private static final String PREFS_NAME = "MoneyTime";

    /**
     * Which layout is currently set as content view; menus, the back key and key handling all
     * branch on it.
     */
    enum DisplayMode {
        DISPLAY_CALC,
        DISPLAY_HELP
    }

    /**
     * Bit flags for mLogMode, set by a replayed setLogMode command: bit 0x1 asks
     * logTimeCalcEngineState for a full engine dump, and bit 0x2 makes logGuiUpdated write state
     * only when the engine holds a final result.
     */
    private static final int LOG_MODE_DUMP_ENGINE_ALL          = 0x1;
    private static final int LOG_MODE_DUMP_STATE_ONLY_IF_RESULT = 0x2;

    /**
     * Static, so other code can read it through the static getter without a reference to the
     * activity; the value set by the last loaded or chosen preference wins for the whole process.
     */
    private static boolean mTimeFormat12 = false;
    public static boolean is12HoursTimeFormat() { return mTimeFormat12; }

    /**
     * True when the last user-unit key pressed was one of the per-time variants, false after the
     * plain unit key; updateGui uses it to pick which variant the shared button offers when both
     * are possible.
     */
    private static boolean mLastUserUnitBtnIsPerHour = true;

    /**
     * Selects between the HHMM and MMSS time separator modes offered in the options menu;
     * persisted under "TimeSeparatorMMSS".
     */
    private static boolean mTimeSeparatorMMSS = false;
    public static boolean isTimeSeparatorMMSS() { return mTimeSeparatorMMSS; }

    /**
     * Unit symbol shown on the user-unit button and in results; the dollar sign is only the
     * starting value until initUserUnitSymbol replaces it with the locale currency or the saved
     * choice.
     */
    private static String mUserUnit = "$";
    private static UserTimeUnit mUserTimeUnit = UserTimeUnit.PER_HOUR;


    /**
     * Built with this activity passed in, during construction and so before onCreate runs.
     */
    private TimeCalcEngine mTimeCalc = new TimeCalcEngine(this);
    /**
     * Created during construction on the thread that builds the activity, so runnables posted to
     * it run on that thread; executeCmd relies on this to push work onto the UI thread.
     */
    private Handler mHandler = new Handler();
    private DisplayMode mDisplayMode = DisplayMode.DISPLAY_CALC;

    /**
     * Whether the sliding keypad drawer is open; kept across recreation through the saved instance
     * state and applied when the drawer is registered.
     */
    private boolean mShowCalcKeys = true;
    /**
     * Bit set of the LOG_MODE_ flags; zero means plain state logging after each GUI update.
     */
    private int mLogMode = 0;
    /**
     * Null disables every log call, since each logging method checks it first.
     */
    private Logger mLogger = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved bundle exists only when the activity is being recreated; on a first start
        // mShowCalcKeys keeps its default of true, so the keypad drawer opens.
        if (savedInstanceState != null) {
            mShowCalcKeys = savedInstanceState.getBoolean("mShowCalcKeys");
        }

        // Preferences must be loaded before the layout is built, because displayCalc ends in
        // updateGui, which reads the format, unit and button-kind fields.
        init12or24HoursFormat();
        initTimeSeparator();
        initUserUnitSymbol();
        initPreferedUserUnitButton();

        // mDisplayMode is an instance field that starts as DISPLAY_CALC, so on a new activity
        // instance this switch builds the calculator screen.
        switch (mDisplayMode) {
            case DISPLAY_HELP:
                displayHelp();
                break;
            case DISPLAY_CALC:
            default:
                displayCalc();
                break;
        }
    }



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The flag is written only while the calculator layout, which contains the result view, is
        // the content view; if help is showing, nothing is saved and a recreated activity falls
        // back to an open keypad.
        ViewResult viewStr = findViewById(R.id.viewResult);
        if (viewStr != null) {
            if(savedInstanceState != null) {
                savedInstanceState.putBoolean("mShowCalcKeys", mShowCalcKeys);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any orientation change rebuilds the calculator layout, and this happens even if the help
        // screen was showing, which replaces it with the calculator.
        if ( (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
               || (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ) {

            // Posting defers the rebuild until the current configuration callback has returned, so
            // setContentView does not run in the middle of the framework's dispatch.
            mHandler.post(new Runnable() {
                public void run() {
                    displayCalc();
                }});
        }
    }

    /**
     * Works out a default from the device locale and then lets a saved user choice override it;
     * any exception leaves whatever value was set at that point.
     */
    private void init12or24HoursFormat() {

        try {
            // Formats the current time with the locale's short time pattern so the result shows
            // whether the locale uses an AM/PM marker.
            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            String formattedTime = df.format(new Date());
            // Looks for an AM/PM marker letter in the formatted text: for example "3:45 PM"
            // contains 'P' and gives 12-hour mode, while "15:45" contains none of the four letters
            // and gives 24-hour mode.
            mTimeFormat12 = formattedTime.contains("a") || formattedTime.contains("A")
                           || formattedTime.contains("p") || formattedTime.contains("P");

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            // The locale-derived value is only the fallback; once the user has picked a format in
            // the menu, the stored "TimeFormat12" always wins.
            mTimeFormat12 = settings.getBoolean("TimeFormat12", mTimeFormat12);

        } catch (Exception e) {
        }
    }

    /**
     * Applies a format chosen from the menu or from a replayed command: it logs under the command
     * name executeCmd recognises, updates the static field, persists it and refreshes the buttons,
     * because the AM/PM key depends on 12-hour mode.
     */
    private void setTimeFormat12(boolean tf12) {
        if (tf12) {
            logCommand("setTimeFormat12()");
        } else {
            logCommand("setTimeFormat24()");
        }

        // Field first, then storage, then the GUI refresh, so updateGui already sees the new mode
        // when it relabels the separator key.
        mTimeFormat12 = tf12;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("TimeFormat12", mTimeFormat12);
        editor.commit();

        updateGui();
    }

    /**
     * Restores which user-unit variant the button should prefer; if nothing is stored, the field
     * keeps its default of true, the per-time variant.
     */
    private void initPreferedUserUnitButton() {
        try {
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            mLastUserUnitBtnIsPerHour = settings.getBoolean("UserUnitBtnPerHour",mLastUserUnitBtnIsPerHour);
        } catch (Exception e){
        }
    }

    /**
     * Called for every click before the engine sees it. Only the four user-unit actions change and
     * persist the preference; for any other action update stays false and nothing is written.
     */
    private void setPreferedUserUnitButton(int btnAction) {
        try {
            boolean update = false;
            // The plain unit key sets the preference to false, while any of the three per-hour,
            // per-minute or per-second keys set it to true, so the next time both variants are
            // possible updateGui offers the one used last.
            if (btnAction == TimeCalcEngine.TCE_USER_UNIT) {
                mLastUserUnitBtnIsPerHour = false;
                update = true;
            } else if (( btnAction == TimeCalcEngine.TCE_USER_UNIT_PER_HOUR)
                    || ( btnAction == TimeCalcEngine.TCE_USER_UNIT_PER_MINUTE)
                    || ( btnAction == TimeCalcEngine.TCE_USER_UNIT_PER_SECOND) ) {
                mLastUserUnitBtnIsPerHour = true;
                update = true;
            }

            // Writes only on a change of kind, so ordinary digit and operator clicks do not touch
            // storage.
            if (update) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("UserUnitBtnPerHour", mLastUserUnitBtnIsPerHour);
                editor.commit();
            }

        } catch (Exception e){
        }
    }

    /**
     * Resets to HHMM before reading, so a failed read or a missing key both leave the separator in
     * HHMM mode.
     */
    private void initTimeSeparator() {
        try {
            mTimeSeparatorMMSS = false;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            mTimeSeparatorMMSS = settings.getBoolean("TimeSeparatorMMSS", mTimeSeparatorMMSS);
        } catch (Exception e) {
        }
    }

    private void setTimeSeparatorMMSS(boolean sepMMSS) {
        if (sepMMSS) {
            logCommand("setTimeSeparatorMMSS()");
        } else {
            logCommand("setTimeSeparatorHHMM()");
        }

        mTimeSeparatorMMSS = sepMMSS;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("TimeSeparatorMMSS", mTimeSeparatorMMSS);
        editor.commit();

        updateGui();
    }

    public String getUserUnitSymbol() {
        return mUserUnit;
    }

    public UserTimeUnit getUserTimeUnit() {
        return mUserTimeUnit;
    }

    /**
     * These three getters append the localized per-time suffix to the current symbol, for example
     * "$" plus the per-hour string resource.
     */
    public String getUserUnitPerHourSymbol() {
        return mUserUnit + getString(R.string.result_per_hour);
    }

    public String getUserUnitPerMinuteSymbol() {
        return mUserUnit + getString(R.string.result_per_minute);
    }

    public String getUserUnitPerSecondSymbol() {
        return mUserUnit + getString(R.string.result_per_second);
    }

    /**
     * Picks the locale currency symbol as a default, then overrides the symbol and time unit with
     * any saved values; the time unit is stored as an int through toInt and restored through
     * fromInt.
     */
    private void initUserUnitSymbol() {
        try {
            // Currency.getInstance throws when the default locale has no supported country, for
            // example a language-only locale; control then jumps to the catch block before either
            // saved preference is read.
            mUserUnit = Currency.getInstance(Locale.getDefault()).getSymbol();

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            mUserUnit = settings.getString("UserUnitSymbol", mUserUnit);
            // The current field value, PER_HOUR on a first start, is the default passed in, so a
            // missing key leaves the time unit unchanged.
            int value = settings.getInt("UserTimeUnit", mUserTimeUnit.toInt());
            mUserTimeUnit = UserTimeUnit.fromInt(value);
        } catch (Exception e) {
            // On any failure both values reset to dollar per hour, and saved choices are not
            // applied for this start.
            mUserUnit = "$";
            mUserTimeUnit = UserTimeUnit.PER_HOUR;
        }
    }

    /**
     * Persists a new unit symbol and refreshes the GUI so the user-unit button shows it; an empty
     * string is rejected, so the symbol never becomes empty through this path.
     */
    private void setUserUnitSymbol(String userUnit) {
        if (userUnit.length() > 0 && userUnit != mUserUnit) {
            logCommand("setUserUnitSymbol(" + userUnit + ")");

            mUserUnit = userUnit;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("UserUnitSymbol", mUserUnit);
            editor.commit();

            updateGui();
        }
    }

    /**
     * Does nothing when the unit is unchanged, so confirming the dialog without changing the radio
     * choice writes nothing and triggers no refresh.
     */
    private void setUserTimeUnit(UserTimeUnit timeUnit) {
        if (timeUnit != mUserTimeUnit) {
            logCommand("setUserTimeUnit(" + timeUnit.toInt() + ")");

            mUserTimeUnit = timeUnit;

            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("UserTimeUnit", mUserTimeUnit.toInt());
            editor.commit();

            updateGui();
        }
    }

    /**
     * Shows a non-cancelable dialog with a text field prefilled with the current symbol and three
     * radio buttons checked to match the current time unit; on confirm it applies the symbol first
     * and then the time unit, each of which persists and refreshes the GUI on its own.
     */
    private void chooseUserUnit() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.dialog_select_user_unit);

        View userUnitLayout = getLayoutInflater().inflate(R.layout.userunit, null);
        alertDialogBuilder.setView(userUnitLayout);

        final EditText userUnit = userUnitLayout.findViewById(R.id.editTextUserUnit);
        final RadioButton buttonPerHour = userUnitLayout.findViewById(R.id.radioPerHours);
        final RadioButton buttonPerMinute = userUnitLayout.findViewById(R.id.radioPerMinutes);
        final RadioButton buttonPerSecond = userUnitLayout.findViewById(R.id.radioPerSeconds);

        // If the inflated layout lacks any of the four views, the dialog is not shown at all,
        // since the confirm handler dereferences all of them.
        if ( (userUnit == null)
           || (buttonPerHour == null) || (buttonPerMinute == null) || (buttonPerSecond == null)) {
            return;
        }

        userUnit.setText(mUserUnit);

        // Exactly one of the three checks is true because mUserTimeUnit holds one of these three
        // values.
        buttonPerHour.setChecked(mUserTimeUnit == UserTimeUnit.PER_HOUR);
        buttonPerMinute.setChecked(mUserTimeUnit == UserTimeUnit.PER_MINUTE);
        buttonPerSecond.setChecked(mUserTimeUnit == UserTimeUnit.PER_SECOND);


        // Not cancelable, so a back press or an outside tap does not dismiss it; only the two
        // buttons close it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The symbol is applied before the time unit, so when both change
                        // updateGui runs twice and the second pass shows the final pair.
                        setUserUnitSymbol(userUnit.getText().toString());
                        if (buttonPerHour.isChecked()) {
                            setUserTimeUnit(UserTimeUnit.PER_HOUR);
                        } else if (buttonPerMinute.isChecked()) {
                            setUserTimeUnit(UserTimeUnit.PER_MINUTE);
                        } else if (buttonPerSecond.isChecked()) {
                            setUserTimeUnit(UserTimeUnit.PER_SECOND);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


    /**
     * Switches to the help layout; the calculator views no longer exist afterwards, so lookups in
     * updateGui and the logging helpers return null and those steps are skipped.
     */
    private void displayHelp() {
        logCommand("displayHelp()");

        mDisplayMode = DisplayMode.DISPLAY_HELP;
        setContentView(R.layout.help);

        WebView wv = findViewById(R.id.help_webView);
        if (wv == null) {
            return;
        }

        // Loads a bundled asset whose file name comes from a string resource, so each locale can
        // point to its own help page.
        wv.loadUrl("file:///android_asset/" + getString(R.string.help_filename));
    }


    /**
     * Builds the calculator from scratch: setContentView creates new views, so every button
     * listener, the drawer listeners, the context menu registration and the size listener must be
     * attached again on each call, including after a rotation or a return from help.
     */
    private void displayCalc() {
        logCommand("displayCalc()");

        mDisplayMode = DisplayMode.DISPLAY_CALC;

        setContentView(R.layout.main);

        // Each button gets its engine action stored on itself; the click listener reads it back at
        // click time, so updateGui can later retarget a button without attaching a new listener.
        registerButton(findViewById(R.id.button0), TimeCalcEngine.TCE_0);
        registerButton(findViewById(R.id.button1), TimeCalcEngine.TCE_1);
        registerButton(findViewById(R.id.button2), TimeCalcEngine.TCE_2);
        registerButton(findViewById(R.id.button3), TimeCalcEngine.TCE_3);
        registerButton(findViewById(R.id.button4), TimeCalcEngine.TCE_4);
        registerButton(findViewById(R.id.button5), TimeCalcEngine.TCE_5);
        registerButton(findViewById(R.id.button6), TimeCalcEngine.TCE_6);
        registerButton(findViewById(R.id.button7), TimeCalcEngine.TCE_7);
        registerButton(findViewById(R.id.button8), TimeCalcEngine.TCE_8);
        registerButton(findViewById(R.id.button9), TimeCalcEngine.TCE_9);

        registerButton(findViewById(R.id.buttonParenthesis), TimeCalcEngine.TCE_PARENTHESIS);
        registerButton(findViewById(R.id.buttonBackspace), TimeCalcEngine.TCE_BACKSPACE);
        registerButton(findViewById(R.id.buttonClear), TimeCalcEngine.TCE_CLEAR);
        registerButton(findViewById(R.id.buttonDot), TimeCalcEngine.TCE_NUMBER_SEPARATOR);
        registerButton(findViewById(R.id.buttonSemicolumn), TimeCalcEngine.TCE_TIME_SEPARATOR);

        registerButton(findViewById(R.id.buttonDivide), TimeCalcEngine.TCE_OP_DIVIDE);
        registerButton(findViewById(R.id.buttonMultiply), TimeCalcEngine.TCE_OP_MULTIPLY);
        registerButton(findViewById(R.id.buttonPlus), TimeCalcEngine.TCE_OP_PLUS);
        registerButton(findViewById(R.id.buttonMinus), TimeCalcEngine.TCE_OP_MINUS);
        registerButton(findViewById(R.id.buttonEqual), TimeCalcEngine.TCE_OP_EQUAL);
        registerButton(findViewById(R.id.buttonHours), TimeCalcEngine.TCE_TIME_HOURS);
        registerButton(findViewById(R.id.buttonMinutes), TimeCalcEngine.TCE_TIME_MINUTES);
        registerButton(findViewById(R.id.buttonSeconds), TimeCalcEngine.TCE_TIME_SECONDS);
        registerButton(findViewById(R.id.buttonUserUnit), TimeCalcEngine.TCE_USER_UNIT);

        // Restores the drawer to the open or closed state recorded in mShowCalcKeys.
        registerSlidingDrawer(findViewById(R.id.slidingKeyboard));

        // Long-pressing the result area opens the history or copy context menu built in
        // onCreateContextMenu.
        ViewResult viewStr = findViewById(R.id.viewResult);
        if (viewStr != null) {
            registerForContextMenu(viewStr);
        }

        // updateGui sets button states from the engine, then updateWidgetsSize sizes the result
        // view and drawer once the layout has been measured.
        updateGui();
        updateWidgetsSize();
    }

    /**
     * Keeps three things in step when the keypad drawer moves: the handle icon points to where it
     * can go next, the result view is expanded when the keypad is hidden and minimized when shown,
     * and mShowCalcKeys records the state for saving.
     */
    private void registerSlidingDrawer(SlidingDrawer slidingDrawer) {
        // The close and open listeners log "closeKeyboard()" and "openKeyboard()", matching the
        // command names executeCmd replays.
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                MoneyTimeActivity.this.logCommand("closeKeyboard()");

                ImageView slidingIcon = findViewById(R.id.slidingKeyboardHandle);
                if (slidingIcon != null) {
                    slidingIcon.setImageResource(R.drawable.btn_slider_up);
                }

                ViewResult viewStr = findViewById(R.id.viewResult);
                if (viewStr != null) {
                        viewStr.setExpanded();
                    scrollToBottomRight();
                }
                mShowCalcKeys = false;
            }
        });
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                MoneyTimeActivity.this.logCommand("openKeyboard()");

                ImageView slidingIcon = findViewById(R.id.slidingKeyboardHandle);
                if (slidingIcon != null) {
                    slidingIcon.setImageResource(R.drawable.btn_slider_down);
                }

                ViewResult viewStr = findViewById(R.id.viewResult);
                if (viewStr != null) {
                    viewStr.setMinimized();
                    scrollToBottomRight();
                }
                mShowCalcKeys = true;
            }
        });

        // Applying the stored state here makes a recreated activity reopen the drawer as it was
        // before.
        if (mShowCalcKeys) {
            slidingDrawer.open();
        } else {
            slidingDrawer.close();
        }
    }

    /**
     * Splits the main layout between the result view and the keypad drawer: the result view gets
     * 20% of the height and the drawer 80%. For a 1080x1920 portrait layout, isOnTop is false, the
     * result gets 384 and the drawer 1536; for 1920x1080 landscape, isOnTop is true, the result
     * gets 216 and the drawer 864.
     */
    private void resizeResultView(int linearWidth, int linearHeight) {
            ViewResult viewStr = findViewById(R.id.viewResult);
        if (viewStr != null) {
            boolean isOnTop = ( linearHeight < linearWidth );
            // isOnTop is true only when the layout is wider than it is tall; a square layout
            // counts as not on top.
            viewStr.setLayoutSize(linearWidth, linearHeight, (int) (linearHeight * 0.2F), isOnTop);
            scrollToBottomRight();
        }

            SlidingDrawer sliding = findViewById(R.id.slidingKeyboard);
        if (sliding != null) {
                ViewGroup.LayoutParams params = sliding.getLayoutParams();
                // Float multiplication then truncation, so 0.8 of 1921 gives 1536, not 1537.
                params.height = (int)(linearHeight * 0.8F);
                sliding.setLayoutParams(params);
            }

    }

    /**
     * Sizes are unknown until the layout has been measured, so this both listens for later size
     * changes and posts a one-time resize to run after the first layout pass.
     */
    private void updateWidgetsSize() {

        final RelativeLayout mainLinear = findViewById(R.id.mainLinearLayout);
        if (mainLinear != null) {
            mainLinear.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int linearWidth = right - left;
                    int linearHeight = bottom - top;

                    // Resizes only when the width or height actually changed, because a layout
                    // pass that only moves the view would otherwise redo the split and re-layout
                    // for nothing.
                    boolean widthChanged = (linearWidth != (oldRight - oldLeft));
                    boolean heightChanged = (linearHeight != (oldBottom - oldTop));

                    if (widthChanged || heightChanged) {
                        resizeResultView(linearWidth, linearHeight);
                    }
                }
            });
            // The posted runnable runs after the pending layout pass, when getWidth and getHeight
            // return real sizes instead of zero.
            mainLinear.post(new Runnable() {
                public void run() {
                    int linearWidth = mainLinear.getWidth();
                    int linearHeight = mainLinear.getHeight();

                    resizeResultView(linearWidth, linearHeight);
                }
            });

        }
    }

    /**
     * The single path for every calculator action, from on-screen buttons, hardware keys and
     * replayed commands alike: log, record the user-unit preference, let the engine act, then
     * refresh the GUI.
     */
    private void clickBtn(int btnAction) {

        // Logged as "clickBtn(<number>, <name>)"; executeCmd parses the number back out of this
        // exact form.
        logCommand("clickBtn(" + btnAction + ", " + mTimeCalc.getBtnName(btnAction) + ")");

        // Recorded before the engine handles the click, so the following updateGui already uses
        // the new preference.
        setPreferedUserUnitButton(btnAction);

        mTimeCalc.onKeyClicked(btnAction);

        updateGui();
    }

    /**
     * Stores the action on the button and attaches a listener that reads it back at click time; a
     * null button, when an id is missing from the layout, is skipped.
     */
    private void registerButton(CalcButton button, int btnAction)
    {
        if (button != null) {
            button.setBtnAction(btnAction);
            // Vibration comes after clickBtn, so the engine update and GUI refresh have already
            // run when the feedback is given.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CalcButton btn = (CalcButton) v;
                    clickBtn(btn.getBtnAction());
                    btn.vibrate();
                }
            });
        }
    }

    /**
     * Skips ids absent from the current layout, which lets updateGui run safely while the help
     * screen is showing.
     */
    private void enableButton(int btnResId, boolean enabled)
    {
        Button btn = findViewById(btnResId);
        if (btn != null) {
            btn.setEnabled(enabled);
        }
    }

    /**
     * Recomputes the whole keypad from engine state: which buttons are enabled, and for the shared
     * keys (separator, parenthesis, user unit, hours, minutes, seconds) which label and action
     * each carries now. It then refreshes the result view and logs the new state.
     */
    private void updateGui() {

        // All ten digits share the one isNumEnabled flag.
        enableButton(R.id.button0, mTimeCalc.isNumEnabled());
        enableButton(R.id.button1, mTimeCalc.isNumEnabled());
        enableButton(R.id.button2, mTimeCalc.isNumEnabled());
        enableButton(R.id.button3, mTimeCalc.isNumEnabled());
        enableButton(R.id.button4, mTimeCalc.isNumEnabled());
        enableButton(R.id.button5, mTimeCalc.isNumEnabled());
        enableButton(R.id.button6, mTimeCalc.isNumEnabled());
        enableButton(R.id.button7, mTimeCalc.isNumEnabled());
        enableButton(R.id.button8, mTimeCalc.isNumEnabled());
        enableButton(R.id.button9, mTimeCalc.isNumEnabled());

        enableButton(R.id.buttonClear, mTimeCalc.isClearEnabled());
        enableButton(R.id.buttonBackspace, mTimeCalc.isBackspaceEnabled());
        enableButton(R.id.buttonDot, mTimeCalc.isNumberSeparatorEnabled());
        enableButton(R.id.buttonSemicolumn, mTimeCalc.isTimeSeparatorEnabled());

        // The separator key has three roles: the ':' separator when the engine allows it,
        // otherwise an AM, PM or ABSOLUTE key in 12-hour mode when the engine's US mode allows it,
        // otherwise a disabled ':'.
        CalcButton btnSemicolumn = findViewById(R.id.buttonSemicolumn);
        if (btnSemicolumn != null) {
            // Time-separator entry takes priority, so in 12-hour mode the AM/PM role appears only
            // once the separator itself is not accepted.
            if (mTimeCalc.isTimeSeparatorEnabled()) {
                btnSemicolumn.setEnabled(true);
                btnSemicolumn.setText(":");
                btnSemicolumn.setBtnAction(TimeCalcEngine.TCE_TIME_SEPARATOR);
            } else if (is12HoursTimeFormat() && mTimeCalc.isUSModeEnabled()) {
                btnSemicolumn.setEnabled(true);

                switch (mTimeCalc.getNextUSMode()) {
                    case AM:
                        btnSemicolumn.setText("AM");
                        btnSemicolumn.setBtnAction(TimeCalcEngine.TCE_TIME_AM);
                        break;
                    case PM:
                        btnSemicolumn.setText("PM");
                        btnSemicolumn.setBtnAction(TimeCalcEngine.TCE_TIME_PM);
                        break;
                    case ABSOLUTE:
                        btnSemicolumn.setText("ABSOLUTE");
                        btnSemicolumn.setBtnAction(TimeCalcEngine.TCE_TIME_ABSOLUTE);
                        break;
                }
            } else {
                // Resets the label and action as well as disabling, so an AM/PM role left over
                // from an earlier state does not remain on the key.
                btnSemicolumn.setEnabled(false);
                btnSemicolumn.setText(":");
                btnSemicolumn.setBtnAction(TimeCalcEngine.TCE_TIME_SEPARATOR);
            }
        }


        // The engine supplies the parenthesis label, and one action, TCE_PARENTHESIS, serves both
        // opening and closing.
        Button btnParenthesis = findViewById(R.id.buttonParenthesis);
        if (btnParenthesis != null) {
            btnParenthesis.setEnabled(mTimeCalc.isParenthesisEnabled());
            btnParenthesis.setText(mTimeCalc.getParenthesisString());
        }

        enableButton(R.id.buttonDivide, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_DIVIDE));
        enableButton(R.id.buttonMultiply, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MULTIPLY));
        enableButton(R.id.buttonPlus, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_PLUS));
        enableButton(R.id.buttonMinus, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MINUS));
        enableButton(R.id.buttonEqual, mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL));

        // Chooses one of four roles for the shared user-unit button: the unit per time, the plain
        // unit, the current time ("now"), or a disabled plain unit.
        CalcUserUnitButton btnUserUnit = findViewById(R.id.buttonUserUnit);
        if (btnUserUnit != null) {

            final int eUserButtonChangeType = 0;
            final int eUserButtonPerUserTimeUnit = 1;
            final int eUserButtonPerTimeUnit = 2;

            // Stays eUserButtonChangeType unless the engine allows both the per-hour and plain
            // unit at once; then the last kind pressed decides.
            int userUnitDisplayType = eUserButtonChangeType;

            // Example: both enabled and the plain unit pressed last gives eUserButtonPerTimeUnit,
            // which the second branch below turns into the plain TCE_USER_UNIT action.
            if ( mTimeCalc.isUserUnitPerHourEnabled() && mTimeCalc.isUserUnitEnabled()) {
                if (mLastUserUnitBtnIsPerHour)
                    userUnitDisplayType = eUserButtonPerUserTimeUnit;
                else
                    userUnitDisplayType = eUserButtonPerTimeUnit;
            }

            // The text is set to the "now" string on every pass, and the display type chosen below
            // then selects the role.
            btnUserUnit.setText(R.string.btn_now);

            // Hands over the plain symbol and the symbol with the per-time suffix for the current
            // time unit, for example "$" and "$" plus the per-minute string when the unit is
            // PER_MINUTE.
            switch (mUserTimeUnit) {
                case PER_HOUR:
                    btnUserUnit.setUserUnits(mUserUnit,
                                             mUserUnit + getString(R.string.btn_per_hour));
                    break;
                case PER_MINUTE:
                    btnUserUnit.setUserUnits(mUserUnit,
                                             mUserUnit + getString(R.string.btn_per_minute));
                    break;
                case PER_SECOND:
                    btnUserUnit.setUserUnits(mUserUnit,
                                             mUserUnit + getString(R.string.btn_per_second));
                    break;
            }

            // The per-time role wins when chosen from the preference, or when no preference
            // applied and the engine allows per-hour; its action follows mUserTimeUnit, so
            // PER_SECOND sends TCE_USER_UNIT_PER_SECOND.
            if ((userUnitDisplayType == eUserButtonPerUserTimeUnit)
                    || ((userUnitDisplayType == eUserButtonChangeType) && mTimeCalc.isUserUnitPerHourEnabled())) {
                btnUserUnit.setEnabled(true);
                btnUserUnit.setDisplayType(CalcUserUnitButton.DisplayType.USER_UNIT_PER_TIME);
                switch (mUserTimeUnit) {
                    case PER_HOUR:
                        btnUserUnit.setBtnAction(TimeCalcEngine.TCE_USER_UNIT_PER_HOUR);
                        break;
                    case PER_MINUTE:
                        btnUserUnit.setBtnAction(TimeCalcEngine.TCE_USER_UNIT_PER_MINUTE);
                        break;
                    case PER_SECOND:
                        btnUserUnit.setBtnAction(TimeCalcEngine.TCE_USER_UNIT_PER_SECOND);
                        break;
                }
            } else if ((userUnitDisplayType == eUserButtonPerTimeUnit)
                    || ((userUnitDisplayType == eUserButtonChangeType) && mTimeCalc.isUserUnitEnabled())) {
                // The plain-unit role is used when chosen from the preference, or when the engine
                // allows only the plain unit.
                btnUserUnit.setEnabled(true);
                btnUserUnit.setDisplayType(CalcUserUnitButton.DisplayType.USER_UNIT);
                btnUserUnit.setBtnAction(TimeCalcEngine.TCE_USER_UNIT);
            } else {
                // When neither unit role applies, the button falls back to inserting the current
                // time if the engine allows it; otherwise it is disabled and reset to the plain
                // unit action.
                if (mTimeCalc.isTimeNowEnabled()) {
                    btnUserUnit.setEnabled(true);
                    btnUserUnit.setDisplayType(CalcUserUnitButton.DisplayType.TIME_NOW);
                    btnUserUnit.setBtnAction(TimeCalcEngine.TCE_TIME_NOW);
                } else {
                    btnUserUnit.setEnabled(false);
                    btnUserUnit.setDisplayType(CalcUserUnitButton.DisplayType.USER_UNIT);
                    btnUserUnit.setBtnAction(TimeCalcEngine.TCE_USER_UNIT);
                }
            }
        }

        // The to-HMS conversion needs one key, and these flags make sure it goes to the first of
        // hours, minutes and seconds that has no other role: a key that takes it sets the flags
        // for the keys after it.
        boolean btnMinutesAssigned = false;
        boolean btnSecondsAssigned = false;

        CalcButton btnHours = findViewById(R.id.buttonHours);
        if (btnHours != null) {
            if (mTimeCalc.isTimeHourEnabled()) {
                btnHours.setEnabled(true);
                btnHours.setText(R.string.btn_hours);
                btnHours.setBtnAction(TimeCalcEngine.TCE_TIME_HOURS);
            } else if (mTimeCalc.isConvertTimeToHoursEnabled()) {
                btnHours.setEnabled(true);
                btnHours.setText(R.string.btn_to_hours);
                btnHours.setBtnAction(TimeCalcEngine.TCE_OP_TO_HOURS);
            } else if (mTimeCalc.isConvertTimeToHMSEnabled()) {
                // Example: when hours is neither a time-entry nor a to-hours key but to-HMS is
                // enabled, hours becomes the to-HMS key and both flags are set, so minutes and
                // seconds never repeat it.
                btnHours.setEnabled(true);
                btnHours.setText(R.string.btn_to_hms);
                btnHours.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
                btnMinutesAssigned = true;
                btnSecondsAssigned = true;
            } else {
                btnHours.setEnabled(false);
                btnHours.setText(R.string.btn_hours);
                btnHours.setBtnAction(TimeCalcEngine.TCE_TIME_HOURS);
            }
        }

        CalcButton btnMinutes = findViewById(R.id.buttonMinutes);
        if (btnMinutes != null) {
            if (mTimeCalc.isTimeMinuteEnabled()) {
                btnMinutes.setEnabled(true);
                btnMinutes.setText(R.string.btn_minutes);
                btnMinutes.setBtnAction(TimeCalcEngine.TCE_TIME_MINUTES);
            } else if (mTimeCalc.isConvertTimeToMinutesEnabled()) {
                btnMinutes.setEnabled(true);
                btnMinutes.setText(R.string.btn_to_minutes);
                btnMinutes.setBtnAction(TimeCalcEngine.TCE_OP_TO_MINUTES);
            } else if (!btnMinutesAssigned && mTimeCalc.isConvertTimeToHMSEnabled()) {
                btnMinutes.setEnabled(true);
                btnMinutes.setText(R.string.btn_to_hms);
                btnMinutes.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
                btnSecondsAssigned = true;
            } else {
                btnMinutes.setEnabled(false);
                btnMinutes.setText(R.string.btn_minutes);
                btnMinutes.setBtnAction(TimeCalcEngine.TCE_TIME_MINUTES);
            }
        }

        CalcButton btnSeconds = findViewById(R.id.buttonSeconds);
        if (btnSeconds != null) {
            if (mTimeCalc.isTimeSecondEnabled()) {
                btnSeconds.setEnabled(true);
                btnSeconds.setText(R.string.btn_seconds);
                btnSeconds.setBtnAction(TimeCalcEngine.TCE_TIME_SECONDS);
            } else if (mTimeCalc.isConvertTimeToSecondsEnabled()) {
                btnSeconds.setEnabled(true);
                btnSeconds.setText(R.string.btn_to_seconds);
                btnSeconds.setBtnAction(TimeCalcEngine.TCE_OP_TO_SECONDS);
            } else if (!btnSecondsAssigned && mTimeCalc.isConvertTimeToHMSEnabled()) {
                btnSeconds.setEnabled(true);
                btnSeconds.setText(R.string.btn_to_hms);
                btnSeconds.setBtnAction(TimeCalcEngine.TCE_OP_TO_HMS);
            } else {
                btnSeconds.setEnabled(false);
                btnSeconds.setText(R.string.btn_seconds);
                btnSeconds.setBtnAction(TimeCalcEngine.TCE_TIME_SECONDS);
            }
        }

        // Deferred with post so the result view gets the engine after the relaid-out keypad has
        // changed its size, and then scrolls to the end.
        final ViewResult view = findViewById(R.id.viewResult);
        if (view != null) {
            // Call post to recompute size of view with new keyboard layout.
            view.post(new Runnable() {
                public void run() {
                    view.setTimeCalc(mTimeCalc);
                    scrollToBottomRight();
                }});
        }

        // Logging reads button texts and enable states, so it must come after every button above
        // has been updated.
        logGuiUpdated();
        mTimeCalc.dump();
    }

    /**
     * Scrolls the result to its bottom-right corner, where the latest input and result are, once
     * the pending layout has measured the new content.
     */
    private void scrollToBottomRight() {
        final ScrollView vScrollView = findViewById(R.id.vScrollView);
        if (vScrollView != null) {
            // Call post to recompute size of view with new keyboard layout.
            vScrollView.post(new Runnable() {
                public void run() {
                    // FOCUS_DOWN scrolls to the bottom edge of the content rather than by one
                    // page.
                    vScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        final HorizontalScrollView hScrollView = findViewById(R.id.hScrollView);
        if (hScrollView != null) {
            // Call post to recompute size of view with new keyboard layout.
            hScrollView.post(new Runnable() {
                public void run() {
                    // Jumps to the right end and hides the fading edge and scrollbar of the
                    // horizontal scroller each time.
                    hScrollView.fullScroll(View.FOCUS_RIGHT);
                    hScrollView.setHorizontalFadingEdgeEnabled(false);
                    hScrollView.setHorizontalScrollBarEnabled(false);
                }
            });
        }

    }

    /**
     * Translates hardware and soft keyboard keys into the same actions as the on-screen buttons,
     * acting only when the engine allows that action; a key that is not consumed goes to the
     * default handling, which keeps for example the back key closing the activity on the
     * calculator screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only key-down events are translated; any other action goes straight to the default
        // handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }

        // On the help screen only back is handled, returning to the calculator instead of leaving
        // the activity.
        if (mDisplayMode == DisplayMode.DISPLAY_HELP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                displayCalc();
                return true;
            }
        } else if (mDisplayMode == DisplayMode.DISPLAY_CALC) {
            // Named key codes are tried first; if the engine rejects the action, the code falls
            // through to the character switch below instead of returning.
            if (keyCode == KeyEvent.KEYCODE_CLEAR) {
                if (mTimeCalc.isClearEnabled()) {
                    clickBtn(TimeCalcEngine.TCE_CLEAR);
                    return true;
                }
            } else if ((keyCode == KeyEvent.KEYCODE_EQUALS) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL)) {
                    clickBtn(TimeCalcEngine.TCE_OP_EQUAL);
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (mTimeCalc.isBackspaceEnabled()) {
                    clickBtn(TimeCalcEngine.TCE_BACKSPACE);
                    return true;
                }
            }

            // getUnicodeChar gives the character the key produces with the current meta state, so
            // '+' typed with shift arrives here as '+' and not as the key's unshifted character.
            int displayLabel = event.getUnicodeChar();


            switch (displayLabel) {
                case '0':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_0);
                        return true;
                    }
                    break;
                case '1':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_1);
                        return true;
                    }
                    break;
                case '2':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_2);
                        return true;
                    }
                    break;
                case '3':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_3);
                        return true;
                    }
                    break;
                case '4':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_4);
                        return true;
                    }
                    break;
                case '5':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_5);
                        return true;
                    }
                    break;
                case '6':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_6);
                        return true;
                    }
                    break;
                case '7':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_7);
                        return true;
                    }
                    break;
                case '8':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_8);
                        return true;
                    }
                    break;
                case '9':
                    if (mTimeCalc.isNumEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_9);
                        return true;
                    }
                    break;

                case '+':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_PLUS)) {
                        clickBtn(TimeCalcEngine.TCE_OP_PLUS);
                        return true;
                    }
                    break;
                case '-':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MINUS)) {
                        clickBtn(TimeCalcEngine.TCE_OP_MINUS);
                        return true;
                    }
                    break;
                case '*':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MULTIPLY)) {
                        clickBtn(TimeCalcEngine.TCE_OP_MULTIPLY);
                        return true;
                    }
                    break;
                case '/':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_DIVIDE)) {
                        clickBtn(TimeCalcEngine.TCE_OP_DIVIDE);
                        return true;
                    }
                    break;
                case '=':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_EQUAL)) {
                        clickBtn(TimeCalcEngine.TCE_OP_EQUAL);
                        return true;
                    }
                    break;


                // Both parenthesis characters map to the one toggle key; the engine decides
                // whether it opens or closes.
                case '(':
                case ')':
                    if (mTimeCalc.isParenthesisEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_PARENTHESIS);
                        return true;
                    }
                    break;

                // Comma and dot both enter the number separator, so the locale's decimal key works
                // either way.
                case ',':
                case '.':
                    if (mTimeCalc.isNumberSeparatorEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_NUMBER_SEPARATOR);
                        return true;
                    }
                    break;

                // The a, p and x letters mirror the AM, PM and ABSOLUTE roles of the separator key
                // and likewise need 12-hour mode and the engine's US mode.
                case 'a':
                case 'A':
                    if (is12HoursTimeFormat() && mTimeCalc.isUSModeEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_AM);
                        return true;
                    }
                    break;
                case 'p':
                case 'P':
                    if (is12HoursTimeFormat() && mTimeCalc.isUSModeEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_PM);
                        return true;
                    }
                    break;
                case 'x':
                case 'X':
                    if (is12HoursTimeFormat() && mTimeCalc.isUSModeEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_ABSOLUTE);
                        return true;
                    }
                    break;
                // The h, m and s letters follow the same order as the on-screen keys: unit entry
                // first, then conversion to that unit.
                case 'h':
                case 'H':
                    if (mTimeCalc.isTimeHourEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_HOURS);
                        return true;
                    } else if (mTimeCalc.isConvertTimeToHoursEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_OP_TO_HOURS);
                        return true;
                    }
                    break;
                case 'm':
                case 'M':
                    if (mTimeCalc.isTimeMinuteEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_MINUTES);
                        return true;
                    } else if (mTimeCalc.isConvertTimeToMinutesEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_OP_TO_MINUTES);
                        return true;
                    }
                    break;
                case 's':
                case 'S':
                    if (mTimeCalc.isTimeSecondEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_SECONDS);
                        return true;
                    } else if (mTimeCalc.isConvertTimeToSecondsEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_OP_TO_SECONDS);
                        return true;
                    }
                    break;
                // ':' is the keyboard route to to-HMS when separator entry is not accepted,
                // matching the separator's place among the time keys.
                case ':':
                    if (mTimeCalc.isTimeSeparatorEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_TIME_SEPARATOR);
                        return true;
                    } else if (mTimeCalc.isConvertTimeToHMSEnabled()) {
                        clickBtn(TimeCalcEngine.TCE_OP_TO_HMS);
                        return true;
                    }
                    break;

                // '%' sends TCE_OP_MODULO_DAY; none of the buttons registered in displayCalc
                // carries this action.
                case '%':
                    if (mTimeCalc.isOperatorEnabled(TimeCalcEngine.TCE_OP_MODULO_DAY)) {
                        clickBtn(TimeCalcEngine.TCE_OP_MODULO_DAY);
                        return true;
                    }
                    break;
            }
        }

        // Reached when no mapped key applied or the engine rejected the action, so the framework's
        // own handling still runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    /**
     * Called each time the menu is about to show, so it reflects the current screen and
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The menu offers only the screen that is not showing: help on the calculator, calculator
        // on help.
        MenuItem helpMenu = menu.findItem(R.id.helpItem);
        if (helpMenu != null) {
            helpMenu.setVisible(mDisplayMode != DisplayMode.DISPLAY_HELP);
        }
        MenuItem calcMenu = menu.findItem(R.id.calcItem);
        if (calcMenu != null) {
            calcMenu.setVisible(mDisplayMode != DisplayMode.DISPLAY_CALC);
        }
        // Marks the active choice in each radio pair; the menu resource decides whether items are
        // grouped so that checking one clears the other.
        MenuItem tfMenu;
        if (mTimeFormat12) {
            tfMenu = menu.findItem(R.id.timeformat12Item);
        } else {
            tfMenu = menu.findItem(R.id.timeformat24Item);
        }
        if (tfMenu != null) {
            tfMenu.setChecked(true);
        }

        MenuItem tsMenu;
        if (mTimeSeparatorMMSS) {
            tsMenu = menu.findItem(R.id.timeformatMMSS);
        } else {
            tsMenu = menu.findItem(R.id.timeformatHHMM);
        }
        if (tsMenu != null) {
            tsMenu.setChecked(true);
        }

        return true;
    }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every preference item goes through its setter, which persists the choice and refreshes
        // the GUI.
        switch (item.getItemId()) {

            case R.id.helpItem:
                displayHelp();
                return true;

            case R.id.calcItem:
                displayCalc();
                return true;

            case R.id.timeformat12Item: {
                setTimeFormat12(true);
                return true;
            }

            case R.id.timeformat24Item: {
                setTimeFormat12(false);
                return true;
            }

            case R.id.timeformatHHMM: {
                setTimeSeparatorMMSS(false);
                return true;
            }

            case R.id.timeformatMMSS: {
                setTimeSeparatorMMSS(true);
                return true;
            }

            case R.id.userUnitItem: {
                chooseUserUnit();
                return true;
            }

            // Returning false lets the framework handle unknown items.
            default:
                return false;
        }
    }

    /**
     * Builds the long-press menu for the result view: the history menu when the view is in its
     * history state, else the copy menu when there is an operation or result to copy, else no
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        MenuInflater inflater = getMenuInflater();
        ViewResult view = findViewById(R.id.viewResult);

        // Only the result view was registered for context menus in displayCalc; the lookup can
        // return null on the help screen, but then v cannot match it.
        if (v == view) {
            if (view.isHistoricView()) {
                inflater.inflate(R.menu.menu_history, menu);
                menu.setHeaderTitle(getString(R.string.menu_history));
            } else if (mTimeCalc.isCopyOperationEnabled() || mTimeCalc.isCopyResultEnabled()){
                inflater.inflate(R.menu.menu_copy, menu);

                menu.setHeaderTitle(getString(R.string.menu_copy));

                MenuItem mi = menu.findItem(R.id.copyOperationItem);
                if (mi != null) {
                    mi.setEnabled(mTimeCalc.isCopyOperationEnabled());
                }
                MenuItem mr = menu.findItem(R.id.copyResultItem);
                if (mr != null) {
                    mr.setEnabled(mTimeCalc.isCopyResultEnabled());
                }
            }
        }
    }

    /**
     * Routes the four context-menu items to the helpers below, which replayed commands also call,
     * so both paths log the same way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.copyHistoryItem:
                copyHistory();
                return true;
            case R.id.clearHistoryItem:
                clearHistory();
                return true;
            case R.id.copyOperationItem:
                copyOperation();
                return true;
            case R.id.copyResultItem:
                copyResult();
                return true;
            default:
                return false;
        }
    }

    /**
     * The copy helpers log the engine's clipboard text after copying, so a log shows exactly what
     * was copied; clearing history instead refreshes the GUI, since the result view changes.
     */
    private void copyHistory() {
        logCommand("copyHistory");
        mTimeCalc.copyHistory();
        logClipboard();
    }

    private void clearHistory() {
        logCommand("clearHistory");
        mTimeCalc.clearHistory();
        updateGui();
    }

    private void copyOperation() {
        logCommand("copyOperation");
        mTimeCalc.copyOperation();
        logClipboard();
    }

    private void copyResult() {
        logCommand("copyResult");
        mTimeCalc.copyResult();
        logClipboard();
    }

    /**
     * A non-empty name opens a new Logger for that file; null or an empty name turns all logging
     * off.
     */
    public void setLogFile(String logFileName) {
        if ((logFileName != null) && (logFileName.length() > 0)) {
            mLogger = new Logger(logFileName);
        } else {
            mLogger = null;
        }
    }

    /**
     * The mode change itself is logged before it applies, using the same command form executeCmd
     * parses.
     */
    private void setLogMode(int value) {

        if(mLogger != null) {
            mLogger.writeInput("setLogMode(" + value + ")");
        }
        mLogMode = value;
    }

    private void logCommand(String command) {
        if (mLogger != null) {
            mLogger.writeInput(command);
        }
    }

    /**
     * Guarantees the line starts with ';', which executeCmd treats as a comment: for example "step
     * 2" is written as ";step 2", while ";step 2" is kept as it is.
     */
    private void logComment(String comment) {
        if (mLogger != null) {
            String cmtString = comment;

            if ((comment.length() == 0) || (comment.charAt(0) != ';')) {
                cmtString = ";" + comment;
            }

            mLogger.writeInput(cmtString);
        }
    }


    /**
     * Writes the button and engine state after each GUI update, followed by an empty line as a
     * separator; with bit 0x2 set it writes nothing until the engine has a final result.
     */
    private void logGuiUpdated() {
        if (mLogger != null) {
            if ((mLogMode & LOG_MODE_DUMP_STATE_ONLY_IF_RESULT) != 0) {
                if (!mTimeCalc.isFinalResult()) {
                    return;
                }
            }

            // Widths and heights are left out, so logs do not depend on screen size.
            boolean btnDetails = false;
            logButtonsState(btnDetails);
            logTimeCalcEngineState();
            mLogger.writeOutput("");
        }
    }

    /**
     * Describes one button as its quoted label plus E or D for enabled or disabled, and optionally
     * its size, for example "'7' E" or "'7' D W=120 H=96"; an id absent from the layout gives an
     * empty string.
     */
    private String buttonStateToString(int id, boolean displaySize) {
        Button btn = findViewById(id);
        String diag = "";
        if (btn != null) {
            String btnText = "'" + btn.getText() + "' ";
            btnText = btnText + (btn.isEnabled() ? "E" : "D");
            if (displaySize) {
                btnText = btnText + " W=" + btn.getWidth();
                btnText = btnText + " H=" + btn.getHeight();
            }
            diag = btnText;
        }
        // Labels with a line break are flattened so each button stays on one log line.
        return diag.replace("\n", " ");
    }

    /**
     * Logs four lines mirroring the keypad groups: digits, operators, editing keys, and time and
     * unit keys.
     */
    private void logButtonsState(boolean displaySize) {
        if (mLogger != null) {
            mLogger.writeOutput("Button status:");

            String diag = "  ";

            diag += buttonStateToString(R.id.button0, displaySize) + ", ";
            diag += buttonStateToString(R.id.button1, displaySize) + ", ";
            diag += buttonStateToString(R.id.button2, displaySize) + ", ";
            diag += buttonStateToString(R.id.button3, displaySize) + ", ";
            diag += buttonStateToString(R.id.button4, displaySize) + ", ";
            diag += buttonStateToString(R.id.button5, displaySize) + ", ";
            diag += buttonStateToString(R.id.button6, displaySize) + ", ";
            diag += buttonStateToString(R.id.button7, displaySize) + ", ";
            diag += buttonStateToString(R.id.button8, displaySize) + ", ";
            diag += buttonStateToString(R.id.button9, displaySize);
            mLogger.writeOutput(diag);

            diag = "  ";

            diag += buttonStateToString(R.id.buttonDivide, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonMultiply, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonPlus, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonMinus, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonEqual, displaySize);
            mLogger.writeOutput(diag);

            diag = "  ";

            diag += buttonStateToString(R.id.buttonDot, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonSemicolumn, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonClear, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonBackspace, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonParenthesis, displaySize);
            mLogger.writeOutput(diag);

            diag = "  ";

            diag += buttonStateToString(R.id.buttonHours, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonMinutes, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonSeconds, displaySize) + ", ";
            diag += buttonStateToString(R.id.buttonUserUnit, displaySize);
            mLogger.writeOutput(diag);
        }
    }

    private void logTimeCalcEngineState() {
        if (mLogger != null) {
            mLogger.writeOutput("TimeCalcEngine:");
            // The full dump is requested only when bit 0x1 is set; otherwise the engine returns
            // its default state text.
            boolean dumpEngine = ((mLogMode & LOG_MODE_DUMP_ENGINE_ALL)
                                   == LOG_MODE_DUMP_ENGINE_ALL);
            mLogger.writeOutput(mTimeCalc.getEngineState(dumpEngine));
        }
    }

    private void logClipboard() {
        if (mLogger != null) {
            mLogger.writeOutput("Clipboard:");
            mLogger.writeOutput(mTimeCalc.getClipboard());
        }
    }

    /**
     * Set by the UI thread when a posted replay step finishes and polled by the replay thread;
     * volatile makes the write visible across the threads.
     */
    volatile boolean mReplayCmdDone = false;

    /**
     * Replays one logged command line. It must run off the UI thread: each step is posted through
     * mHandler and then this thread sleeps in 10 ms steps until the posted runnable sets
     * mReplayCmdDone, which would never happen if this ran on the UI thread itself. Any exception,
     * such as a non-numeric argument or an interrupted sleep, is printed and the line is skipped.
     */
    public void executeCmd(String input) {

        try {
            int len = input.length();

            if (len <= 0) {
                return;
            }
            // A comment line is copied into the log and still goes through the parsing below,
            // where its whole text becomes cmd and matches no command.
            if (input.charAt(0) == ';') {
                logComment(input);
            }

            // Splits at '(' so a line such as "displayCalc()" gives the command name "displayCalc"
            // as the first part.
            String[] parts = input.split("\\(");

            if (parts.length < 1) {
                return;
            }

            String cmd = parts[0];

            // Parses the form logged by clickBtn: "clickBtn(12, TCE_X)" splits into "clickBtn" and
            // "12, TCE_X)", and the text before the first comma, "12", becomes the action number.
            if (cmd.equals("clickBtn")) {
                if (parts.length >= 2) {

                    String args = parts[1];
                    String[] argL = args.split(",");
                    if (argL.length >= 1) {
                        final int btnNum = Integer.parseInt(argL[0]);
                        // Cleared before posting so this wait cannot end on a flag left set by an
                        // earlier command.
                        mReplayCmdDone = false;
                        mHandler.post(new Runnable() {
                            public void run() {
                                clickBtn(btnNum);
                                mReplayCmdDone = true;
                            }
                        });
                        while (!mReplayCmdDone) {
                            // Wait until previous message processed, before executing next one.
                            Thread.sleep(10L);
                        }
                    }
                }

            } else if (cmd.equals("setLogMode")) {

                // "setLogMode(3)" gives "3)", and splitting at ')' leaves "3", which turns on both
                // log bits.
                if (parts.length >= 2) {
                    String args = parts[1];

                    String[] argL = args.split("\\)");
                    if (argL.length >= 1) {
                        int mode = Integer.parseInt(argL[0]);
                        // Unlike the other commands this runs directly on the calling thread,
                        // since it only sets a field and writes to the log.
                        setLogMode(mode);
                    }
                }

            } else if (cmd.equals("setTimeFormat12")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        setTimeFormat12(true);
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("setTimeFormat24")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        setTimeFormat12(false);
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("displayHelp")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        displayHelp();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("copyHistory")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        copyHistory();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("clearHistory")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        clearHistory();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("copyOperation")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        copyOperation();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("copyResult")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        copyResult();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("displayCalc")) {
                mReplayCmdDone = false;
                mHandler.post(new Runnable() {
                    public void run() {
                        displayCalc();
                        mReplayCmdDone = true;
                    }
                });
                while (!mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("closeKeyboard")) {
                mReplayCmdDone = false;

                // Looks up the drawer from the replay thread and posts the close to the drawer
                // itself; the drawer's close listener then logs, resizes the result and clears
                // mShowCalcKeys.
                final SlidingDrawer sliding = findViewById(R.id.slidingKeyboard);
                if (sliding != null) {
                    sliding.post(new Runnable() {
                        public void run() {
                            sliding.close();
                            mReplayCmdDone = true;
                        }
                    });
                }

                // The wait is skipped when no drawer exists, such as on the help screen, because
                // nothing was posted to set the flag.
                while (sliding != null && !mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }

            } else if (cmd.equals("openKeyboard")) {
                mReplayCmdDone = false;

                final SlidingDrawer sliding = findViewById(R.id.slidingKeyboard);
                if (sliding != null) {
                    sliding.post(new Runnable() {
                        public void run() {
                            sliding.open();
                            mReplayCmdDone = true;
                        }
                    });
                }

                while (sliding != null && !mReplayCmdDone) {
                    // Wait until previous message processed, before executing next one.
                    Thread.sleep(10L);
                }
            }

        } catch (Exception e) {
            // The failing line is reported and replay moves on; the caller gets no error signal.
            e.printStackTrace();
        }
    }
}
