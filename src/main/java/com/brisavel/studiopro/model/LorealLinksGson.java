/*
 * Gson model of two string lists read from social_networks_arr and other_apps_arr. Each starts as
 * an empty ArrayList, so a missing key leaves it non-null.
 */
package com.brisavel.studiopro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LorealLinksGson {


	@SerializedName("social_networks_arr")
	@Expose
	private List<String> socialNetworksArr = new ArrayList<String>();
	@SerializedName("other_apps_arr")
	@Expose
	private List<String> otherAppsArr = new ArrayList<String>();


	/**
	 * Both getters return the stored list itself, so changes made by the caller write through to
	 * this object.
	 */
	public List<String> getSocialNetworksArr() {
		return socialNetworksArr;
	}


	public void setSocialNetworksArr(List<String> socialNetworksArr) {
		this.socialNetworksArr = socialNetworksArr;
	}


	public List<String> getOtherAppsArr() {
		return otherAppsArr;
	}


	public void setOtherAppsArr(List<String> otherAppsArr) {
		this.otherAppsArr = otherAppsArr;
	}
}
