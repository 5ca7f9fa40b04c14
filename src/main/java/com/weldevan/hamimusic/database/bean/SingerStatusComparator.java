/*
 * Orders singer status items by their publicTime value, newest first. Each value is parsed as a
 * long, and a value that does not parse counts as 0. Pairs that are not both SingerStatusDBean
 * compare as equal. Only one order type exists, and the constructor ignores any value outside it.
 */
package com.weldevan.hamimusic.database.bean;

import java.util.Comparator;

public class SingerStatusComparator implements Comparator<Object>
{
    public static int ORDER_PUBLISHTIME_DESC = 0;

    int MIN_TYPE = ORDER_PUBLISHTIME_DESC;
    int MAX_TYPE = ORDER_PUBLISHTIME_DESC;

    private int orderType = ORDER_PUBLISHTIME_DESC;

    /**
     * An order outside MIN_TYPE..MAX_TYPE is ignored, and the comparator keeps the publish-time
     * descending order.
     */
    public SingerStatusComparator(int order)
    {
        if (order < MIN_TYPE || order > MAX_TYPE)
        {
            return;
        }

        orderType = order;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
        int result = 0;
        if (object1 instanceof SingerStatusDBean
        &&  object2 instanceof  SingerStatusDBean)
        {
            try
            {
                if (orderType == ORDER_PUBLISHTIME_DESC)
                {
                    long value1 = 0;
                    long value2 = 0;
                    try
                    {
                        value1 = Long.parseLong(((SingerStatusDBean) object1).publicTime);
                    }
                    catch (Exception ignored)
                    {
                    }
                    try
                    {
                        value2 = Long.parseLong(((SingerStatusDBean) object2).publicTime);
                    }
                    catch (Exception ignored)
                    {
                    }

                    // The results are reversed from ascending order, so larger times sort first.
                    // For example, "200" against "100" returns -1, so 200 comes first, and two
                    // unparseable times compare as 0 and 0.
                    if (value1 < value2)
                    {
                        result = 1;
                    }
                    else if (value1 > value2)
                    {
                        result = -1;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }
}
