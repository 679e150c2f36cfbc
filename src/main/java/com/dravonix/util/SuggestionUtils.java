package com.dravonix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Names and book dates of suggestions, built from the day, month (English name) and year strings
 * that DateUtil stores for each gallery media.
 */
public class SuggestionUtils {

	/** "January 2016"; SuggestionsService matches existing suggestions by month + " " + year. */
	public static String getMonthYearSuggestionName(String year, String month) {
		return month + " " + year;
	}

	/** "January 5, 2016". */
	public static String getDaySuggestionName(String year, String month, String day) {
		return month + " " + day + ", " + year;
	}

	public static String getDayCitySuggestionName(String year, String month, String day, String city) {
		return getDaySuggestionName(year, month, day) + " - " + city;
	}

	public static String getCountryYearSuggestionName(String year, String country) {
		return country + " " + year;
	}

	public static String getCityYearSuggestionName(String year, String city) {
		return city + " " + year;
	}

	/** The book date of a month, "MM/yyyy" as the date field takes it; "" when unknown. */
	public static String getSuggestionDate(String year, String month) {
		try {
			return new SimpleDateFormat("MM/yyyy", Locale.ENGLISH).format(
					new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).parse(month + " " + year));
		} catch (ParseException e) {
			return "";
		}
	}
}
