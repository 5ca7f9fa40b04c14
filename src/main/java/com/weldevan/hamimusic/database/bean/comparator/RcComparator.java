/*
 * Sorts RcDBean objects in one of two ways chosen at construction: by LASTMODIFY as a long,
 * largest first, or otherwise by PRIORITY ascending with -1 placed after other values. An unparsed
 * LASTMODIFY counts as 0, and a pair that is not two RcDBean objects compares as equal.
 */
package com.weldevan.hamimusic.database.bean.comparator;

import com.weldevan.hamimusic.database.bean.RcDBean;

import java.util.Comparator;

public class RcComparator implements Comparator<Object> {
	public static int ORDER_PRIORITY_DESC = 0X00000;
	public static int ORDER_LASTMODIFIED_DESC = 0X00001;


	private int orderType = ORDER_PRIORITY_DESC;

	public RcComparator(int type) {
		orderType = type;
	}

	@Override
	public int compare(Object object1, Object object2) {
		int p1 = 0, p2 = 0, r;
		if (!(object1 instanceof RcDBean && object2 instanceof RcDBean)) {
			return 0;
		}
		// Any order type other than ORDER_LASTMODIFIED_DESC falls through to priority order.
		if (orderType == ORDER_LASTMODIFIED_DESC) {
			long l1 = 0, l2 = 0;
			try {
				l1 = Long.parseLong(((RcDBean) object1).LASTMODIFY);
			} catch (Exception e) {
			}
			try {
				l2 = Long.parseLong(((RcDBean) object2).LASTMODIFY);
			} catch (Exception e) {
			}
			if (l1 < l2) {
				return 1;
			} else if (l1 > l2) {
				return -1;
			}
			return 0;
		}
		// Each value is parsed on its own, and one that fails to parse stays 0. For
		// example, "3" and "x" give 3 and 0.
		try {
			p1 = Integer.parseInt(((RcDBean) object1).PRIORITY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			p2 = Integer.parseInt(((RcDBean) object2).PRIORITY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A -1 priority sorts last: 3 against -1 returns -1, so 3 comes first, while 2 against 5
		// returns -1 in plain ascending order.
		if (p1 < p2 && p1 != -1) {
			r = -1;
		} else if (p1 > p2 && p2 != -1) {
			r = 1;
		} else if (p1 < p2 && p1 == -1) {
			r = 1;
		} else if (p1 > p2 && p2 == -1) {
			r = -1;
		} else {
			r = 0;
		}
		return r;
	}
}
