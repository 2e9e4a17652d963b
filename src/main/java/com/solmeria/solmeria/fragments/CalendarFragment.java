/*
 * Hosts a Caldroid month grid with a weekday selector (Day/Week mode) and a grid of month and year
 * buttons (Month/Year mode), plus an optional check-in/check-out switch that puts the grid into
 * period mode. Taps from the grid go through caldroidListener to CheckinCheckoutManager when
 * periodsEnabled is true and to DayWeekManager otherwise. Only one of timeConstraintsModel and
 * checkinTimeConstraintsModel is set by the constructor and by each switch toggle; the other stays
 * or becomes null. onCreateView inflates the layout, starts the grid and wires the switch, then
 * onViewCreated calls reloadUI, which builds the managers and attaches their touch listeners to
 * the buttons. calendarListener is static, so every instance shares whichever listener was set
 * last.
 */
package com.solmeria.solmeria.fragments;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solmeria.solmeria.view.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.solmeria.solmeria.view.CaldroidListener;
import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.calendar.CheckinCheckoutManager;
import com.solmeria.solmeria.controllers.calendar.DayWeekManager;
import com.solmeria.solmeria.controllers.calendar.HourPickerManager;
import com.solmeria.solmeria.controllers.calendar.MonthYearManager;
import com.solmeria.solmeria.facade.models.TimeConstraints;
import com.solmeria.solmeria.managers.ServerDateManager;
import com.solmeria.solmeria.utilities.CommonUtilities;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.utilities.SCKDateUtils;
import com.solmeria.solmeria.utilities.calendar.ICalendarListener;
import com.solmeria.solmeria.view.FontButton;
import com.solmeria.solmeria.view.FontTextView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This is the calendar fragment used to show the Day/Week or Month/Year view
 * 
 */
public class CalendarFragment extends Fragment {

	// LOG TAG
	private static final String logTag = CalendarFragment.class.getName();

	// Enumeration for the Calendar View Mode: Day/Week or Month/Year
	public enum CalendarViewMode {
		/**
		 * currViewMode starts as DayWeek in onCreateView, and toggleViewMode is the only method
		 * here that flips it.
		 */
		DayWeek, MonthYear
	}

	/**
	 * Copied from the constructor argument; stays false when the no-argument constructor is used.
	 */
	public boolean isEditable;

	// CALENDAR LISTENER
	private static ICalendarListener calendarListener;

	// LAYOUT VARIABLES

	private View rootView;

	/**
	 * When true, reloadUI disables the check-in/check-out switch, so the user cannot change its
	 * state.
	 */
	public boolean enablePeriodsDisabled;
	/**
	 * Created in setupCaldroidFragment and added as a child fragment into the R.id.calendar
	 * container.
	 */
	public CaldroidFragment caldroidFragment;
	/**
	 * toggleViewMode shows either calendarLayout plus daySelectorLayout or monthYearLayout, never
	 * both groups at once.
	 */
	private LinearLayout monthYearLayout, calendarLayout, daySelectorLayout;
	/**
	 * Hidden while period mode is on, in onCreateView and in the switch listener, so the mode
	 * buttons can't be used then.
	 */
	private LinearLayout calendarTypeSelector;

	// CHECK-IN CHECK-OUT SETUP LAYOUT
	public boolean periodsEnabled;
	/**
	 * Taken from the constructor; decides whether the whole check-in/check-out section is shown.
	 */
	private boolean checkinCheckoutVisible;
	/**
	 * Its listener is attached in setupCheckinCheckoutSwitch before reloadUI sets its checked
	 * state from periodsEnabled.
	 */
	public CheckBox checkinCheckoutSwitch;
	public FontTextView checkinCheckoutTitle, checkinCheckoutDescription;

	/** ATTRIBUTES USED INTO THE TOUCH CALENDAR LISTENER **/

	public CalendarViewMode currViewMode;
	public boolean seekBarDoubleTouchOn;

	/** ----------------------------------------------- **/

	// DAY-MONTH LAYOUT ELEMENTS
	private FontButton monthYearButton, dayWeekButton;

	// YEAR BUTTON SELECTOR INIT FOR MONTH/YEAR VIEW
	private FrameLayout year0Layout, year1Layout, year2Layout, year3Layout, year4Layout, year5Layout;

	// MONTH BUTTON SELECTOR INIT FOR MONTH/YEAR VIEW
	private FrameLayout janLayout, febLayout, marLayout, aprLayout, mayLayout, junLayout, julLayout, augLayout, sepLayout, octLayout,
			novLayout, decLayout;

