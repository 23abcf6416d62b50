/*
 * Gson model mapping the haircuts key to a map from string keys to lists of point lists. _comment
 * has no SerializedName, so it binds to a _comment key.
 */
package com.brisavel.studiopro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class HaircutControlPointObject
{

	private String _comment;

	@SerializedName("haircuts")
	public Map<String,List<List<HaircutControlPoint>>> points;
	
	public static class HaircutControlPoint implements Serializable
	{
		public int x;
		public int y;
		public String modifiers;
		public int offset;
		
		/**
		 * Strips every space and splits on commas, so "a, b" gives [a, b]. The list is fixed-size,
		 * and a null modifiers throws NullPointerException.
		 */
		public List<String> getModifiers()
		{
			return Arrays.asList(modifiers.replaceAll(" ", "").split(","));
		}
	}
}
