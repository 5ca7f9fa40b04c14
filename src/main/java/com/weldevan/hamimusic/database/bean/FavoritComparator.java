/*
 * Orders RcSongDBean objects by their FAVORIT_TIME string read as a long, with the most recent
 * first.
 */
package com.weldevan.hamimusic.database.bean;

import java.util.Comparator;

public class FavoritComparator implements Comparator<Object> {
        
        int MIN_TYPE = 0;
        int MAX_TYPE = 0;
        
        public static int ORDER_FAVORIT_TIME_DESC = 0;
        
        private int orderType = ORDER_FAVORIT_TIME_DESC;
        
        public FavoritComparator(int orderType) {
                // MIN_TYPE and MAX_TYPE are both 0, so 0 is the only accepted order type and any
                // other value leaves the default.
                if (orderType >= MIN_TYPE && orderType <= MAX_TYPE) {
                        this.orderType = orderType;
                }
        }
        
        @Override
        public int compare(Object arg0, Object arg1) {
                int compareResult = 0;
                
                // If either argument is not an RcSongDBean, the pair compares as equal.
                if (!(arg0 instanceof RcSongDBean) || !(arg1 instanceof RcSongDBean)) {
                        return compareResult;
                }
                
                try {
                        
                        if (orderType == ORDER_FAVORIT_TIME_DESC) {
                                long time1 = 0;
                                long time2 = 0;
                                // A value that fails to parse, including null, counts as 0 and so
                                // sorts as oldest. With "100" and "200", time1 < time2 gives 1,
                                // which places the later one first.
                                try {time1 = Long.parseLong(((RcSongDBean)arg0).FAVORIT_TIME);}  catch(Exception e) {}
                                try {time2 = Long.parseLong(((RcSongDBean)arg1).FAVORIT_TIME);}  catch(Exception e) {}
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