	// SOLMERIA CALENDARS MANAGERS
	public DayWeekManager dayWeekManager;
	/**
	 * The day/week, month/year and hour picker managers are rebuilt on every reloadUI call, which
	 * drops the old instances.
	 */
	public MonthYearManager monthYearManager;
	public HourPickerManager hourPickerManager;
	/**
	 * Created lazily, in reloadUI when period mode is on, or on the first switch to period mode;
	 * later toggles reuse the same instance.
	 */
	public CheckinCheckoutManager checkinCheckoutManager;

	/**
	 * Read only in setupCaldroidFragment, as the fallback when the server date is unavailable.
	 */
	public Calendar cal = Calendar.getInstance();
	/**
	 * Last month and year reported by the grid's onChangeMonth callback.
	 */
	public int currMonth, currYear;

	/**
	 * Each reloadUI call appends the 12 month layouts and then the 6 year layouts, in that order.
	 */
	public ArrayList<FrameLayout> selectedButtons = new ArrayList<FrameLayout>();

	/**
	 * Day/week model; it is null while period mode is on, and it is also null after the
	 * no-argument constructor.
	 */
	public TimeConstraints timeConstraintsModel;

	/**
	 * Period-mode model; it is null while period mode is off.
	 */
	public TimeConstraints checkinTimeConstraintsModel;

