/*
 * Drives a half-hour range seek bar (positions 0 to 48) that sets start and end times for whatever
 * the calendar fragment has selected, and writes those times into the fragment's model. initViews
 * builds the bar and wires its listeners. A drag that changes the range by at least two steps
 * updates the two time labels. saveHourPickerChanges then reads the times back from those labels
 * and routes them to the day/week, check-in/check-out or month/year manager. When periods are off
 * and the fragment is editable, double tap applies the maximum default hours and long tap deletes
 * the selected entries; the tap prompt applies the normal default. Fragment flags such as
 * seekBarDoubleTouchOn, periodsEnabled, isEditable and currViewMode are read and written
 * throughout, so the fragment's state must be ready before any of these calls.
 */
package com.solmeria.solmeria.controllers.calendar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solmeria.solmeria.R;
import com.solmeria.solmeria.controllers.SCKApplicationController;
import com.solmeria.solmeria.facade.models.Day;
import com.solmeria.solmeria.facade.models.TimeRange;
import com.solmeria.solmeria.facade.models.Year;
import com.solmeria.solmeria.fragments.CalendarFragment;
import com.solmeria.solmeria.listeners.DoubleTouchListener;
import com.solmeria.solmeria.utilities.LogHelperApp;
import com.solmeria.solmeria.view.FontTextView;
import com.solmeria.solmeria.view.RangeSeekBar;

public class HourPickerManager {
	/**
	 * Positions are half hours, so 0 is 00:00 and 48 is 24:00; the bar is created in initViews.
	 */
	public RangeSeekBar<Integer> seekBar;
	private String lastStartText;
	private String lastEndText;
    private Activity activity;
    private FontTextView startTextView, endTextView, startTitleTextView, endTitleTextView, tapSetTimeTextView;
    /**
     * previousMinValue and previousMaxValue hold the last range passed to the save path, or -1
     * after clearPickerValues. minuteOffset and hourValue are scratch values shared with
     * computeHourAndMinutes and are overwritten on every label update.
     */
    private int previousMinValue, previousMaxValue, minuteOffset, hourValue;
    private ImageView hourPickerImageView;
    /**
     * Set once the tick background has been drawn, so later calls to drawHourPickerBackground
     * return early; nothing in this class resets it.
     */
    private boolean backgroundDrawn;
    private ViewGroup barLayout;
    private View centralLineView;
    private CalendarFragment calendarFragment;
    /**
     * Bound to the Looper of the thread that builds this object, so the delayed background draw
     * runs on that thread.
     */
    Handler handler = new Handler();
    private RelativeLayout barContainerLayout, barContainerHoursLayout;
    private LinearLayout hourPickerTextLayout;
    private View rootView;
    
	private static final String LOG_TAG = "com.solmeria.solmeria.controllers.calendar.HourPickerManager";
	private SCKApplicationController appController = SCKApplicationController.getInstance();

    public HourPickerManager(CalendarFragment calendarFragment, View rootView, Activity activity) {
        this.calendarFragment = calendarFragment;
        this.rootView = rootView;
        this.activity = activity;
        // initViews runs last because it reads rootView and activity, and it ends with
        // resetHourPicker, which reads calendarFragment flags.
        initViews();
    }
    
    // converts a picker value (half hours) into hour and minutes
    private void computeHourAndMinutes(int value) {
    	// Both callers store value % 2 here first, so from them only cases 0 and 1 arise. An odd
    	// value carries 30 minutes and is rounded down to the whole hour before halving. For
    	// example, 17 gives minuteOffset 30 and hourValue 16 / 2 = 8, shown as 08:30, and 48 gives
    	// 24:00. Any other offset, such as -1 from a negative value, returns with hourValue
    	// unchanged.
    	switch (minuteOffset) {
		case 0:
			minuteOffset = 0;
			break;
		case 1:
			minuteOffset = 30;
			value--;
			break;
		case 2:
			minuteOffset = 60;
			value -= 2;
			break;
		case 3:
			minuteOffset = 90;
			value -= 3;
			break;
		default:
			return;
		}
    	hourValue = value / 2;
    }
    
