package com.weldevan.hamimusic.bean;

import com.weldevan.hamimusic.database.bean.SdcardSongDBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree node whose children are searched recursively. A parent that is not a song is treated as a
 * folder.
 */
public class NodeBean {
	
	/**
	 * parent:##.File if you are directory<br></br>##.SdcardSongDBean if you are file<br></br>
	 * children:##if parent is File,children's size is depend on number of file in directory.<br></br>##if parent is SdcardSongDBean,children's size must be 0.<br></br>
	 */
	public Object parent = new File("/");
	public List<NodeBean> children = new ArrayList<NodeBean>();
	private int count = 0;
	private List<SdcardSongDBean> list = new ArrayList<SdcardSongDBean>();
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if(obj instanceof NodeBean){
			// Matches another node by its parent, or a File directly. Any other type is never
			// equal.
			isEqual = parent.equals(((NodeBean)obj).parent);
		}else if(obj instanceof File){
			isEqual = parent.equals((File)obj);
		}
		return isEqual;
	}
	
	public int getCount(){
		// The counter restarts on each call. A folder with two songs and a subfolder holding one
		// song gives 3, and folders add nothing themselves.
		count = 0;
		getCount(this);
		return count;
	}
	
	private void getCount(NodeBean node){
		if(node.parent instanceof SdcardSongDBean){
			count++;
		}else{
			//是資料夾
			for(int i = 0;i < node.children.size();i++){
				NodeBean _node = node.children.get(i);
				getCount(_node);
			}
		}
	}
	
	public List<SdcardSongDBean> getSdcardSongList(){
		// The same internal list is cleared and refilled on every call, so a list returned earlier
		// changes too.
		list.clear();
		getSdcardSongList(this);
		return list;
	}
	
	private void getSdcardSongList(NodeBean node){
		if(node.parent instanceof SdcardSongDBean){
			list.add((SdcardSongDBean)node.parent);
		}else{
			//是資料夾
			for(int i = 0;i < node.children.size();i++){
				NodeBean _node = node.children.get(i);
				getSdcardSongList(_node);
			}
		}
	}
	
}
