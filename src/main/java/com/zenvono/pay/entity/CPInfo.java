/*
 * Holds the app key, app id, channel and game name of a game integration, and carries them between
 * Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel write and read
 * the same four strings in the same order, so the two must change together. Unset strings start
 * empty, and the channel starts as "Anfan".
 */
package com.zenvono.pay.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CPInfo implements Parcelable {
	private String appKey = "";
	private String appId = "";
	private String channel = "Anfan";
	private String gameName = "";

	private int gameId;


	public String getAppKey() {
		return appKey;
	}

	/**
	 * Sets only the app key; the other strings keep their defaults and gameId stays 0.
	 */
	public CPInfo(String appKey) {
		super();
		this.appKey = appKey;
	}

	public String getChannel() {
		return channel;
	}

	public String getGameName() {
		return gameName;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public CPInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String toString() {
		return "CPInfo [appKey=" + appKey
				+ ", appId=" + appId
				+ ", channel=" + channel
				+ ", gameName=" + gameName
				+ ", openOfficialLogin="
				+ "]";
	}

	// gameId is not written to the parcel
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appKey);
		dest.writeString(appId);
		dest.writeString(channel);
		dest.writeString(gameName);
	}

	@SuppressWarnings("unchecked")
	public static final Creator CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			// Starts from the no-argument constructor, then overwrites each string in the order
			// writeToParcel wrote them, so a rebuilt object always has gameId 0.
			CPInfo info = new CPInfo();
			info.appKey = source.readString();
			info.appId = source.readString();
			info.channel = source.readString();
			info.gameName = source.readString();
			return info;
		}

		@Override
		public Object[] newArray(int size) {
			return new CPInfo[size];
		}
	};
}
