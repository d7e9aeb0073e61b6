/*
 * Drives MoneyTimeActivity under Robolectric the way a user would, then checks what the display
 * draws, the clipboard, menus and dialogs. start() builds a fresh activity before each test;
 * press() clicks keypad buttons by their labels and type() sends key events, each idling the main
 * looper so that posted work has run before the next step. Drawn records the display's drawText
 * calls and rebuilds its lines from the x positions. Some settings are static and outlive the
 * activity, so the tests that change them set them back.
 */
package com.branedor.moneytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calculator as a user drives it: keys pressed on the keypad of MoneyTimeActivity, what the
 * display draws, the menus and the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyTimeActivityTest {

    private ActivityController<MoneyTimeActivity> controller;
    private MoneyTimeActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume to visible, so its views are
        // attached before a test clicks or draws them.
        controller = Robolectric.buildActivity(MoneyTimeActivity.class).setup();
        activity = controller.get();
    }

    // Keys by their labels: C clears, < is backspace, ( and ) the parenthesis key, $ the unit key,
    // H/M/S the hours, minutes and seconds keys whatever they show.
    private void press(String keys) {
        // Each character is one key press; a character that has no case must be a digit, since the
        // default indexes the ten-entry table with key - '0'.
        for (char key : keys.toCharArray()) {
            int id;
            switch (key) {
                case '.': id = R.id.buttonDot; break;
                case '+': id = R.id.buttonPlus; break;
                case '-': id = R.id.buttonMinus; break;
                case '*': id = R.id.buttonMultiply; break;
                case '/': id = R.id.buttonDivide; break;
                case '=': id = R.id.buttonEqual; break;
                case '(': case ')': id = R.id.buttonParenthesis; break;
                case ':': id = R.id.buttonSemicolumn; break;
                case 'h': case 'H': id = R.id.buttonHours; break;
                case 'm': case 'M': id = R.id.buttonMinutes; break;
                case 's': case 'S': id = R.id.buttonSeconds; break;
                case '$': id = R.id.buttonUserUnit; break;
                case 'C': id = R.id.buttonClear; break;
                case '<': id = R.id.buttonBackspace; break;
                default: id = new int[] {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                        R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9}[key - '0'];
            }
            View button = activity.findViewById(id);
            // A disabled key fails the test at that key, so a sequence the keypad would refuse
            // shows up as a failure instead of a click that does nothing.
            assertTrue("key " + key + " enabled", button.isEnabled());
            button.performClick();
            // Runs what the click posted to the main looper, so the engine and display are current
            // before the next key.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The texts that a view draws, with the colour of each at the time it is drawn
    private static class Drawn extends Canvas {
        final List<String> texts = new ArrayList<String>();
        final List<Integer> colors = new ArrayList<Integer>();
        private final StringBuilder lines = new StringBuilder();
        private float end = 0;

        Drawn(View view) {
            // Bitmap.createBitmap rejects a zero width or height, which a view has before it is
            // laid out, hence the minimum of 1.
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        // The display right-aligns each line, so a line starts left of where the one before ends
        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Within a line each text starts at or after the end of the one before; one that
            // starts left of that end (0.01 allows float rounding) opens a new line. Example: "15"
            // ends at x=300, and the next line's right-aligned "2" starts at x=280, so '\n' goes
            // in between.
            if (!texts.isEmpty() && x < end - 0.01f) {
                lines.append('\n');
            }
            lines.append(text);
            // The right edge is measured with the paint as it is at this call, which holds the
            // size the display set.
            end = x + paint.measureText(text);
            texts.add(text);
            colors.add(paint.getColor());
        }

        /**
         * indexOf finds the first time the text was drawn, so the colour is that of its first
         * occurrence anywhere on the display.
         */
        int colorOf(String text) {
            return colors.get(texts.indexOf(text));
        }

        /**
         * The display draws top to bottom and left to right, so this is the colour of the end of
         * the bottom line.
         */
        int lastColor() {
            return colors.get(colors.size() - 1);
        }
    }

    private Drawn display() {
        return new Drawn(activity.findViewById(R.id.viewResult));
    }

    private String lines() {
        return display().lines.toString();
    }

    private String lastLine() {
        // lines() never ends in '\n', because a break is only added before a text, so the last
        // element is the bottom line.
        String[] lines = lines().split("\n");
        return lines[lines.length - 1];
    }

    /**
     * Reads the first item of the primary clip, so a copy must have happened before.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void calculatesWithPrecedenceParenthesesAndSign() {
        press("12+3=");
        assertEquals("12+3=15", lastLine());
        // 1+2*3: 1 waits as the sum, * holds back 2, and 3 makes the term 6, so = gives 1+6=7.
        press("1+2*3=");
        assertEquals("1+2*3=7", lastLine());
        press("(1+2)*3=");
        assertEquals("(1+2)*3=9", lastLine());
        press("C-5*2=");
        assertEquals("-5*2=-10", lastLine());
        // Minus is applied left to right: 8-2 becomes the sum 6 when the second - arrives, then
        // 6-3=3.
        press("8-2-3=");
        assertEquals("8-2-3=3", lastLine());
        // An operator typed straight after = takes the last result, 3, as its left operand.
        press("+4=");
        assertEquals("3+4=7", lastLine());
    }

    @Test
    public void addsTimesAndConvertsThem() {
        // 1h30 reads as 1h30m and 45m as 45 minutes; 90 + 45 = 135 minutes, shown as 2h15m.
        press("1h30+45m=");
        assertEquals("1h30m+45minutes=2h15m", lastLine());
        Drawn display = display();
        assertEquals(ViewResultSubItem.getDefaultColor(ViewResultSubItem.StringType.HMS), display.colorOf("h"));
        assertEquals(ViewResultSubItem.getDefaultColor(ViewResultSubItem.StringType.OPERATOR), display.colorOf("+"));
        assertEquals(ViewResultSubItem.getDefaultColor(ViewResultSubItem.StringType.RESULT), display.colorOf("2"));
        assertEquals(ViewResultSubItem.getDefaultColor(ViewResultSubItem.StringType.RESULT), display.lastColor());

        press("C1h30");
        // With a time typed, the hours key shows the to-hours label; pressing it converts 90
        // minutes to 90/60 = 1.5 hours.
        CalcButton hours = activity.findViewById(R.id.buttonHours);
        assertEquals(activity.getString(R.string.btn_to_hours), hours.getText().toString());
        press("H");
        assertEquals("1h30m-h->1.5hours", lastLine());
    }

    @Test
    public void multipliesARatePerHourByATime() {
        CalcUserUnitButton unit = activity.findViewById(R.id.buttonUserUnit);
        // The unit key starts as "now" and becomes the rate key once a number is typed.
        assertEquals(TimeCalcEngine.TCE_TIME_NOW, unit.getBtnAction());
        press("15");
        assertEquals(TimeCalcEngine.TCE_USER_UNIT_PER_HOUR, unit.getBtnAction());
        // 15 $/h times 8 hours gives 15 * 8 = 120.00$.
        press("$*8h=");
        assertEquals("15.00$/h*8hours=120.00$", lastLine());
        activity.onContextItemSelected(new RoboMenuItem(R.id.copyResultItem));
        assertEquals("120.00$", clipboard());
    }

    @Test
    public void showsAnErrorWholeInTheErrorColour() {
        press("1/0=");
        String error = activity.getString(R.string.time_divide0);
        // The error's message takes the place of the result, and all of it is drawn in the error
        // colour.
        assertEquals("1/0=" + error, lastLine());
        assertEquals(ViewResultSubItem.getDefaultColor(ViewResultSubItem.StringType.ERROR), display().lastColor());
    }

    @Test
    public void backspaceReopensAParenthesisAndRemovesALoneOne() {
        // Backspace on a closed group only reopens it, so the next backspace takes the 2 and the 5
        // replaces it: (1+5)=6.
        press("(1+2)<");
        assertEquals("(1+2", lastLine());
        press("<5)=");
        assertEquals("(1+5)=6", lastLine());
        // Backspace on a group with nothing in it removes the group, the display falls back to 0
        // and the parenthesis key offers ( again.
        press("C(<");
        assertEquals("0", lastLine());
        assertEquals("(", ((CalcButton) activity.findViewById(R.id.buttonParenthesis)).getText().toString());
        press("-<<7=");
        assertEquals("7=7", lastLine());
    }

    @Test
    public void keepsFinishedOperationsInTheHistoryAndCopiesThem() {
        press("12+3=");
        press("C1h30H");
        press("2*3");
        // The history comes first, oldest at the top, and the operation being typed is the bottom
        // line.
        assertEquals("12+3=15\n1h30m-h->1.5hours\n2*3", lines());

        ViewResult view = activity.findViewById(R.id.viewResult);
        // While the keypad is open the long-click menu offers to copy only the current operation.
        view.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.menu_copy_operation), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        assertEquals("2*3", clipboard());

        ((SlidingDrawer) activity.findViewById(R.id.slidingKeyboard)).close();
        assertTrue(view.isHistoricView());
        view.performLongClick();
        menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.menu_copy_history), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        String nl = System.getProperty("line.separator");
        // With the keypad closed it copies the whole history, one operation per line joined by the
        // system line separator, each finished one as operation = result.
        assertEquals("12+3 = 15" + nl + "1h30m = 1.5Hr" + nl + "2*3", clipboard());

        view.performLongClick();
        // The second menu item empties the history and the current operation, leaving the display
        // at 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", lines());
    }

    @Test
    public void closingTheKeypadGivesTheDisplayTheWholeHeight() {
        View scroll = activity.findViewById(R.id.vScrollView);
        View main = activity.findViewById(R.id.mainLinearLayout);
        // With the keypad open the scroll view gets a fifth of the main layout's height; with 800
        // px that is 160 px.
        assertEquals((int) (main.getHeight() * 0.2F), scroll.getHeight());
        ((SlidingDrawer) activity.findViewById(R.id.slidingKeyboard)).close();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the keypad expands the display, whose updateArea gives the outer scroll view the
        // whole height.
        assertEquals(main.getHeight(), scroll.getHeight());
    }

    @Test
    public void rotationRebuildsTheCalculatorAndRecreationKeepsTheKeypadClosed() {
        press("12+3=");
        // Switching to landscape rebuilds the activity; the finished operation still shows
        // afterwards, and the keypad's equal key is visible in the new layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12+3=15", lastLine());
        assertTrue(activity.findViewById(R.id.buttonEqual).isShown());

        ((SlidingDrawer) activity.findViewById(R.id.slidingKeyboard)).close();
        // The keypad's closed state survives recreation, and the display comes back in its history
        // view.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SlidingDrawer) activity.findViewById(R.id.slidingKeyboard)).isOpened());
        assertTrue(((ViewResult) activity.findViewById(R.id.viewResult)).isHistoricView());
    }

    @Test
    public void twelveHourTimesTakeAmAndPm() {
        shadowOf(activity).clickMenuItem(R.id.timeformat12Item);
        press("3:00");
        CalcButton separator = activity.findViewById(R.id.buttonSemicolumn);
        // While a time is typed the separator key's label offers AM, then PM; the line ends in pm
        // after the second press.
        assertEquals("AM", separator.getText().toString());
        press(":");
        assertEquals("PM", separator.getText().toString());
        press(":");
        assertEquals("3:00pm", lastLine());
        press("=");
        assertEquals("3:00pm=3:00pm", lastLine());
        // The format outlives the activity, so the 24-hour one is put back for the other tests.
        shadowOf(activity).clickMenuItem(R.id.timeformat24Item);
    }

    private void type(int keyCode, int meta) {
        // Calls onKeyDown directly with the given meta state, bypassing the window's key dispatch.
        activity.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keyboardTakesAmPmOnlyForATimeAndModuloOnATime() {
        shadowOf(activity).clickMenuItem(R.id.timeformat12Item);
        type(KeyEvent.KEYCODE_1, 0);
        type(KeyEvent.KEYCODE_0, 0);
        type(KeyEvent.KEYCODE_P, 0);
        // P after a plain number is ignored, since only a time takes pm.
        assertEquals("10", lastLine());

        type(KeyEvent.KEYCODE_CLEAR, 0);
        type(KeyEvent.KEYCODE_3, 0);
        // Shift with semicolon is typed as ':' to start the minutes of a time.
        type(KeyEvent.KEYCODE_SEMICOLON, KeyEvent.META_SHIFT_ON);
        type(KeyEvent.KEYCODE_0, 0);
        type(KeyEvent.KEYCODE_0, 0);
        type(KeyEvent.KEYCODE_P, 0);
        type(KeyEvent.KEYCODE_EQUALS, 0);
        assertEquals("3:00pm=3:00pm", lastLine());

        shadowOf(activity).clickMenuItem(R.id.timeformat24Item);
        press("C25:30");
        // Shift with 5 is '%', which on a time applies modulo 24 hours: 25:30 gives 1:30.
        type(KeyEvent.KEYCODE_5, KeyEvent.META_SHIFT_ON);
        assertEquals("25:30Mod24h=1:30", lastLine());
    }

    @Test
    public void optionsMenuShowsHelpAndTheUnitDialog() {
        // A MenuBuilder holds real items, so visibility and check marks can be read after
        // onPrepareOptionsMenu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        shadowOf(activity).clickMenuItem(R.id.timeformat24Item);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.helpItem).isVisible());
        assertFalse(menu.findItem(R.id.calcItem).isVisible());
        assertTrue(menu.findItem(R.id.timeformat24Item).isChecked());
        assertFalse(menu.findItem(R.id.timeformat12Item).isChecked());
        assertTrue(menu.findItem(R.id.timeformatHHMM).isChecked());

        shadowOf(activity).clickMenuItem(R.id.userUnitItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText symbol = dialog.findViewById(R.id.editTextUserUnit);
        assertEquals("$", symbol.getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioPerHours)).isChecked());
        symbol.setText("€");
        ((RadioButton) dialog.findViewById(R.id.radioPerMinutes)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the symbol changed and the rate set per minute, 2 on the unit key reads 2.00€/min.
        press("2$=");
        assertEquals("2.00€/min=2.00€/min", lastLine());
        // The unit lives on in the process, as in the app: back to per hour for the other tests
        shadowOf(activity).clickMenuItem(R.id.userUnitItem);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioPerHours)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(activity).clickMenuItem(R.id.helpItem);
        WebView help = activity.findViewById(R.id.help_webView);
        assertEquals("file:///android_asset/" + activity.getString(R.string.help_filename), shadowOf(help).getLastLoadedUrl());
        // Back from the help page returns to the calculator layout, where the display view exists
        // again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(activity.findViewById(R.id.viewResult));
    }

    @Test
    public void keysDrawTheirLabelAndState() {
        CalcButton five = activity.findViewById(R.id.button5);
        Drawn key = new Drawn(five);
        // A key draws only its label, in the enabled text colour.
        assertEquals("[5]", key.texts.toString());
        assertEquals(five.getTextColor(), key.lastColor());
        press("5s");
        assertFalse(five.isEnabled());
        // After 5 seconds is typed the 5 key is disabled and its label is drawn in the disabled
        // colour.
        assertEquals(five.getTextDisableColor(), new Drawn(five).lastColor());

        // The plus key issues no drawText call at all.
        assertTrue(new Drawn(activity.findViewById(R.id.buttonPlus)).texts.isEmpty());
        press("C7");
        // After a number the unit key draws two texts, the symbol and the rate.
        assertEquals("[$, $/h]", new Drawn(activity.findViewById(R.id.buttonUserUnit)).texts.toString());
    }

    // "now + 1h =" typed by hand, at a given time of day
    private static String typed(Calendar time) {
        // Example: at 9:05 this gives "C9h05+1h=", clearing first and padding minutes to two
        // digits.
        return String.format("C%dh%02d+1h=", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
    }

    @Test
    public void nowTakesTheTimeOfDayIntoTheOperation() {
        shadowOf(activity).clickMenuItem(R.id.timeformat24Item);
        Calendar before = Calendar.getInstance();
        press("$+1h=");
        String now = lastLine();
        Calendar after = Calendar.getInstance();
        press(typed(before));
        String atBefore = lastLine();
        press(typed(after));
        // The clock can pass a minute between before and after, so the "now" line must match the
        // one typed at either time.
        assertTrue(now, now.equals(atBefore) || now.equals(lastLine()));
    }

    @Test
    public void replaysALoggedSessionIntoANewActivity() throws Exception {
        // setLogFile writes a session log in external storage: "i " lines hold the commands
        // received and an "o " line what was copied.
        activity.setLogFile("session.log");
        press("15$*8h=");
        activity.onContextItemSelected(new RoboMenuItem(R.id.copyResultItem));
        String display = lines();
        List<String> log = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "session.log").toPath());
        assertEquals("o 120.00$", log.get(log.size() - 1));
        final List<String> commands = new ArrayList<String>();
        for (String line : log) {
            if (line.startsWith("i ")) {
                commands.add(line.substring(2));
            }
        }

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is emptied, so the final check can pass only if the replay copies the
        // result again.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        final MoneyTimeActivity replay = Robolectric.buildActivity(MoneyTimeActivity.class).setup().get();
        activity = replay;
        // Commands run on their own thread while this thread keeps idling the main looper, so
        // anything they post to it runs; the loop stops once the thread has finished.
        Thread player = new Thread(new Runnable() {
            public void run() {
                for (String command : commands) {
                    replay.executeCmd(command);
                }
            }
        });
        player.start();
        while (player.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(display, lines());
        assertEquals("120.00$", clipboard());
    }

    private static void setStatic(String name, Object value) throws Exception {
        // The fields are static, so set() takes null as its target; setAccessible lets the test
        // write private fields.
        Field field = MoneyTimeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void aNewActivityGetsTheStoredFormatsAndUnitBack() throws Exception {
        // The format that the locale gives; the other one is chosen, so a lost choice shows
        boolean localeTwelveHours = MoneyTimeActivity.is12HoursTimeFormat();
        // The format opposite the locale's is chosen, so a new activity that ignored the stored
        // choice would show the locale's format and fail.
        int chosenFormat = localeTwelveHours ? R.id.timeformat24Item : R.id.timeformat12Item;
        shadowOf(activity).clickMenuItem(chosenFormat);
        shadowOf(activity).clickMenuItem(R.id.timeformatMMSS);
        shadowOf(activity).clickMenuItem(R.id.userUnitItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextUserUnit)).setText("€");
        ((RadioButton) dialog.findViewById(R.id.radioPerMinutes)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The fields live on in the process: back to what a new process holds before it reads the store
        setStatic("mTimeFormat12", localeTwelveHours);
        // Resetting the statics to what a fresh process holds means the new activity can only get
        // the chosen values from the store.
        setStatic("mTimeSeparatorMMSS", false);
        setStatic("mUserUnit", "$");
        setStatic("mUserTimeUnit", UserTimeUnit.PER_HOUR);
        try {
            activity = Robolectric.buildActivity(MoneyTimeActivity.class).setup().get();
            Menu menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(chosenFormat).isChecked());
            assertTrue(menu.findItem(R.id.timeformatMMSS).isChecked());
            press("2$=");
            assertEquals("2.00€/min=2.00€/min", lastLine());
        } finally {
            // Puts the per-hour rate back even when an assertion fails, so later tests start from
            // it.
            setStatic("mUserTimeUnit", UserTimeUnit.PER_HOUR);
        }
    }
}
