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

		String userAppJson = new Gson().toJson(ua);

		keyList.add("userAppJson");
		valueList.add(userAppJson);
		String result = new WebserviceServer().callWebservice("insertUserApp",
				keyList, valueList);
		return result;
	}

	public UserApp findUserApp(String userid) {
		Gson gson = new Gson();
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		keyList.add("user_id");
		valueList.add(userid);

		String otherUsers = new WebserviceServer().callWebservice(
				"findUserNameByUserId", keyList, valueList);

        UserApp userApp=new UserApp();

        userApp=gson.fromJson(otherUsers, UserApp.class);

		return userApp;

	}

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

		String vUpdate = new WebserviceServer().callWebservice("findVersion",
				keyList, valueList);

		return vUpdate;

	}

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

		String vUpdate = new WebserviceServer().callWebservice("findCammerVersion",
				keyList, valueList);

		return vUpdate;

	}
}
