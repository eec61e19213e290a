/*
 * Holds a user's profile, built from a login response by newUserInfoWithJson or filled through
 * setters. The parser reads every required key before it sets anything, so it returns either a
 * fully populated object or null. The cached avatar bitmap lives only in memory and is not part of
 * the parsed data.
 */
package com.zenvono.pay.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents profile information about a user.
 */
public class UserInfo implements Parcelable {
	public String uid = ""; // 用户id
	public String uuid = "";
	public String ucid = "";
	public String email = "";
	public String phoneNum = ""; // 电话
	public String picurl = ""; // 头像地址
	public String Fmoney = ""; // F币
	/**
	 * sex and birthady have no default and no setter here, so they start null.
	 */
	public String sex;
	public String birthady;
	public String points = ""; // 游戏积分
	public String level = ""; // 游戏级别
	public String image = "";
	public String honor = ""; // 称号
	public String loginTime = "";
	/**
	 * In-memory cache of the avatar image; it starts null and only setImageHeader assigns it.
	 */
	private Bitmap mImageHeader; // 头像缓存
	public String password = "";
	/**
	 * Not set by the constructors or by the JSON parser, so it stays 0 unless assigned directly.
	 */
	public int status;

	@Override
	public int describeContents() {

		return 0;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUcid() {
		return ucid;
	}

	public void setUcid(String ucid) {
		this.ucid = ucid;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getFmoney() {
		return Fmoney;
	}

	public void setFmoney(String fmoney) {
		Fmoney = fmoney;
	}

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getHonor() {
		return honor;
	}

	public void setHonor(String honor) {
		this.honor = honor;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public Bitmap getImageHeader() {
		return mImageHeader;
	}

	public void setImageHeader(Bitmap imageHeader) {
		mImageHeader = imageHeader;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String toString() {
		return "UserInfo [uid=" + uid + "]";
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Fills only uid and password; all other string fields keep their empty defaults.
	 */
	public UserInfo(String uid, String password) {
		super();
		this.uid = uid;
		this.password = password;
	}

	public UserInfo() {
	}

	/**
	 * Parses a login response string. It returns null on malformed JSON or when any of uuid, uid,
	 * ucid, loginTime, phoneNumber, balance, pwd, avatar or email is missing.
	 */
	public static UserInfo newUserInfoWithJson(String json) {
		UserInfo ui = new UserInfo();
		String uuid = "";
		String uid = "";
		String ucid = "";
		String email = "";
		String phoneNum = "";
		String Fmoney = "";

		String pwd = "";

		try {
			JSONObject loginResponse = new JSONObject(json);
			// Each getString throws on a missing key, so reaching the setters below means every
			// key was present.
			uuid = loginResponse.getString("uuid");
			uid = loginResponse.getString("uid");
			ucid = loginResponse.getString("ucid");
			// read only to require the key to be present
			loginResponse.getString("loginTime");
			phoneNum = loginResponse.getString("phoneNumber");
			// The response's balance key is stored as Fmoney and avatar as picurl; points, level,
			// honor, image and loginTime are not set here.
			Fmoney = loginResponse.getString("balance");
			pwd = loginResponse.getString("pwd");
			String avatar = loginResponse.getString("avatar");
			email = loginResponse.getString("email");
			ui.setUid(uid);
			ui.setUuid(uuid);
			ui.setUcid(ucid);
			ui.setPassword(pwd);
			ui.setEmail(email);
			ui.setPhoneNum(phoneNum);
			ui.setFmoney(Fmoney);
			ui.setPicurl(avatar);
		} catch (JSONException e) {
			e.printStackTrace();
			// The partly built ui is dropped, so a malformed response yields null and never a
			// default object.
			return null;
		}
		return ui;
	}

	// Parcelable below
	public static final Creator CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			UserInfo ui = null;
			return ui;
		}

		@Override
		public Object[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
