/*
 * Wraps named service operations for the app. Each method puts its arguments into parallel key and
 * value lists and calls WebserviceServer.callWebservice with the operation name. It returns the
 * raw result string, or for findUserApp the JSON decoded into a UserApp. A new WebserviceServer is
 * created per call, so the endpoint host is read at call time.
 */
package com.solteria.carkit.utils;

import com.google.gson.Gson;
import com.solteria.carkit.common.UserApp;

import java.util.ArrayList;
import java.util.List;

public class WebwerviceClient {
	private final String TAG = "WebwerviceClient";

	public WebwerviceClient() {

	}

	public String insertUserApp(UserApp ua) {
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();

		// The whole UserApp is serialised to JSON and sent as one string parameter, userAppJson.
		String userAppJson = new Gson().toJson(ua);

		keyList.add("userAppJson");
		valueList.add(userAppJson);
		return new WebserviceServer().callWebservice("insertUserApp",
				keyList, valueList);
	}

	public UserApp findUserApp(String userid) {
		Gson gson = new Gson();
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		keyList.add("user_id");
		valueList.add(userid);

		String userJson = new WebserviceServer().callWebservice(
				"findUserNameByUserId", keyList, valueList);

		// When the call yields null, Gson returns null, so callers get null rather than an
		// exception.
		return gson.fromJson(userJson, UserApp.class);

	}

	/**
	 * The three keys and values are added in the same order so that each key lines up with its
	 * value by index.
	 */
	public String findVersion(String type_code, String client_id,
			String old_version) {
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		keyList.add("type_code");
		keyList.add("client_id");
		keyList.add("old_version");
		valueList.add(type_code);
		valueList.add(client_id);
		valueList.add(old_version);

		return new WebserviceServer().callWebservice("findVersion",
				keyList, valueList);

	}

	/**
	 * Same shape as findVersion, with camera_type in place of type_code, sent to the
	 * findCammerVersion operation.
	 */
	public String findCammerVersion(String camera_type, String client_id,
			String old_version) {
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		keyList.add("camera_type");
		keyList.add("client_id");
		keyList.add("old_version");
		valueList.add(camera_type);
		valueList.add(client_id);
		valueList.add(old_version);

		return new WebserviceServer().callWebservice("findCammerVersion",
				keyList, valueList);

	}
}
