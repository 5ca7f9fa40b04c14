/*
 * Holds one booklet's parsed content in four string-keyed maps: pages, events, effect animations
 * and frame animations, each created empty by the constructor. Pages are filled in one at a time
 * through addPage, and lookups return null for absent keys. The map getters hand out the live
 * maps, so callers can change or clear them directly, and the setters swap in a whole map at once.
 */
package com.weldevan.hamimusic.booklet;

import com.weldevan.hamimusic.booklet.vo.AnimationEffectVo;
import com.weldevan.hamimusic.booklet.vo.AnimationFrameVo;
import com.weldevan.hamimusic.booklet.vo.EventsVo;
import com.weldevan.hamimusic.booklet.vo.PageVo;

import java.util.HashMap;
import java.util.Map;

/**
 * 本类用于存放整一本书的信息，包括各page
 * 读过后，会将页放入page中，需要的时候就调用
 */
public class Booklet {
    private String bookletId;	
    private Map<String,PageVo> pages;
	private Map<String,EventsVo> events;
    private Map<String, AnimationEffectVo> effectAnimations;
    private Map<String, AnimationFrameVo> frameAnimations;
    
    public Booklet(String bookletId){  
        super();  
        this.bookletId = bookletId;  
        pages = new HashMap<String, PageVo>();
        events = new HashMap<String,EventsVo>();
        effectAnimations = new HashMap<String, AnimationEffectVo>();
        frameAnimations = new HashMap<String, AnimationFrameVo>(); 
    }
    
    public PageVo getPage(String key) {
    	return pages.get(key);
    }

    public EventsVo getEvents(String key) {
    	return events.get(key);
	}

    public AnimationEffectVo getEffectAnimation(String key) {
    	return effectAnimations.get(key);
    }

    public AnimationFrameVo getFrameAnimation(String key) {
    	return frameAnimations.get(key);
    }

    
    /**
     * A key that Utility.isEmpty rejects is refused with false; otherwise the entry is stored even
     * when vo is null, replacing any page already under that key.
     */
    public boolean addPage(String key, PageVo vo) {
    	if(!Utility.isEmpty(key)) {
        	pages.put(key, vo);
        	return true;
        }
    	return false;
    }
    
    /**
     * Returns true only when the key was present with a non-null page; an empty or unknown key
     * returns false.
     */
    public boolean removePage(String key) {
    	if(! Utility.isEmpty(key)) {
    		PageVo vo = pages.remove(key);
    		if( vo != null ) return true;   
		}
    	return false;
    }
    
    public String getBookletId() {
		return bookletId;
	}

	/**
	 * Returns the live map, so clearing it, as BookletMain.onDestroy does, empties this booklet.
	 */
	public Map<String,PageVo> getPages() {
		return pages;
	}
	
	public Map<String,EventsVo> getEvents() {
		return events;
	}

	public Map<String,AnimationEffectVo> getEffectAnimations() {
		return effectAnimations;
	}

	public Map<String,AnimationFrameVo> getFrameAnimations() {
		return frameAnimations;
	}

	public void setEvents(Map<String,EventsVo> events) {
		this.events = events;
	}

	public void setEffectAnimations(
			Map<String,AnimationEffectVo> animations) {
		this.effectAnimations = animations;
	}

	public void setFrameAnimations(Map<String,AnimationFrameVo> animations) {
		this.frameAnimations = animations;
	}
	
}
