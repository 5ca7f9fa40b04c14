/*
 * Orders UserStatusDBean objects by shareTime, newest first. Only order type 0 exists, since
 * MIN_TYPE and MAX_TYPE are both 0; the constructor ignores any other value and keeps the default.
 */
package com.weldevan.hamimusic.database.bean;

import java.util.Comparator;

public class UserStatusComparator implements Comparator<Object> {
    public static int ORDER_SHARETIME_DESC = 0;
    int MIN_TYPE = 0;
    int MAX_TYPE = 0;
    private int orderType = ORDER_SHARETIME_DESC;
    
    public UserStatusComparator(int type) {
        if (type < MIN_TYPE || type > MAX_TYPE) {
            return;
        }
        orderType = type;
    }
    
    @Override
    public int compare(Object arg0, Object arg1) {
        int ascending = 0;
        // Any pair that is not two UserStatusDBeans compares as 0, that is, equal.
        if (arg0 instanceof UserStatusDBean && arg1 instanceof UserStatusDBean) {
            try {
                if (orderType == ORDER_SHARETIME_DESC) {
                    //Share Time descending order.
                    long time0 = 0;
                    long time1 = 0;
                    try {
                        // A shareTime that is not a valid long counts as 0, so it sorts after
                        // every positive time.
                        time0 = Long.parseLong(((UserStatusDBean)arg0).shareTime);
                    } catch (Exception e0) {
                        
                    }
                    try {
                        time1 = Long.parseLong(((UserStatusDBean)arg1).shareTime);
                    } catch (Exception e0) {
                        
                    }
                    // Returning 1 when the first time is smaller puts later times first: "200"
                    // against "100" gives -1, so the "200" bean leads.
                    if (time0 < time1) {
                        ascending = 1;
                    } else if (time0 > time1) {
                        ascending = -1;                        
                    } else {
                        ascending = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ascending;
    }

}