    private void updateStartText(Integer value) {
        // minuteOffset is both the input and the output of computeHourAndMinutes, so it must hold
        // the half-hour remainder before the call.
        minuteOffset = value % 2;
        computeHourAndMinutes(value);
        startTextView.setText(String.format("%02d:%02d", hourValue, minuteOffset));
        // Every label update re-applies editability and notifies the fragment, including updates
        // that come from setPickerValues rather than a drag.
        seekBar.setEnabled(calendarFragment.isEditable);
        calendarFragment.raiseSomethingChanged();
    }

    private void initViews() {
        hourPickerImageView = (ImageView) rootView.findViewById(R.id.hourPickerImageView);
        barContainerLayout = (RelativeLayout) rootView.findViewById(R.id.barContainerLayout);
        barContainerHoursLayout = (RelativeLayout) rootView.findViewById(R.id.barContainerHoursLayout);
        startTextView = (FontTextView) rootView.findViewById(R.id.startTextView);
        startTitleTextView = (FontTextView) rootView.findViewById(R.id.startTitleTextView);
        endTextView = (FontTextView) rootView.findViewById(R.id.endTextView);
        endTitleTextView = (FontTextView) rootView.findViewById(R.id.endTitleTextView);
        tapSetTimeTextView = (FontTextView) rootView.findViewById(R.id.tapSetTimeTextView);
        centralLineView = (View) rootView.findViewById(R.id.centralLine);
        hourPickerTextLayout = (LinearLayout) rootView.findViewById(R.id.hourPickerTextLinear);
        // Tapping the prompt applies the standard default hours, and only when the fragment is
        // editable.
        tapSetTimeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HourPickerManager.this.onTapSetTimeClicked();
			}
        });
        tapSetTimeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HourPickerManager.this.onTapSetTimeClicked();
			}
        });
        barLayout = (ViewGroup) rootView.findViewById(R.id.barLayout);
        // 49 positions from 0 to 48 with step 1; the height comes from an integer resource.
        seekBar = new RangeSeekBar<Integer>(0, 48, 1, activity, activity.getResources().getInteger(R.integer.hour_picker_height));
        // Values are reported during a drag as well as on release, so the model is updated live;
        // handleRangeChanged filters out repeated pairs.
        seekBar.setNotifyWhileDragging(true);        
        
    	// A double touch raises seekBarDoubleTouchOn before handleDoubleTouch runs, so range
    	// events caused by that gesture are dropped until the flag is cleared.
    	seekBar.setOnTouchListener(new DoubleTouchListener(activity) {
			@Override
			public void onDoubleTouch(View v, MotionEvent event) {
				calendarFragment.seekBarDoubleTouchOn = true;
				handleDoubleTouch();
			}

			@Override
			public void onSingleTouch(View v, MotionEvent event) {
			}

			@Override
			public void onLongTouch(View v, MotionEvent event) {
				clearSelectedPeriods();
			}

			@Override
			public void onTouch(MotionEvent event) {
	            
	            // handle hour picker change (finger down --- finger up)
	            if (seekBar.getDayType().equals(RangeSeekBar.DayType.CheckinCheckoutMiddle))
	            	return;
	            
	            // Finger up clears hourPickerIsMoving and lets the fragment clear on its next
	            // touch. These changes happen before the skipLog check, so they apply with or
	            // without logging. Middle days of a period return earlier and leave both flags
	            // untouched.
	            if (event.getAction() == MotionEvent.ACTION_UP) {
	            	
	            	calendarFragment.canClearNextTouch = true;
	            	appController.hourPickerIsMoving = false;
            		if (calendarFragment.skipLog)
            			return;
            		LogHelperApp.d(LOG_TAG, "*** HOUR PICKER UP");
					return;
	            }
	            
	            if (event.getAction() == MotionEvent.ACTION_DOWN) {
            		appController.hourPickerIsMoving = true;
            		if (calendarFragment.skipLog)
            			return;
            		LogHelperApp.d(LOG_TAG, "*** HOUR PICKER DOWN");
					return;
	            }
			}
        });
    	
		// block default long & single click listeners
		seekBar.setOnLongClickListener(null);
		seekBar.setOnClickListener(null);
        
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
        	
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                handleRangeChanged(bar, (Integer)minValue, (Integer)maxValue);
            }

            private void handleRangeChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
            	
            	// While a double tap is applying the maximum default, range events are dropped;
            	// handleDoubleTouch clears the flag.
            	if (calendarFragment.seekBarDoubleTouchOn)
            		return;
            	
            	// handle hour picker change (drag values)
            	if (previousMaxValue == maxValue && previousMinValue == minValue) {
            		if (!calendarFragment.skipLog)
            			LogHelperApp.v(LOG_TAG, String.format("++++++++++ SKIP VALUES (min: %d, max: %d) +++++++++", minValue, maxValue));
            		return;
            	}
            	
            	// Ranges under two steps (one hour) are neither shown nor saved, and the previous
            	// values stay unchanged. For example, min 20 and max 21 (10:00 to 10:30) is
            	// skipped.
            	if (Math.abs(maxValue-minValue)<2) {
            		if (!calendarFragment.skipLog)
            			LogHelperApp.d(LOG_TAG, "interval minor than 1h, skip");
            		return;
            	}
            	
           		if (!calendarFragment.skipLog)
           			LogHelperApp.v(LOG_TAG, String.format("**** setOnRangeSeekBarChangeListener (min: %d, max: %d)", minValue, maxValue));
		        // The labels must be updated before saving, because saveHourPickerChanges reads
		        // the hours back from the two text views. The previous pair is stored last, so the
		        // same values reported again are skipped above.
		        updateStartText(minValue);
		        updateEndText(maxValue);
		        saveHourPickerChanges();
		        previousMinValue = minValue;
		        previousMaxValue = maxValue;
            }
        });
        barLayout.addView(seekBar);
        setupTexts();
        resetHourPicker();
    }

    private void updateEndText(Integer value) {
        minuteOffset = value % 2;
        computeHourAndMinutes(value);
        endTextView.setText(String.format("%02d:%02d", hourValue, minuteOffset));
        seekBar.setEnabled(calendarFragment.isEditable);
        calendarFragment.raiseSomethingChanged();
    }

    private void setPickerToMaxDefault() {
    	// Day's maximum default hour strings become half-hour positions. setPickerValues updates
    	// the labels, so the save that follows reads the new times.
    	int maxStart = getPickerValueFromHourString(Day.getkFromHourMaxDefault());
    	int maxStop = getPickerValueFromHourString(Day.getkToHourMaxDefault());
    	setPickerValues(maxStart, maxStop);
    	saveHourPickerChanges();
	}

    private void setPickerToDefault() {
    	int defaultStart = getPickerValueFromHourString(Day.getkFromHourDefault());
    	int defaultStop = getPickerValueFromHourString(Day.getkToHourDefault());    	
    	setPickerValues(defaultStart, defaultStop);
    	saveHourPickerChanges();
	}
    
    private void resetYearToFullRange() {
        // Applies only in month/year view when at least one year and no month is selected. The
        // current year, or a new Year numbered currYear when the model has none, is removed from
        // the model. The user is then asked to add it back or replace it with an empty TimeRange.
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.MonthYear) &&
        		calendarFragment.monthYearManager.countSelectedYears()>0 &&
        		calendarFragment.monthYearManager.countSelectedMonths()==0) {
        	Year year = calendarFragment.timeConstraintsModel.getYear(calendarFragment.currYear);
        	if (year == null) {
        		year = new Year();
        		year.number = calendarFragment.currYear;
        	}
        	calendarFragment.monthYearManager.doRemoveYearFromModel(year, true);
        	// ask user if he wants regenerate a period
        	calendarFragment.monthYearManager.askToAddOrReplaceYear(year, new TimeRange());
        }
    }
    
    private void onTapSetTimeClicked() {
		if (!calendarFragment.isEditable)
			return;
		// The year reset happens before the default hours are set and saved.
		resetYearToFullRange();
    	setPickerToDefault();
	}
    
    private void handleDoubleTouch() {
    	// double tap sets the max default, only when periods are disabled
		if (calendarFragment.periodsEnabled || !calendarFragment.isEditable) {
			calendarFragment.seekBarDoubleTouchOn = false;
			return;
		}
		resetYearToFullRange();
		setPickerToMaxDefault();
		// Range callbacks are ignored while seekBarDoubleTouchOn is true. The flag is cleared at
		// once when double tap does not apply, else 250 ms after the max default was applied and
		// the calendar views refreshed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek))
					calendarFragment.caldroidFragment.refreshAllViews();
				else
					calendarFragment.monthYearManager.updateMonthYearView();
				calendarFragment.seekBarDoubleTouchOn = false;
			}
    	}, 250);
	}
    
	private void clearSelectedPeriods() {
		
    	// long tap reset, only when periods are disabled
		if (calendarFragment.periodsEnabled || !calendarFragment.isEditable)
			return;
        // In day/week view each selected day is removed from the model before the selection and
        // weekday buttons are reset, so the loop still sees the selected days.
        if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek)) {
        	
        	for (Day day : calendarFragment.caldroidFragment.getCurrSelectedDays())
        		calendarFragment.dayWeekManager.doRemoveDayFromModel(day.getDate());
        	calendarFragment.dayWeekManager.clearSelectedDays();
        	calendarFragment.dayWeekManager.resetWeekDayButtons();
        	calendarFragment.caldroidFragment.refreshAllViews();
        } else if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.MonthYear)) {

        	// Selected months take precedence, and years are cleared only when no month is
        	// selected. Each entry whose flag is true is deselected and its data deleted from the
        	// model; months are deleted for currYear.
        	if (calendarFragment.monthYearManager.countSelectedMonths()>0) {
	        	for (int month : calendarFragment.monthYearManager.selectedMonthBtns.keySet()) {
	        		if (calendarFragment.monthYearManager.selectedMonthBtns.get(month)) {
	        			calendarFragment.monthYearManager.addRemoveSelectedMonth(month-1, false);
	        			calendarFragment.monthYearManager.doDeleteMonth(month, calendarFragment.currYear);
	        		}
	        	}	        	
        	} else if (calendarFragment.monthYearManager.countSelectedYears()>0) {
        		for (int year : calendarFragment.monthYearManager.selectedYearBtns.keySet()) {
	        		if (calendarFragment.monthYearManager.selectedYearBtns.get(year)) {
	        			calendarFragment.monthYearManager.addRemoveSelectedYear(year, false);
	        			calendarFragment.monthYearManager.doRemoveYearFromModel(calendarFragment.timeConstraintsModel.getYear(year), false);
	        		}
        		}
        	}
        	calendarFragment.monthYearManager.updateMonthYearView();
        }
        // Ends with the picker cleared, hidden and disabled.
        resetHourPicker();
	}	
    
    private void saveHourPickerChanges() {
        
    	// if nothing selected, return
		if (!calendarFragment.periodsEnabled && calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek) &&
				calendarFragment.caldroidFragment.getCurrSelectedDays().size()==0)
			return;

		// The hours are read from the labels as formatted strings, so callers must update
		// startTextView and endTextView first.
		String hourFrom = startTextView.getText().toString();
        String hourTo = endTextView.getText().toString();

        // With periods on, this branch runs in any view mode and sends each selected day to the
        // check-in/check-out manager. Otherwise it runs only in day/week view, through the
        // day/week manager. The calendar refreshes once after all days are written.
        if (calendarFragment.periodsEnabled || calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.DayWeek)) {
        	if (!calendarFragment.skipLog)
            	LogHelperApp.v(LOG_TAG, "***** Hour picker changed (selected: "+calendarFragment.caldroidFragment.getCurrSelectedDays().size()+"), mode "+
            		calendarFragment.currViewMode.name()+" --> "+hourFrom+" - "+hourTo+" *****");
	        for (Day day : calendarFragment.caldroidFragment.getCurrSelectedDays()) {
	        	if (calendarFragment.periodsEnabled)
	        		calendarFragment.checkinCheckoutManager.doAddOrReplaceDayFromModel(day.getDate(), hourFrom, hourTo);
	        	else
	        		calendarFragment.dayWeekManager.doAddOrReplaceDayFromModel(day.getDate(), hourFrom, hourTo);
	        }
	        calendarFragment.caldroidFragment.refreshAllViews();
        } else if (calendarFragment.currViewMode.equals(CalendarFragment.CalendarViewMode.MonthYear)) {
       		if (!calendarFragment.skipLog)
           		LogHelperApp.v(LOG_TAG, "***** Hour picker changed (selected months: "+
               		calendarFragment.monthYearManager.countSelectedMonths() +", selected years: "+
               		calendarFragment.monthYearManager.countSelectedYears() +
               		"), mode "+ calendarFragment.currViewMode.name()+" --> "+hourFrom+" - "+hourTo+" *****");
       		
       		// Selected months take precedence over years: each month key whose flag is true is
       		// written for currYear as key + 1. Only when no month is selected is the whole current
       		// year added or replaced in the model. The view is refreshed in either case.
       		if (calendarFragment.monthYearManager.countSelectedMonths()>0) {
	        	for (int month : calendarFragment.monthYearManager.selectedMonthBtns.keySet())
	        		if (calendarFragment.monthYearManager.selectedMonthBtns.get(month))
	        			calendarFragment.monthYearManager.doAddOrReplaceMonthFromModel(month+1, calendarFragment.currYear, hourFrom, hourTo);
        	} else if (calendarFragment.monthYearManager.countSelectedYears()>0) {
        		calendarFragment.timeConstraintsModel.addOrReplaceYear(calendarFragment.currYear, hourFrom, hourTo);
        	}
        	calendarFragment.monthYearManager.updateMonthYearView();
        }
    }

    public void clearPickerValues() {
        // Both thumbs go to the start of the bar, and the labels show -:- until a range is set.
        seekBar.setNormalizedMinValue(0d);
        seekBar.setNormalizedMaxValue(0d);
        startTextView.setText("-:-");
        endTextView.setText("-:-");
        appController.hourPickerIsMoving = false;
        // -1 is outside the bar's 0 to 48 range, so the next range event is not skipped as a
        // repeat.
        previousMinValue = previousMaxValue = -1;
        lastStartText = lastEndText = null;
    }
    
    public void drawHourPickerBackground() {

		DisplayMetrics metrics = new DisplayMetrics();
		// On API 17 and later, the display metrics give the bitmap the screen density.
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (hourPickerImageView == null) {
			LogHelperApp.e(LOG_TAG, "ILLEGAL ARGUMENT: hourPickerImageView");
			return;
		}
		
		int width = hourPickerImageView.getWidth();
		int height = hourPickerImageView.getHeight();
		// A zero width means the image has not been laid out yet. The method returns before
		// backgroundDrawn is set, so a later call, such as the one setPickerValues posts with a
		// 100 ms delay, can still draw.
		if (width == 0) {
			LogHelperApp.e(LOG_TAG, "ILLEGAL ARGUMENT: hourPickerImageView height or width zero");
			return;
		}
		
		if (backgroundDrawn)
			return;
		backgroundDrawn = true;
		Bitmap bitmap; 
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			bitmap = Bitmap.createBitmap(metrics, width, height, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = null;
		if (bitmap != null) {
			canvas = new Canvas(bitmap);
			hourPickerImageView.setImageBitmap(bitmap);
		}
		Paint paint = new Paint();
		paint.setColor(activity.getResources().getColor(R.color.solmeria_button_disabled_gray));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);

		// verticalMargin uses integer division, so a height of 100 gives 8. The loop draws 25
		// vertical lines, one per hour from 0 to 24, at i*width/24; for example, width 480 and i =
		// 5 give x = 100.
		float startX, startY, endX, endY, verticalMargin = height / 12;
		if (canvas != null) {
            for (int i=0; i<25; i++) {
            	float offset = 0;
            	// The first line moves 1 px right and the last 1 px left, which keeps the 2 px
            	// stroke inside the bitmap at both edges.
            	if (i<24) {
            		if (i==0)
            			offset = 1;
            	} else {
            		offset = -1;
            	}
            	startX = startY = endY = 0;
            	if (i % 6 == 0) {
            		// full-height line every 6 hours
            		startX = offset + (i*width/24);
            		startY = 0;
            		endX = startX;
            		endY = height;
            	} else {
            		// Other hours get shorter ticks, inset by verticalMargin at top and bottom.
            		// startX is 0 here, so the sum equals i*width/24, and offset is 0 for these
            		// indexes.
            		startX += startX + (i*width/24);
            		startY += verticalMargin;
            		endY = height - verticalMargin;
            		endX = startX;
            	}
	            canvas.drawLine(startX, startY, endX, endY, paint);
            }
            // Two full-width horizontal lines join the ends of the short ticks.
            canvas.drawLine(0, verticalMargin, width, verticalMargin, paint);
            canvas.drawLine(0, height - verticalMargin, width, height - verticalMargin, paint);
		}
    }

    // converts an hour string into a picker value (half hours)
    public int getPickerValueFromHourString(String hour) {

    	int scaleHour = 0;
    	int minute = 0;
    	int maxValue = 48, modulo = 30;

		// The separator is looked up for each string through TimeRange. Minutes are floored to
		// whole half hours, so 08:45 gives 16 + 1 = 17, and a string without a separator such as 9
		// gives 18. A part that is not a number makes Integer.parseInt throw
		// NumberFormatException.
		if (hour.contains(TimeRange.getHourSeparator(hour))) {
	            String[] time = hour.split(TimeRange.getHourSeparatorRegEx(hour));
	            minute = Integer.parseInt(time[1]) / modulo;
	            scaleHour = Integer.parseInt(time[0]) * 2;
        } else {
            scaleHour = Integer.parseInt(hour) * 2;
        }
        scaleHour = scaleHour + minute;

        // Results above 48 fall back to 0 with a warning. For example, 24:30 gives 49 and becomes
        // 0, while 24:00 gives 48 and is kept.
        if (scaleHour > maxValue) {
        	if (!calendarFragment.skipLog)
        		LogHelperApp.w(LOG_TAG, "day picker calculation error");
        	scaleHour = 0;
        }
        return scaleHour;
    }

    public void resetHourPicker() {
    	// Leaves the picker empty, hidden and disabled, with the tap prompt hidden as well.
    	clearPickerValues();
    	setupTexts();
		seekBar.setEnabled(false);
		showHideTapText(false);
	}

    public void setDayType() {
    	
    	barContainerLayout.setVisibility(View.VISIBLE);
    	barContainerHoursLayout.setVisibility(View.VISIBLE);
    	hourPickerTextLayout.setVisibility(View.VISIBLE);
		// The check-in/check-out layout is used only with periods on and at least one selected
		// day. The first selected day decides the type: it is looked up in firstDays, then in
		// lastDays. The central line is made INVISIBLE here but GONE in standard mode.
		if (calendarFragment.periodsEnabled && calendarFragment.caldroidFragment.getCurrSelectedDays().size()>0) {
			centralLineView.setVisibility(View.INVISIBLE);			
			if (calendarFragment.checkinCheckoutManager.firstDays.contains(calendarFragment.caldroidFragment.getCurrSelectedDays().get(0))) {
				// first day
				seekBar.setDayType(RangeSeekBar.DayType.Checkin);
				startTitleTextView.setVisibility(View.VISIBLE);
				endTitleTextView.setVisibility(View.GONE);
				startTextView.setVisibility(View.VISIBLE);
				endTextView.setVisibility(View.GONE);
			}
			else if (calendarFragment.checkinCheckoutManager.lastDays.contains(calendarFragment.caldroidFragment.getCurrSelectedDays().get(0))) {
				// last day
				seekBar.setDayType(RangeSeekBar.DayType.Checkout);
				startTitleTextView.setVisibility(View.GONE);
				endTitleTextView.setVisibility(View.VISIBLE);				
				startTextView.setVisibility(View.GONE);
				endTextView.setVisibility(View.VISIBLE);
			}
			else {
				// middle day
				seekBar.setDayType(RangeSeekBar.DayType.CheckinCheckoutMiddle);
				startTitleTextView.setVisibility(View.GONE);
				endTitleTextView.setVisibility(View.GONE);
				startTextView.setVisibility(View.GONE);
				endTextView.setVisibility(View.GONE);
				// A middle day shows no times, and the early return keeps hourPickerTextLayout
				// hidden instead of showing it again below.
				hourPickerTextLayout.setVisibility(View.GONE);
				return;
			}
			hourPickerTextLayout.setVisibility(View.VISIBLE);
		}
		else {
			// normal days
			seekBar.setDayType(RangeSeekBar.DayType.Standard);
			// Standard days hide the labels here; setPickerValues shows them when a range is
			// applied with periods off.
			startTitleTextView.setVisibility(View.GONE);
			endTitleTextView.setVisibility(View.GONE);
			startTextView.setVisibility(View.GONE);
			endTextView.setVisibility(View.GONE);
			centralLineView.setVisibility(View.GONE);
		}
	}

	public void setPickerValues(int start, int stop) {

    	barContainerLayout.setVisibility(View.VISIBLE);
    	barContainerHoursLayout.setVisibility(View.VISIBLE);
    	hourPickerTextLayout.setVisibility(View.VISIBLE);
		// With periods on, label visibility stays as setDayType set it for the check-in or
		// check-out day.
		if (!calendarFragment.periodsEnabled) {
			startTitleTextView.setVisibility(View.VISIBLE);
			endTitleTextView.setVisibility(View.VISIBLE);
			startTextView.setVisibility(View.VISIBLE);
			endTextView.setVisibility(View.VISIBLE);
			centralLineView.setVisibility(View.VISIBLE);
		}
		
		// draw background
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
		    	// Runs 100 ms later on the handler's thread; drawing happens once, and only after
		    	// the image has a width.
		    	drawHourPickerBackground();
			}
    	}, 100);
    	
    	// clear tap text
    	showHideTapText(false);

    	// setup values
    	seekBar.setSelectedMaxValue(stop);
    	seekBar.setSelectedMinValue(start);
    	
        // update views
        updateStartText(start);
        // The labels and fragment are updated, but nothing is saved here; setPickerToDefault and
        // setPickerToMaxDefault call saveHourPickerChanges afterwards.
        updateEndText(stop);
    }

    public void setupTexts() {
    	
    	// Hides the whole picker and its labels until setPickerValues or setDayType shows them
    	// again. Titles read check-in and check-out with periods on, and starts at and ends at
    	// otherwise.
    	barContainerLayout.setVisibility(View.GONE);
    	barContainerHoursLayout.setVisibility(View.GONE);
    	hourPickerTextLayout.setVisibility(View.GONE);
    	startTitleTextView.setVisibility(View.GONE);
    	endTitleTextView.setVisibility(View.GONE);
    	startTextView.setVisibility(View.GONE);
    	endTextView.setVisibility(View.GONE);    	
    	if (calendarFragment.periodsEnabled) {
	    	startTitleTextView.setText(activity.getString(R.string.checkin));
	    	endTitleTextView.setText(activity.getString(R.string.checkout));
    	} else {
	        startTitleTextView.setText(activity.getString(R.string.starts_at));
	        endTitleTextView.setText(activity.getString(R.string.ends_at));
    	}
    }

	public void showHideTapText(boolean show) {
		// show or hide tap text
		tapSetTimeTextView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Unlike resetHourPicker, this leaves layout visibility and the bar's enabled state unchanged,
	 * and it shows the prompt instead of hiding it.
	 */
	public void showTapTextOnHourPicker() {
		clearPickerValues();
		showHideTapText(true);
	}
}
