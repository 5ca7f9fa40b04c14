package com.weldevan.hamimusic.bean;

import com.weldevan.hamimusic.database.bean.SdcardSongDBean;

import java.io.File;
import java.util.Comparator;

/**
 * Folders always sort before files in both orders. Within the same kind, items sort by absolute
 * path, and DESC only reverses that.
 */
public class NodeBeanComparator implements Comparator<Object> {
	
	private Order orderType = Order.ASC;
	
	public enum Order{ASC,DESC}
	
	public NodeBeanComparator(Order orderType) {
		this.orderType = orderType;
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		
//		示意圖
//        姓名                        修改日期    大小    排序
//------------------------------------------------------------
//1     資料夾                        日期        4       1
//2     資料夾                        日期        3       1
//3     資料夾                        日期        2       1
//4     資料夾                        日期        1       1
//5     Back.jpg                      日期        1m      2
//6     Back.mp3                      日期        2m      2
//7     InsideCover.jpg               日期        1m      2
//8     InsideCover.mp3               日期        2m      2
//       
		int rtn = 0;
		// Anything that is not a pair of NodeBeans compares as equal (0).
		if(object1 instanceof NodeBean && object2 instanceof NodeBean){
			Object obj1 = ((NodeBean)object1).parent;
			Object obj2 = ((NodeBean)object2).parent;
			File file1;
			if(obj1 instanceof File){
				file1 = (File)obj1;
			}else{
				// A parent that is not a File is cast to SdcardSongDBean. The cast happens outside
				// the try, so any other type throws.
				file1 = new File(((SdcardSongDBean)obj1).FULLPATH);
			}
			File file2;
			if(obj2 instanceof File){
				file2 = (File)obj2;
			}else{
				file2 = new File(((SdcardSongDBean)obj2).FULLPATH);
			}
			
			try {
				// isDirectory and isFile query the file system. A path that exists as neither
				// sorts after folders and files; two such paths sort by path like the others.
				int kind1 = kind(file1);
				int kind2 = kind(file2);
				if(kind1 == kind2){
					int compare = file1.getAbsolutePath().compareTo(file2.getAbsolutePath());
					
					if(orderType == Order.DESC){
						if(compare < 0)
							rtn = 1;
						else if(compare > 0)
							rtn = -1;
						else
							rtn = 0;
					}else if(orderType == Order.ASC){
						if(compare < 0)
							rtn = -1;
						else if(compare > 0)
							rtn = 1;
						else
							rtn = 0;
					}
				} else if(kind1 < kind2){
					rtn = -1;
				} else{
					rtn = 1;
				}
			} catch (Exception e) {
				// On an exception, rtn stays 0, so the pair compares as equal.
				e.printStackTrace();
			}
						
			
		}
		
		return rtn;
	}
	
	private static int kind(File file) {
		if(file.isDirectory())
			return 0;
		if(file.isFile())
			return 1;
		return 2;
	}
}
