/*
 * Sorts RcSongDBean objects by FAVORIT_TIME parsed as a long, smallest first. A time that fails to
 * parse counts as 0, and a pair that is not two RcSongDBean objects compares as equal.
 */
package com.weldevan.hamimusic.database.bean.comparator;

import com.weldevan.hamimusic.database.bean.RcSongDBean;

import java.util.Comparator;

public class RcMyFavoritCoparator implements Comparator<Object> {
	public static int ORDER_FAVORIT_DESC = 0X00000;


	int MIN_TYPE = 0;
	int MAX_TYPE = 0;

	private int orderType = ORDER_FAVORIT_DESC;

	public RcMyFavoritCoparator(int type) {
		if (type >= MIN_TYPE || type <= MAX_TYPE) {
			orderType = type;
		}
	}

	@Override
	public int compare(Object object, Object object2) {
		int compare = 0;
		if (object instanceof RcSongDBean && object2 instanceof RcSongDBean) {
			try {
				if (orderType == ORDER_FAVORIT_DESC) {
					long l1 = 0;
					long l2 = 0;
					try {
						l1 = Long.parseLong(((RcSongDBean) object).FAVORIT_TIME);
					} catch (Exception e) {
					}
					try {
						l2 = Long.parseLong(((RcSongDBean) object2).FAVORIT_TIME);
					} catch (Exception e) {
					}
					// 100 against 200 returns -1, so the earlier or smaller time sorts first.
					if (l1 < l2) {
						compare = -1;
					} else if (l1 > l2) {
						compare = 1;
					}
					return compare;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return compare;
	}
}
