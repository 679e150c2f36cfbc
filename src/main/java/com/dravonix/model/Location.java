package com.dravonix.model;

/**
 * Where a media was taken, as the Geocoder names it; city and country may be null. Only the
 * names are kept.
 */
public class Location {
	String city;
	String country;

	public Location(String city, String country, double latitude, double longitude) {
		this.city = city;
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}
}
