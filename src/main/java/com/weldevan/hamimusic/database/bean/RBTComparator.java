/*
 * Orders RBTDBean objects by modifyTime read as a long, with the most recent first; 0 is the only
 * accepted order type.
 */
package com.weldevan.hamimusic.database.bean;

import java.util.Comparator;

public class RBTComparator implements Comparator<Object> {
	
	int MIN_TYPE = 0;
	int MAX_TYPE = 0;
	
	public static int ORDER_SETTINGTIME_DESC = 0;
	
	private int orderType = ORDER_SETTINGTIME_DESC;
	
	public RBTComparator(int orderType) {
		if (orderType >= MIN_TYPE && orderType <= MAX_TYPE) {
			this.orderType = orderType;
		}
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		int compareResult = 0;
		
		if (!(arg0 instanceof RBTDBean) || !(arg1 instanceof RBTDBean)) {
			return compareResult;
		}
		
		try {
			
			if (orderType == ORDER_SETTINGTIME_DESC) {
					long time1 = 0;
					long time2 = 0;
					// A null or unparsable modifyTime counts as 0, and a pair where either
					// argument is not an RBTDBean compares as equal.
					try {time1 = Long.parseLong(((RBTDBean)arg0).modifyTime);}  catch(Exception e) {}
					try {time2 = Long.parseLong(((RBTDBean)arg1).modifyTime);}  catch(Exception e) {}
					if (time1 < time2) {
						compareResult = 1;
					} else if (time1 > time2) {
						compareResult = -1;
					} 
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return compareResult;
	}

}
