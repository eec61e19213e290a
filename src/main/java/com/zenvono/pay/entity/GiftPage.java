/*
 * Parses a paged gift-list response into a GiftPage holding one Page, which in turn holds the game
 * the gifts belong to and the list of Gift entries. fromJson is the only entry point. It returns
 * null when the response status is not 1, or when any expected key is missing or cannot be read as
 * the needed type.
 */
package com.zenvono.pay.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GiftPage {
	public Page page;

	public static final class Page {
		public Game game;
		public int todayCount;
		public int count;
		public int totalPages;
		/**
		 * Raw list; fromJson fills it only with Gift objects.
		 */
		public List gifts;
	}

	public static final class Game {
		public String gameId;
		public String gameName;
		public String cnName;
		public String categoryId;
		public String cover;
		public String categoryName;
	}

	public static GiftPage fromJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			// Any status other than 1 rejects the whole response before anything is built.
			if (json.getInt("status") != 1)
				return null;
			GiftPage gp = new GiftPage();
			Page page = new Page();
			Game game = new Game();
			// From here on json is the inner "data" object, and the counts, the game and the gift
			// array are all read from it.
			json = json.getJSONObject("data");
			page.count = json.getInt("count");
			page.totalPages = json.getInt("total_pages");
			page.todayCount = json.getInt("today_count");

			JSONObject gameJson = json.getJSONObject("game");
			game.gameId = gameJson.getString("id");
			game.gameName = gameJson.getString("name");
			game.cnName = gameJson.getString("cnname");
			game.categoryId = gameJson.getString("category_id");
			game.cover = gameJson.getString("cover");
			game.categoryName = gameJson.getString("category_name");

			page.game = game;
			gp.page = page;

			// The gift array sits under a second "data" key inside the outer one, e.g. {status:1,
			// data:{count:..., game:{...}, data:[...]}}.
			JSONArray giftsJson = json.getJSONArray("data");
			if (giftsJson != null) {
				int count = giftsJson.length();
				List gifts = new ArrayList();
				for (int i = 0; i < count; i++) {
					JSONObject subGiftJson = giftsJson.getJSONObject(i);
					Gift gift = new Gift();
					gift.giftId = subGiftJson.getString("id");
					gift.giftName = subGiftJson.getString("name");
					gift.giftValue = subGiftJson.getString("gift");
					gift.content = subGiftJson.getString("content");
					gift.publishTime = subGiftJson.getString("publish_time");
					gift.failTime = subGiftJson.getString("fail_time");
					gift.total = subGiftJson.getString("total");
					gift.num = subGiftJson.getString("num");
					gifts.add(gift);
				}
				page.gifts = gifts;
			}
			
			return gp;
		} catch (JSONException e) {
			// A JSONException from any getter lands here, so a single missing gift field discards
			// the whole page.
			e.printStackTrace();
		}
		return null;
	}
}
