package com.dravonix.enums;

public enum BookSuggestionCategory {

    Yesterday,

    Snapchat,


    DayCity,

    /**
     * City + Year
     */
    CityYear,

    /**
     * Country + Year
     */
    CountryYear,

    /**
     * Day
     */
    Day,

    /**
     * Month + Year
     */
    MonthYear,

    /**
     * Separate from MonthYear, whose comment pairs a month with a year.
     */
    LastMonth,

    Album,
    City,
    Country,
    Year

}
