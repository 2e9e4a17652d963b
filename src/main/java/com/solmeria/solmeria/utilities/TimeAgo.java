/*
 * Turns a Unix time in seconds into a short label: today or yesterday with the clock time in
 * HH.mm, otherwise a whole number of days ago. The cut-offs use elapsed time, not calendar days.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;

import com.solmeria.solmeria.R;

import java.util.Date;
import java.util.Locale;

public class TimeAgo
{
	protected Context context;

	public TimeAgo(Context context)
	{
		this.context = context;
	}

	public String timeAgo(long secondsSince1970)
	{
		// The long difference is divided by 1000 before it becomes a double, so seconds are whole.
		// Math.abs makes future times count the same as past ones.
		double seconds = Math.abs(new Date().getTime() - (secondsSince1970 * 1000)) / 1000;

		double minutes = seconds / 60;

		double hours = minutes / 60;

		double days = hours / 24;

		// Half a day is the cut-off. For example, a time 13 hours ago gives about 0.54 days and is
		// labelled yesterday, even if it fell on the same calendar day.
		if ( days <= 0.5 )
		{
			String time = SCKDateUtils.dateToString( new Date(secondsSince1970 * 1000), "HH.mm" );

			return String.format( Locale.getDefault(), "%s %s", context.getString(R.string.today).toUpperCase(), time);
		}
		else if ( days > 0.5 && days <= 1.0 )
		{

			String time = SCKDateUtils.dateToString( new Date(secondsSince1970 * 1000), "HH.mm" );
			return String.format( Locale.getDefault(), "%s %s", context.getString(R.string.yesterday).toUpperCase(), time);
		}

		// The cast truncates, so 2.9 days shows as 2.
		return String.format( Locale.getDefault(), "%d %s", (int) days, context.getString(R.string.days_ago_format).toUpperCase());
	}

}
