/*
 * Maps each notification type id from 1 to 8 to a pair of drawable resources, a small and a large
 * icon. getIconsByTypeId scans the constants in declaration order and returns the first pair whose
 * type id matches, under the keys "small" and "large".
 */
package hk.torratix.consult.notification.gcm;

import hk.torratix.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum implemented for fetching notification icons as per their Type_Id
 **/

public enum NotificationIcon {
	DIET_ICON(1, R.drawable.diet_small, R.drawable.diet),
	EXERICSE_ICON(2, R.drawable.exercise_small, R.drawable.exercise),
	TIP_ICON(3, R.drawable.tips_small, R.drawable.tips),
	WATER_ICON(4, R.drawable.water_small, R.drawable.water),
	MSG_ICON(5, R.drawable.msg_small, R.drawable.msg),
	CALL_ICON(6, R.drawable.call_small, R.drawable.call),
	WEIGHT_ICON(7, R.drawable.weight_small, R.drawable.weight),
	GOAL_ICON(8, R.drawable.goal_small, R.drawable.goal_ic);

	/**
	 * Fixed at construction; there are no setters.
	 */
	private int typeId;
	private int smallIconRes;
	private int largeIconRes;

	NotificationIcon(int typeId, int smallIconRes, int largeIconRes ) {
		this.typeId = typeId;
		this.smallIconRes = smallIconRes;
		this.largeIconRes = largeIconRes;
	}

	public int getTypeId() {
		return this.typeId;
	}
	public int getSmallIconRes() {
		return this.smallIconRes;
	}
	public int getLargeIconRes() {
		return this.largeIconRes;
	}

	// Returns null when no icon matches the type id
	public static Map<String, Integer> getIconsByTypeId (int typeId) {
		// A fresh map per call; for type id 3 it holds "small" to tips_small and "large" to tips.
		Map<String, Integer> iconsMap = new HashMap<>();
		for (NotificationIcon icon : NotificationIcon.values()) {
			if (icon.getTypeId() == typeId) {
				iconsMap.put("small", icon.getSmallIconRes());
				iconsMap.put("large", icon.getLargeIconRes());
				return iconsMap;
			}
		}
		return null;
	}
}
