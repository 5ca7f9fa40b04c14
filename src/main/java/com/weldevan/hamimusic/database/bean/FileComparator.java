/*
 * Orders File objects by the string comparison of their absolute paths, ascending by default or
 * descending on request.
 */
package com.weldevan.hamimusic.database.bean;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<Object> {
        
        public static int ORDER_DESC = 0;
        public static int ORDER_ASC = 1;
        private int orderType = ORDER_ASC;
        
        public FileComparator(int orderType) {
                // Only ORDER_DESC (0) and ORDER_ASC (1) are accepted; any other value keeps
                // ascending order.
                if (orderType >= ORDER_DESC && orderType <= ORDER_ASC) {
                        this.orderType = orderType;
                }
        }
        
        @Override
        public int compare(Object object1, Object object2) {
                
                int compareResult = 0;
                
                // Arguments that are not File objects compare as equal.
                if (!(object1 instanceof File) || !(object2 instanceof File)) {
                        return compareResult;
                }
                
                File file1 = (File)object1;
                File file2 = (File)object2;
                
                try {
                        
                        // String.compareTo compares UTF-16 code units, so case matters: "/a/B"
                        // sorts before "/a/a" in ascending order.
                        int result = file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
                        
                        // Only the sign of the path comparison is kept, and it is flipped for
                        // descending. "/x/1" against "/x/2" gives -1 when ascending and 1 when
                        // descending.
                        if (result < 0) {
                                if (orderType == ORDER_DESC) {
                                        compareResult = 1;
                                } else if (orderType == ORDER_ASC) {
                                        compareResult = -1;
                                }
                        } else if (result > 0) {
                                if (orderType == ORDER_DESC) {
                                        compareResult = -1;
                                } else if (orderType == ORDER_ASC) {
                                        compareResult = 1;
                                }
                        } else {
                                compareResult = 0;
                        }
                        
                } catch (Exception e) {
                        e.printStackTrace();
                }
                
                return compareResult;
        }

}
