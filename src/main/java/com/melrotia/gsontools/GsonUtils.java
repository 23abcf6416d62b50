package com.melrotia.gsontools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Easy toolset when using GSON in your project. There is nothing fancy here just method wrappers to get GSON to populate your existing object. You do not need to do this to work with GSON but can help in some instances.
 */
public class GsonUtils {

	/**
	 * Populate the object {@code into} with values from the JsonObject {@code json} using the date format {@code dateFormat}.
	 * @param json The JSON JsonObject to populate with.
	 * @param into The object to populate into.
	 * @param dateFormat The date format to use.
	 */
	public static <T> void populate(JsonObject json, final T into, String dateFormat) {
		// Registering an InstanceCreator for the runtime class of into makes Gson fill that
		// existing object instead of constructing a new one. Fields absent from the JSON keep
		// their current values.
		Gson gson = new GsonBuilder().setDateFormat(dateFormat)
				.registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		// The return value is not kept because it is into itself. A null into fails earlier, at
		// into.getClass().
		gson.fromJson(json, into.getClass());
	}
	
	/**
	 * Populate the object {@code into} with values from the JsonObject {@code json}.
	 * @param json The JSON JsonObject to populate with.
	 * @param into The object to populate into.
	 */
	public static <T> void populate(JsonObject json, final T into) {
		Gson gson = new GsonBuilder().
				registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		gson.fromJson(json, into.getClass());
	}
	
	/**
	 * Populate the object {@code into} with values from the Json string in {@code json} using the date format {@code dateFormat}.
	 * @param json The JSON string to populate with.
	 * @param into The object to populate into.
	 * @param dateFormat The date format to use.
	 * @return The populated object {@code into}.
	 */
	public static <T> T populate(String json, final T into, String dateFormat) {
		// setDateFormat only affects how Date fields are parsed. All other fields are read as in
		// the overloads without a format.
		Gson gson = new GsonBuilder().setDateFormat(dateFormat)
				.registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		gson.fromJson(json, into.getClass());
		
		// Returns the same instance that was passed in, so a call can be chained or assigned.
		return into;
	}
	
	/**
	 * Populate the object {@code into} with values from the Json string in {@code json}.
	 * @param json The JSON string to populate with.
	 * @param into The object to populate into.
	 * @return The populated object {@code into}.
	 */
	public static <T> T populate(String json, final T into) {
		Gson gson = new GsonBuilder().
				registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		gson.fromJson(json, into.getClass());
		
		return into;
	}

	/**
	 * Populate the object {@code into} with values from the Json string in {@code json} using the provided {@code GsonBuilder} {@code builder} just in case you want to add on more options.
	 * @param builder The builder to use for this operation.
	 * @param json The JSON string to populate with.
	 * @param into The object to populate into.
	 * @return The populated object {@code into}.
	 */
	public static <T> T populate(GsonBuilder builder, String json, final T into) {
		// The creator is registered on a copy, so the caller's builder does not keep it.
		Gson gson = builder.create().newBuilder().
				registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		gson.fromJson(json, into.getClass());
		
		return into;
	}
	
	/**
	 * Populate the object {@code into} with values from the JsonObject object {@code json} using the provided {@code GsonBuilder} {@code builder} just in case you want to add on more options.
	 * @param builder The builder to use for this operation.
	 * @param json The JSON JsonObject to populate with.
	 * @param into The object to populate into.
	 * @return The populated object {@code into}.
	 */
	public static <T> T populate(GsonBuilder builder, JsonObject json, final T into) {
		// Same as the String overload, but the input is an already parsed JsonObject.
		Gson gson = builder.create().newBuilder().
				registerTypeAdapter(into.getClass(), new InstanceCreator<T>() {
					private boolean intoGiven;
					@Override
					public T createInstance(Type type) {
						// into is the top-level object only; nested objects of its class are new
						if (intoGiven) return new Gson().fromJson("{}", type);
						intoGiven = true;
						return into;
					}
				}).create();
		gson.fromJson(json, into.getClass());
		
		return into;
	}
}
