/*
 * Stores one weekday's opening and closing times as full dates pinned to the next date on that
 * weekday, counting today. Days run Monday=1 through Sunday=7. The constructor sets the day before
 * the times because both time setters read it to pick the date.
 */
package com.talratia.checkin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayHours {
	protected int dayOfWeek;
	protected Date openTime;
	protected Date closeTime;
		
	public DayHours() {}
	
	/**
	 * Both strings must match HH:mm:ss.SSS or a ParseException is thrown; only their time of day
	 * is kept, since the setters replace the date.
	 */
	public DayHours(String inOpenTime, String inCloseTime, int inDay) throws ParseException {
		java.text.DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
		setDayOfWeek(inDay);
		setOpenTime(formatter.parse(inOpenTime));
		setCloseTime(formatter.parse(inCloseTime));
	}
		
	public Date getOpenTime() {
		return openTime;
	}
	
	/**
	 * Steps forward with 7 wrapping to 1; a value outside 1 to 7 comes back unchanged.
	 */
	public static int nextDayOfWeek(int day){
		switch (day){
		case 1:
			day=2;
			break;
		case 2:
			day=3;
			break;
		case 3:
			day=4;
			break;
		case 4:
			day=5;
			break;
		case 5:
			day=6;
			break;
		case 6:
			day=7;
			break;
		case 7:
			day=1;					
			break;
		}
		return day;
	}
	
	public static int previousDayOfWeek(int day) {
		switch(day) {
		case 1: day = 7; break;
		case 2: day = 1; break;
		case 3: day = 2; break;
		case 4: day = 3; break;
		case 5: day = 4; break;
		case 6: day = 5; break;
		case 7: day = 6; break;
		}
		return day;
	}
	
	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}
	
	/**
	 * Moves the time of day onto today, then adds days until the calendar weekday, shifted by
	 * previousDayOfWeek from Sunday=1 to Monday=1, equals dayOfWeek; e.g. on a Wednesday (Calendar
	 * 4, shifted to 3) an entry for day 5 lands two days later. The loop ends only on a match, so
	 * dayOfWeek must already be within 1 to 7.
	 */
	public void setOpenTime(Date openTime) {
		//creating current day time
		GregorianCalendar tempCalToday = new GregorianCalendar(Locale.US);
		GregorianCalendar tempCal = new GregorianCalendar(Locale.US);	
		tempCal.setTime(openTime);
		tempCal.set(Calendar.YEAR, tempCalToday.get(Calendar.YEAR));
		tempCal.set(Calendar.MONTH, tempCalToday.get(Calendar.MONTH));
		tempCal.set(Calendar.DATE, tempCalToday.get(Calendar.DAY_OF_MONTH));
		// Advance to the next date that falls on this entry's day of week.
		while (previousDayOfWeek(tempCal.get(Calendar.DAY_OF_WEEK)) != getDayOfWeek()) {
			tempCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		this.openTime = tempCal.getTime();
	}
	
	public Date getCloseTime() {
		return closeTime;
	}
	
	/**
	 * Same pinning as setOpenTime, so open and close always share a date.
	 */
	public void setCloseTime(Date closeTime) {
		//creating current day time
		GregorianCalendar tempCalToday = new GregorianCalendar(Locale.US);
		GregorianCalendar tempCal = new GregorianCalendar(Locale.US);	
		tempCal.setTime(closeTime);
		tempCal.set(Calendar.YEAR, tempCalToday.get(Calendar.YEAR));
		tempCal.set(Calendar.MONTH, tempCalToday.get(Calendar.MONTH));
		tempCal.set(Calendar.DATE, tempCalToday.get(Calendar.DAY_OF_MONTH));
		while (previousDayOfWeek(tempCal.get(Calendar.DAY_OF_WEEK)) != getDayOfWeek()) {
			tempCal.add(Calendar.DAY_OF_MONTH, 1);
		}
		this.closeTime = tempCal.getTime();
	}
	
	public int getDayOfWeek() {
		return dayOfWeek;
	}
	
	/**
	 * Twelve-hour clock with no AM or PM marker.
	 */
	public String formatTime(Date date) {
		return new SimpleDateFormat("h:mm", Locale.US).format(date);
	}
	
	public boolean isOpenAllDay() {
		return getOpenTime().equals(getCloseTime());
	}
	
}
