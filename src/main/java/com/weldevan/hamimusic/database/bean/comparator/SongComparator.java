/*
 * Sorts SongDBean objects by LASTMODIFY parsed as a long, largest first. An unparsable value
 * counts as 0, and a pair that is not two SongDBean objects compares as equal.
 */
package com.weldevan.hamimusic.database.bean.comparator;

import com.weldevan.hamimusic.database.bean.SongDBean;

import java.util.Comparator;

public class SongComparator implements Comparator<Object> {
	public static int ORDER_LASTMODIFIED_DESC = 0X00000;


	int MIN_TYPE = 0;
	int MAX_TYPE = 0;

	private int orderType = ORDER_LASTMODIFIED_DESC;

	public SongComparator(int type) {
		if (type >= MIN_TYPE || type <= MAX_TYPE) {
			orderType = type;
		}
	}

	@Override
	public int compare(Object object, Object object2) {
		int compare = 0;
		if (object instanceof SongDBean && object2 instanceof SongDBean) {
			try {
				if (orderType == ORDER_LASTMODIFIED_DESC) {
					long l1 = 0;
					long l2 = 0;
					try {
						l1 = Long.parseLong(((SongDBean) object).LASTMODIFY);
					} catch (Exception e) {
					}
					try {
						l2 = Long.parseLong(((SongDBean) object2).LASTMODIFY);
					} catch (Exception e) {
					}
					// The signs are reversed for descending order: 300 against 100 returns -1, so
					// 300 sorts first.
					if (l1 < l2) {
						compare = 1;
					} else if (l1 > l2) {
						compare = -1;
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
