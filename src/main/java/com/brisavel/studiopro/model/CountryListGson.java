/*
 * Gson target for a JSON object with a countries string list and an int default_country_index. The
 * list starts empty, so a missing key leaves it non-null.
 */
package com.brisavel.studiopro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CountryListGson
{

	@SerializedName("default_country_index")
	@Expose
	private int defaultCountryIndex;
	@SerializedName("countries")
	@Expose
	private List<String> countries = new ArrayList<String>();


	public int getDefaultCountryIndex() {
		return defaultCountryIndex;
	}


	/**
	 * The Integer argument is unboxed into an int field, so passing null throws
	 * NullPointerException.
	 */
	public void setDefaultCountryIndex(Integer defaultCountryIndex) {
		this.defaultCountryIndex = defaultCountryIndex;
	}


	public List<String> getCountries() {
		return countries;
	}


	public void setCountries(List<String> countries) {
		this.countries = countries;
	}
}