	/**
	 * When true, the three touch callbacks below skip their debug log lines.
	 */
	public boolean skipLog = false;

	
	/**
	 * Receives the grid's events and sends each one to the manager that matches the current mode.
	 */
	private final CaldroidListener caldroidListener = new CaldroidListener() {

		// Left empty; taps reach the managers through onClickDate and onDoubleClickDate instead.
		@Override
		public void onSelectDate(Date date, View view) {

		}

		// Clears the day selection and resets the weekday buttons and the hour picker, so nothing
		// chosen in the previous month carries into the new one.
		@Override
		public void onChangeMonth(int month, int year) {
			// here reset always if a month change is registered
			dayWeekManager.selectedDays.clear();

			currMonth = month;
			currYear = year;

			// Recolours the weekend cells for the month that is now shown.
			caldroidFragment.setWeekends(month, year);

			dayWeekManager.resetWeekDayButtons();
			hourPickerManager.resetHourPicker();

		}

		@Override
		public void onLongClickDate(Date date, View view) {
			if (!skipLog)
				LogHelperApp.d(logTag, "DAY LONG TOUCH --> " + SCKDateUtils.dateFormatter.format(date));

			// The route depends only on periodsEnabled: a long touch goes to the check-in manager
			// in period mode and to the day/week manager otherwise.
			if (isCheckinCheckout())
				checkinCheckoutManager.handleDayLongTouch(date);
			else
				dayWeekManager.handleDayLongTouch(date);

		}

		@Override
		public void onCaldroidViewCreated() {
			// Called once the grid's views exist, so the title view can be styled at this point.
			caldroidFragment.getMonthTitleTextView().setTextColor(getResources().getColor(R.color.dark_gray));

			// disable description here
			try {
				// If the activity has no userPermissionSettings view, findViewById returns null
				// and the next lookup throws the NullPointerException caught below; a null
				// getActivity() ends up in the same catch block.
				View description = getActivity().findViewById(R.id.userPermissionSettings).findViewById(
						R.id.userSettingCalendar);
				FontTextView descTxt = (FontTextView) description.findViewById(R.id.settingsDescriptionTextView);
				if (descTxt != null)
					descTxt.setVisibility(View.GONE);
			} catch (NullPointerException npe) {
				// The catch only logs, so a missing description view never stops the grid from
				// being set up.
				LogHelperApp.d(logTag, "no description, we are in info peripheral frame");
			}

			// handle background for the hour picker months
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Deferred by 100 ms through a Handler bound to the current thread's looper,
					// so the drawing runs as a later message instead of inside this callback.
					hourPickerManager.drawHourPickerBackground();
				}
			}, 100);

		}

		@Override
		public void onDoubleClickDate(Date date) {
			if (!skipLog)
				LogHelperApp.d(logTag, "DAY DOUBLE TOUCH --> " + SCKDateUtils.dateFormatter.format(date));

			// In period mode a double touch is handled exactly like a single touch; in day/week
			// mode it passes true to mark the double touch.
			if (isCheckinCheckout())
				checkinCheckoutManager.handleDayTouch(date);
			else
				dayWeekManager.handleDaySingleOrDoubleTouch(date, true);

			// Set only after a double touch; toggleViewMode and the switch listener set it back to
			// false.
			canClearNextTouch = true;
		}

		@Override
		public void onClickDate(Date date) {
			if (!skipLog)
				LogHelperApp.d(logTag, "DAY SINGLE TOUCH --> " + SCKDateUtils.dateFormatter.format(date));

			// A single touch passes false, which is its only difference from onDoubleClickDate in
			// day/week mode.
			if (isCheckinCheckout())
				checkinCheckoutManager.handleDayTouch(date);
			else
				dayWeekManager.handleDaySingleOrDoubleTouch(date, false);

		}

	};

	/**
	 * Public flag that collaborators read; the rules for setting it are given at the places above
	 * that write it.
	 */
	public boolean canClearNextTouch;

	/**
	 * Android needs a public no-argument constructor to re-create a fragment; with it
	 * periodsEnabled is false and both models are null.
	 */
	public CalendarFragment() {
		// DEFAULT EMPTY CONSTRUCTOR
	}

	/**
	 * Suppresses the lint check against fragments with non-default constructors; the arguments are
	 * kept in fields, not in a Bundle.
	 */
	@SuppressLint("ValidFragment")
	public CalendarFragment(@NonNull TimeConstraints timeConstraintsModel, boolean isEditable, boolean checkinCheckoutVisible,
			boolean openInPeriodMode) {
		super();
		// Either flag selects period mode. Example: openInPeriodMode false with a model whose
		// isCheckinCheckout() is true still fills checkinTimeConstraintsModel and sets
		// periodsEnabled to true.
		if (openInPeriodMode || timeConstraintsModel.isCheckinCheckout()) {
			// Stores the result of copy(), not the caller's reference, and leaves the other model
			// null.
			this.checkinTimeConstraintsModel = timeConstraintsModel.copy();
			this.periodsEnabled = true;
		} else {
			this.timeConstraintsModel = timeConstraintsModel.copy();
			this.periodsEnabled = false;
		}
		this.isEditable = isEditable;
		this.checkinCheckoutVisible = checkinCheckoutVisible;
	}

	/**
	 * Must read currViewMode before it is flipped further down, since every visibility and button
	 * state here comes from the old mode.
	 */
	private void toggleViewMode() {
		// Leaving DayWeek hides the grid and the weekday selector and shows the month/year layout;
		// leaving MonthYear does the reverse.
		calendarLayout.setVisibility(currViewMode.equals(CalendarViewMode.DayWeek) ? View.GONE : View.VISIBLE);
		daySelectorLayout.setVisibility(currViewMode.equals(CalendarViewMode.DayWeek) ? View.GONE : View.VISIBLE);
		monthYearLayout.setVisibility(currViewMode.equals(CalendarViewMode.DayWeek) ? View.VISIBLE : View.GONE);

		// change selection mode comes here
		CommonUtilities.changeCalendarModeButtonStatus(getResources(), dayWeekButton, currViewMode.equals(CalendarViewMode.MonthYear));
		// Leaving DayWeek passes false for dayWeekButton and true for monthYearButton; leaving
		// MonthYear passes the opposite values.
		CommonUtilities.changeCalendarModeButtonStatus(getResources(), monthYearButton, currViewMode.equals(CalendarViewMode.DayWeek));

		// here also
		currViewMode = currViewMode.equals(CalendarViewMode.DayWeek) ? CalendarViewMode.MonthYear : CalendarViewMode.DayWeek;

		// update the view
		if (currViewMode.equals(CalendarViewMode.DayWeek))
			caldroidFragment.refreshAllViews();
		else
			monthYearManager.updateMonthYearView();

		// here clear ALL

		// day week data
		dayWeekManager.clearSelectedDays();

		// month year data
		monthYearManager.clearMonthButtons();
		// Selections from both modes and the hour picker are cleared on every toggle, so each mode
		// starts empty whichever mode it came from.
		monthYearManager.clearYearButtons();

		// clear hour picker
		hourPickerManager.resetHourPicker();

		// turn off canclearflag
		canClearNextTouch = false;
	}

	/**
	 * Switching changes which model is live, re-points every grid adapter at it, resets the hour
	 * picker and then notifies calendarListener.
	 */
	private void setupCheckinCheckoutSwitch() {

		checkinCheckoutSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// if is getting called without really switching, we return
				if (periodsEnabled == isChecked)
					return;

				// Stored before the manager calls that follow; isCheckinCheckout() and
				// getTimeConstraints() read this field.
				CalendarFragment.this.periodsEnabled = isChecked;

				hourPickerManager.setDayType();

				// Only in MonthYear mode: turning periods on shows the day grid in place of the
				// month/year buttons, and turning them off swaps them back; currViewMode itself is
				// not changed.
				if (currViewMode.equals(CalendarViewMode.MonthYear)) {
					monthYearLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					calendarLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}

				// change title and subtitle based on enablement

				CalendarFragment.this.calendarTypeSelector.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				checkinCheckoutDescription.setVisibility(isChecked ? View.VISIBLE : View.GONE);

				// here we have to bulid the appropriate model to be passed to
				// the
				// calendar methods
				if (isChecked) {

					// Turning periods on drops the day/week model and starts an empty period
					// model, so earlier selections are not carried over.
					timeConstraintsModel = null;

					// The loop below pushes this new model into every page adapter of the grid,
					// since each adapter keeps its own reference.
					checkinTimeConstraintsModel = new TimeConstraints();

					if (checkinCheckoutManager == null)
						checkinCheckoutManager = new CheckinCheckoutManager(CalendarFragment.this);

					// here we have to update the adapters
					for (CaldroidGridAdapter adapter : caldroidFragment.getDatePagerAdapters())
						((com.solmeria.solmeria.view.CaldroidGridAdapter) adapter).timeConstraintsModel = checkinTimeConstraintsModel;

				} else {

					checkinTimeConstraintsModel = null;

					timeConstraintsModel = new TimeConstraints();

					// Hands the day/week manager's selected days back to the grid before the
					// adapters get the new empty model.
					caldroidFragment.setCurrSelectedDays(dayWeekManager.selectedDays);

					// here we have to update the adapters
					for (CaldroidGridAdapter adapter : caldroidFragment.getDatePagerAdapters())
						((com.solmeria.solmeria.view.CaldroidGridAdapter) adapter).timeConstraintsModel = timeConstraintsModel;

				}

				// handle text for the hour picker label and so on
				hourPickerManager.setupTexts();

				// here we need to reset the Hour Picker model
				hourPickerManager.resetHourPicker();

				// Runs after the adapters are updated, so the cells are redrawn against the new
				// model.
				caldroidFragment.refreshAllViews();

				// Any pending double-touch state is dropped when the mode changes.
				canClearNextTouch = false;

				// The listener is told last, once the fragment is fully in the new mode.
				if (calendarListener != null)
					calendarListener.checkinCheckoutChecked(isChecked);

			}
		});
	}

	/**
	 * Fills six buttons with consecutive years starting at the current year: if the current year
	 * is Y, the buttons show Y to Y+5, each tagged with its year as an Integer. Only the first
	 * button, the current year, is coloured green and bold.
	 */
	private void setupYearButtons() {
		int year0, year1, year2, year3, year4, year5;

		// empty years
		// setup here
		monthYearManager.selectedYearBtns = new HashMap<Integer, Boolean>();

		// get current year
		DateTime currDate = ServerDateManager.getInstance().getNow(null);
		// Uses the server's current date when there is one, otherwise the device clock.
		if (currDate != null)
			year0 = currDate.getYear();
		else
			year0 = Calendar.getInstance().get(Calendar.YEAR);

		year0Layout = (FrameLayout) rootView.findViewById(R.id.year0Btn);

		monthYearManager.selectedYearBtns.put(year0, false);
		FontButton year0Btn = (FontButton) year0Layout.findViewById(R.id.monthYearFontButton);

		year0Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year0Btn.setOnLongClickListener(null);

		year0Btn.setText(String.valueOf(year0));
		year0Btn.setTag(year0);

		year0Btn.setTextColor(getResources().getColor(R.color.green));
		year0Btn.setTypeface(null, Typeface.BOLD);

		// Year layouts are added after the month layouts, because reloadUI calls setupMonthButtons
		// first.
		selectedButtons.add(year0Layout);

		// next
		year1 = year0 + 1;
		year1Layout = (FrameLayout) rootView.findViewById(R.id.year1Btn);

		monthYearManager.selectedYearBtns.put(year1, false);
		FontButton year1Btn = (FontButton) year1Layout.findViewById(R.id.monthYearFontButton);

		year1Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year1Btn.setOnLongClickListener(null);

		year1Btn.setText(String.valueOf(year1));
		year1Btn.setTag(year1);

		selectedButtons.add(year1Layout);

		// next
		year2 = year1 + 1;
		year2Layout = (FrameLayout) rootView.findViewById(R.id.year2Btn);

		monthYearManager.selectedYearBtns.put(year2, false);
		FontButton year2Btn = (FontButton) year2Layout.findViewById(R.id.monthYearFontButton);

		year2Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year2Btn.setOnLongClickListener(null);

		year2Btn.setText(String.valueOf(year2));
		year2Btn.setTag(year2);

		selectedButtons.add(year2Layout);

		// next
		year3 = year2 + 1;
		year3Layout = (FrameLayout) rootView.findViewById(R.id.year3Btn);

		monthYearManager.selectedYearBtns.put(year3, false);
		FontButton year3Btn = (FontButton) year3Layout.findViewById(R.id.monthYearFontButton);

		year3Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year3Btn.setOnLongClickListener(null);

		year3Btn.setText(String.valueOf(year3));
		year3Btn.setTag(year3);

		selectedButtons.add(year3Layout);

		// next
		year4 = year3 + 1;
		year4Layout = (FrameLayout) rootView.findViewById(R.id.year4Btn);

		monthYearManager.selectedYearBtns.put(year4, false);
		FontButton year4Btn = (FontButton) year4Layout.findViewById(R.id.monthYearFontButton);

		year4Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year4Btn.setOnLongClickListener(null);

		year4Btn.setText(String.valueOf(year4));
		year4Btn.setTag(year4);

		selectedButtons.add(year4Layout);

		// next
		year5 = year4 + 1;
		year5Layout = (FrameLayout) rootView.findViewById(R.id.year5Btn);

		monthYearManager.selectedYearBtns.put(year5, false);
		FontButton year5Btn = (FontButton) year5Layout.findViewById(R.id.monthYearFontButton);

		year5Btn.setOnTouchListener(monthYearManager.yearSelectorTouchListener);
		year5Btn.setOnLongClickListener(null);

		year5Btn.setText(String.valueOf(year5));
		year5Btn.setTag(year5);

		selectedButtons.add(year5Layout);
	}

	/**
	 * Month keys in selectedMonthBtns run from 0 to 11, while button tags run from 1 to 12, which
	 * is the numbering getMonthButtonLayoutFromValue expects. Example: in March, date4j's
	 * getMonth() gives 3, so currMonth is 2 and the button tagged 3 is highlighted.
	 */
	private void setupMonthButtons() {
		// This local currMonth hides the field of the same name; the field is not changed here.
		int currMonth;

		monthYearManager.selectedMonthBtns = new HashMap<Integer, Boolean>();

		// get current month
		DateTime currDate = ServerDateManager.getInstance().getNow(null);
		// date4j months start at 1, so one is subtracted to match the 0-based Calendar.MONTH used
		// in the fallback.
		if (currDate != null)
			currMonth = currDate.getMonth() - 1;
		else
			currMonth = Calendar.getInstance().get(Calendar.MONTH);

		// temp references
		FontButton monthBtn;

		janLayout = (FrameLayout) rootView.findViewById(R.id.monthJanBtn);

		monthBtn = (FontButton) janLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.january);
		// The tag is 1-based while the map key on the next step is 0-based; each month button
		// follows the same offset of one.
		monthBtn.setTag(1);

		monthYearManager.selectedMonthBtns.put(0, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 0) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(janLayout);

		febLayout = (FrameLayout) rootView.findViewById(R.id.monthFebBtn);

		monthBtn = (FontButton) febLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.february);
		monthBtn.setTag(2);

		monthYearManager.selectedMonthBtns.put(1, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 1) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(febLayout);

		marLayout = (FrameLayout) rootView.findViewById(R.id.monthMarBtn);

		monthBtn = (FontButton) marLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.march);
		monthBtn.setTag(3);

		monthYearManager.selectedMonthBtns.put(2, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 2) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(marLayout);

		aprLayout = (FrameLayout) rootView.findViewById(R.id.monthAprBtn);

		monthBtn = (FontButton) aprLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.april);
		monthBtn.setTag(4);

		monthYearManager.selectedMonthBtns.put(3, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 3) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(aprLayout);

		mayLayout = (FrameLayout) rootView.findViewById(R.id.monthMayBtn);

		monthBtn = (FontButton) mayLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.may);
		monthBtn.setTag(5);

		monthYearManager.selectedMonthBtns.put(4, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 4) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(mayLayout);

		junLayout = (FrameLayout) rootView.findViewById(R.id.monthJunBtn);

		monthBtn = (FontButton) junLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.june);
		monthBtn.setTag(6);

		monthYearManager.selectedMonthBtns.put(5, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 5) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(junLayout);

		julLayout = (FrameLayout) rootView.findViewById(R.id.monthJulBtn);

		monthBtn = (FontButton) julLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.july);
		monthBtn.setTag(7);

		monthYearManager.selectedMonthBtns.put(6, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 6) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(julLayout);

		augLayout = (FrameLayout) rootView.findViewById(R.id.monthAugBtn);

		monthBtn = (FontButton) augLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.august);
		monthBtn.setTag(8);

		monthYearManager.selectedMonthBtns.put(7, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 7) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(augLayout);

		sepLayout = (FrameLayout) rootView.findViewById(R.id.monthSepBtn);

		monthBtn = (FontButton) sepLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.september);
		monthBtn.setTag(9);

		monthYearManager.selectedMonthBtns.put(8, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 8) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(sepLayout);

		octLayout = (FrameLayout) rootView.findViewById(R.id.monthOctBtn);

		monthBtn = (FontButton) octLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.october);
		monthBtn.setTag(10);

		monthYearManager.selectedMonthBtns.put(9, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 9) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(octLayout);

		novLayout = (FrameLayout) rootView.findViewById(R.id.monthNovBtn);

		monthBtn = (FontButton) novLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.november);
		monthBtn.setTag(11);

		monthYearManager.selectedMonthBtns.put(10, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 10) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(novLayout);

		decLayout = (FrameLayout) rootView.findViewById(R.id.monthDecBtn);

		monthBtn = (FontButton) decLayout.findViewById(R.id.monthYearFontButton);
		monthBtn.setText(R.string.december);
		monthBtn.setTag(12);

		monthYearManager.selectedMonthBtns.put(11, false);
		monthBtn.setOnTouchListener(monthYearManager.monthSelectorTouchListener);
		monthBtn.setOnLongClickListener(null);

		if (currMonth == 11) {
			monthBtn.setTextColor(getResources().getColor(R.color.green));
			monthBtn.setTypeface(null, Typeface.BOLD);
		}

		selectedButtons.add(decLayout);
	}

	/**
	 * Weekday buttons are tagged and keyed with java.util.Calendar constants such as MONDAY and
	 * SUNDAY, not with positions, so SparseBooleanArray keys follow those values.
	 */
	private void setupDayWeekButtons() {
		final FontButton mon, tue, wed, thu, fri, sat, sun;

		dayWeekManager.selectedWeekDayBtns = new SparseBooleanArray();

		// setup week day selector

		mon = (FontButton) rootView.findViewById(R.id.daySelectorMonday);
		// Touch handling goes only through the manager's shared listener; the long-click and click
		// listeners are set to null.
		mon.setTag(Calendar.MONDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.MONDAY, false);

		mon.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		mon.setOnLongClickListener(null);
		mon.setOnClickListener(null);

		tue = (FontButton) rootView.findViewById(R.id.daySelectorTuesday);
		tue.setTag(Calendar.TUESDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.TUESDAY, false);
		tue.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		tue.setOnLongClickListener(null);
		tue.setOnClickListener(null);

		wed = (FontButton) rootView.findViewById(R.id.daySelectorWednesday);
		wed.setTag(Calendar.WEDNESDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.WEDNESDAY, false);
		wed.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		wed.setOnLongClickListener(null);
		wed.setOnClickListener(null);

		thu = (FontButton) rootView.findViewById(R.id.daySelectorThursday);
		thu.setTag(Calendar.THURSDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.THURSDAY, false);
		thu.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		thu.setOnLongClickListener(null);
		thu.setOnClickListener(null);

		fri = (FontButton) rootView.findViewById(R.id.daySelectorFriday);
		fri.setTag(Calendar.FRIDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.FRIDAY, false);
		fri.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		fri.setOnLongClickListener(null);
		fri.setOnClickListener(null);

		sat = (FontButton) rootView.findViewById(R.id.daySelectorSaturday);
		sat.setTag(Calendar.SATURDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.SATURDAY, false);
		sat.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		sat.setOnLongClickListener(null);
		sat.setOnClickListener(null);

		sun = (FontButton) rootView.findViewById(R.id.daySelectorSunday);
		sun.setTag(Calendar.SUNDAY);

		dayWeekManager.selectedWeekDayBtns.put(Calendar.SUNDAY, false);
		sun.setOnTouchListener(dayWeekManager.weekDaySelectorTouchListener);
		sun.setOnLongClickListener(null);
		sun.setOnClickListener(null);
	}

	/**
	 * Builds the grid's arguments from the current month and year, styles the grid and commits it
	 * as a child fragment; the FragmentTransaction commit runs asynchronously, so the grid's
	 * callbacks arrive later.
	 */
	private void setupCaldroidFragment() {
		Bundle bundle = new Bundle();

		// The grid receives a reference to this fragment in its constructor.
		caldroidFragment = new CaldroidFragment(this);
		// Caldroid

		DateTime currNow = ServerDateManager.getInstance().getNow();

		// Prefers the server's date; the year and month fall back to the cal field.
		final int year = currNow != null ? currNow.getYear() : cal.get(Calendar.YEAR);
		// Calendar.get(Calendar.MONTH) returns 0 for January
		final int month = currNow != null ? currNow.getMonth() : cal.get(Calendar.MONTH) + 1;
		// The grid expects a 1-based month. Example: Calendar.MONTH gives 2 for March, so the
		// value stored is 3; date4j already returns 3.
		bundle.putInt("month", month);
		bundle.putInt("year", year);
		bundle.putInt("startDayOfWeek", CaldroidFragment.MONDAY);
		bundle.putBoolean("sixWeeksInCalendar", false);
		bundle.putBoolean("enableSwipe", false);
		bundle.putBoolean("squareTextViewCell", true);

		caldroidFragment.setArguments(bundle);

		caldroidFragment.setSkipNextPrevMonthBg(true);

		caldroidFragment.setDefaultTextColor(getResources().getColor(R.color.dark_gray));

		caldroidFragment.setWeekDaysAreVisible(false);

		caldroidFragment.setSelectedTextColor(getResources().getColor(R.color.light_gray));

		// SetUP CaldroidListener
		caldroidFragment.setCaldroidListener(caldroidListener);

		// Uses the child fragment manager, so the grid is nested in this fragment's lifecycle, and
		// replace swaps out any grid already in R.id.calendar.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.calendar, caldroidFragment);
		transaction.commit();

	}

	/**
	 * Because the field is static, this clears the listener for every instance, not just this one.
	 */
	public void destroyCalendarListener() {
		calendarListener = null;
	}

	/**
	 * Maps a 1-based month tag from 1 to 12 to its layout; any other value returns null, and so
	 * does any call made before setupMonthButtons has run.
	 */
	public FrameLayout getMonthButtonLayoutFromValue(int value) {
		switch (value) {
		case 1:
			return janLayout;
		case 2:
			return febLayout;
		case 3:
			return marLayout;
		case 4:
			return aprLayout;
		case 5:
			return mayLayout;
		case 6:
			return junLayout;
		case 7:
			return julLayout;
		case 8:
			return augLayout;
		case 9:
			return sepLayout;
		case 10:
			return octLayout;
		case 11:
			return novLayout;
		case 12:
			return decLayout;
		}

		return null;
	}

	/**
	 * In period mode it builds a new TimeConstraints from the manager's period list on every call,
	 * which needs checkinCheckoutManager to exist; otherwise it returns the stored day/week model
	 * itself, which may be null.
	 */
	public TimeConstraints getTimeConstraints() {
		if (periodsEnabled) {
			TimeConstraints constraints = new TimeConstraints();
			constraints.initPeriods(checkinCheckoutManager.periodArrayList);
			constraints.convertAllTimerange();
			return constraints;
		}

		return timeConstraintsModel;
	}

	public boolean isCheckinCheckout() {
		return periodsEnabled;
	}

	/**
	 * A null model counts as empty, which covers period mode being off after the no-argument
	 * constructor.
	 */
	public boolean isEmpty() {
		TimeConstraints timeConstraints = getTimeConstraints();
		return timeConstraints == null || timeConstraints.isEmpty();
	}

	/**
	 * Must run setupCaldroidFragment and setupCheckinCheckoutSwitch before reloadUI, which runs
	 * from onViewCreated and expects these views and the listener to be in place.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.component_calendar, container, false);

		this.currViewMode = CalendarViewMode.DayWeek;

		// INIT CALDROID FRAGMENT
		setupCaldroidFragment();

		// DAY-WEEK LAYOUT COMPONENTS

		monthYearLayout = (LinearLayout) rootView.findViewById(R.id.monthYearLayout);
		// Hidden at start to match the initial DayWeek mode.
		monthYearLayout.setVisibility(View.GONE);

		calendarLayout = (LinearLayout) rootView.findViewById(R.id.calendar);
		daySelectorLayout = (LinearLayout) rootView.findViewById(R.id.daySelectorLayout);
		calendarTypeSelector = (LinearLayout) rootView.findViewById(R.id.calendarTypeSelector);
		// Both visibilities follow periodsEnabled as set by the constructor.
		calendarTypeSelector.setVisibility(periodsEnabled ? View.GONE : View.VISIBLE);

		// SETUP CHECKIN CHECKOUT SECTION HERE !!!
		final LinearLayout checkinSettings = (LinearLayout) rootView.findViewById(R.id.checkinCheckoutSection);
		checkinSettings.setVisibility(checkinCheckoutVisible ? View.VISIBLE : View.GONE);
		checkinCheckoutSwitch = (CheckBox) checkinSettings.findViewById(R.id.settingsSwitch);
		// The listener is in place before reloadUI calls setChecked, but that call passes the
		// value periodsEnabled already holds, so the listener's guard returns at once.
		setupCheckinCheckoutSwitch();
		checkinCheckoutTitle = (FontTextView) checkinSettings.findViewById(R.id.settingsTitleTextView);
		checkinCheckoutDescription = (FontTextView) checkinSettings.findViewById(R.id.settingsDescriptionTextView);
		checkinCheckoutDescription.setVisibility(periodsEnabled ? View.VISIBLE : View.GONE);

		// hide image checkin checkin
		checkinSettings.findViewById(R.id.settingsImageView).setVisibility(View.GONE);

		checkinCheckoutTitle.setText(getActivity().getString(R.string.checkin_checkout).toUpperCase());
		checkinCheckoutDescription.setText(getActivity().getString(R.string.checkin_checkout_description));

		// DAY-MONTH LAYOUT INIT

		// TO CHANGE MONTH/YEAR TO DAY WEEK AND VICEVERSA
		// TOGGLE FROM ONE YO THE ANOTHER AND VICEVERSA
		this.monthYearButton = (FontButton) rootView.findViewById(R.id.calendarMonthYear);
		// Each mode button only acts when the other mode is active, so pressing the button of the
		// current mode does nothing.
		monthYearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (currViewMode.equals(CalendarViewMode.DayWeek)) {

					toggleViewMode();

				}

			}
		});

		this.dayWeekButton = (FontButton) rootView.findViewById(R.id.calendarDayWeekBtn);
		dayWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currViewMode.equals(CalendarViewMode.MonthYear)) {

					toggleViewMode();

				}
			}

		});

		// SET NOT SELECTABLE ON START
		dayWeekButton.setClickable(false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * reloadUI needs rootView, which onCreateView has just set.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		reloadUI();
	}

	/**
	 * Does nothing when no listener is set.
	 */
	public void raiseSomethingChanged() {
		if (calendarListener != null)
			calendarListener.somethingChanged();
	}

	/**
	 * Returns early before onCreateView has run. Otherwise it builds the managers first, because
	 * the setup methods below write into their maps and attach their touch listeners.
	 */
	public void reloadUI() {
		// ONLY IF ROOT VIEW NOT NULL
		if (rootView == null)
			return;

		// INIT CALENDAR MANAGERS
		this.dayWeekManager = new DayWeekManager(CalendarFragment.this, getActivity());
		this.monthYearManager = new MonthYearManager(CalendarFragment.this, getActivity());
		this.hourPickerManager = new HourPickerManager(CalendarFragment.this, rootView, getActivity());
		// Runs after hourPickerManager exists; the switch listener would call into it if the value
		// differed.
		checkinCheckoutSwitch.setChecked(periodsEnabled);

		checkinCheckoutSwitch.setEnabled(!enablePeriodsDisabled);

		// onsetting ui reload, we have to reset the checkincheckout list
		// based on data
		if (periodsEnabled && checkinCheckoutManager == null) {

			checkinCheckoutManager = new CheckinCheckoutManager(CalendarFragment.this);
			// Needs checkinTimeConstraintsModel, which the constructor fills whenever it sets
			// periodsEnabled to true; the periods are copied into the manager and then turned into
			// selected days.
			checkinCheckoutManager.periodArrayList.clear();
			checkinCheckoutManager.periodArrayList.addAll(checkinTimeConstraintsModel.periods);
			checkinCheckoutManager.fromPeriodsToDays();

		}

		// Order matters for selectedButtons: the 12 month layouts go in before the 6 year layouts.
		setupDayWeekButtons();
		setupMonthButtons();
		setupYearButtons();

	}

	/**
	 * Stored in a static field, so the last listener set applies to every instance.
	 */
	public void setCalendarListener(ICalendarListener listener) {
		CalendarFragment.calendarListener = listener;
	}

}
