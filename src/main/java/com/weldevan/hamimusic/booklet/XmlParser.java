/*
 * Loads a booklet's XML directory into a Booklet. getBooklet lists the directory, parses the event
 * file first, then turns every other file whose root element is page into a PageVo keyed by file
 * name, and finally reads the animation-effect and animation-frame files into maps keyed by id.
 * Each element-to-object conversion copies XML attributes into the target class's public fields of
 * the same name by reflection. While pages are parsed, components with onClick or onEnable
 * handlers are registered in the BookletMain context's media-component and auto-change-view maps.
 * getFileByName only searches files listed by getBooklet, so getPage returns null until getBooklet
 * has found the directory.
 */
package com.weldevan.hamimusic.booklet;

import com.weldevan.hamimusic.booklet.vo.AnimationEffectVo;
import com.weldevan.hamimusic.booklet.vo.AnimationFrameVo;
import com.weldevan.hamimusic.booklet.vo.EventVo;
import com.weldevan.hamimusic.booklet.vo.EventsVo;
import com.weldevan.hamimusic.booklet.vo.ImageButtonVo;
import com.weldevan.hamimusic.booklet.vo.LayerVo;
import com.weldevan.hamimusic.booklet.vo.PageVo;
import com.weldevan.hamimusic.booklet.vo.SwitchVo;
import com.weldevan.hamimusic.booklet.vo.TextVo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {
	private String bookletId;
	private BookletMain mContext;
	
	/**
	 * Filled only by getBooklet when the directory exists; getFileByName searches nothing while it
	 * is null.
	 */
	private File[] files;
	/**
	 * Created on the first page parse and reused for every later page; the animation and event
	 * readers build their own parser instead.
	 */
	private DocumentBuilder builder;

	public XmlParser(String bookletId, BookletMain context) {
		this.bookletId = bookletId;
		mContext = context;
	}

	public Booklet getBooklet() {
		Booklet booklet = null;
		// With the directory absent or not a directory, nothing is parsed and null is returned
		// rather than an empty Booklet.
		String path = Const.PATH + bookletId + "/" + Const.XML;

		File dir = new File(path);
		if (dir.exists() && dir.isDirectory()) {
			files = dir.listFiles();
			// Events are parsed before any page, and setEvents is skipped when the event file is
			// missing or yields no events element.
			booklet = new Booklet(bookletId);
			
			// get events 
			Map<String, EventsVo> mapEvent = getEvents(getFileByName(Const.EVENT_FILENAME));
			if (mapEvent != null) {
				booklet.setEvents(mapEvent);
			}
			
			// page list
			for(File file : files) {
				// Every listed file is tried, and special files, the media frame file, directories
				// and non-page XML come back null and are skipped. The name goes back through
				// getFileByName, so with two names differing only in case both keys map to the
				// page parsed from the first match.
				PageVo page = getPage(file.getName());
				if (page != null) {
					booklet.getPages().put(file.getName(), page);
				}
			}
			
			// animation effect list
			booklet.setEffectAnimations(
					getEffectAnimations(getFileByName(Const.ANIM_EFFECT_FILENAME)));
			
			// animation frame list
			booklet.setFrameAnimations(
					getFrameAnimations(getFileByName(Const.ANIM_FRAME_FILENAME)));
		}
		// The two animation maps are set even when null, unlike the events map above.
		return booklet;
	}
	
	/* get specify page by specify page's filename 
	 */
	public PageVo getPage(String filename) {
		PageVo vo = null;
		
		// When Utility.isEmpty rejects the name nothing is looked up; an unknown name also yields
		// null because getFileByName returns null.
		if (!Utility.isEmpty(filename)) {
			vo = genPage(getFileByName(filename));
		}
		
		return vo;
	}
	
	/*
	 * generate PageVo from specify xml file
	 */
    private PageVo genPage(File file) {
		PageVo pageVo = null;
		// The event, animation-effect and animation-frame files are matched case-insensitively and
		// never parsed as pages.
		if (file != null && file.isFile() 
				&& !file.getName().equalsIgnoreCase(Const.ANIM_EFFECT_FILENAME)
				&& !file.getName().equalsIgnoreCase(Const.ANIM_FRAME_FILENAME)
				&& !file.getName().equalsIgnoreCase(Const.EVENT_FILENAME)) {
			// The media frame file passes the name check but skips parsing, so it also ends in the
			// final null return.
			boolean isMediaFile = file.getName().equalsIgnoreCase(Const.MEDIA_FRAME_FILENAME);
			try {
				if (!isMediaFile) {
					if (builder == null) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						builder = factory.newDocumentBuilder();
					}
					
					// Parse failures throw here and land in the catch below, turning the whole
					// page into null.
					Document doc = builder.parse(file);
		            
		            doc.getDocumentElement().normalize();
					String rootTagName = doc.getDocumentElement().getNodeName();
					// Any other root element name leaves pageVo null and falls through to the null
					// return.
					if (rootTagName.equalsIgnoreCase("page")) {
						pageVo = new PageVo();
						
						NamedNodeMap rootAttrs = doc.getDocumentElement().getAttributes();
						// Each public PageVo field is filled from the root attribute with exactly
						// the same name (the attribute lookup is case-sensitive). Field.set with a
						// String throws IllegalArgumentException on a field of another type, which
						// the catch turns into a null page.
						Field[] pageFields = PageVo.class.getFields();
						for(Field field : pageFields) {
							Node pageAttr = rootAttrs.getNamedItem(field.getName());
							if (pageAttr != null && pageAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
								String nodeValue = pageAttr.getNodeValue();
								if (nodeValue != null && !nodeValue.trim().equals("")) {
									// Attributes that are empty or whitespace-only are skipped, so
									// the field keeps its default; the animation and event readers
									// copy such values as they are.
									field.set(pageVo, pageAttr.getNodeValue());
								}
							}
						}
						
						// getElementsByTagName returns layer elements at any depth in document
						// order, so a layer nested inside another layer becomes its own entry in
						// the flat layer_list.
						NodeList layerNodeList = doc.getElementsByTagName("layer");
						Field[] layerFields = LayerVo.class.getFields();
		    			for(int i=0;i<layerNodeList.getLength();i++) {
		    				Node layerNode = layerNodeList.item(i);
		    				if (layerNode.getNodeType() == Node.ELEMENT_NODE) {
		    					
		    					NamedNodeMap layerAttrs = layerNode.getAttributes();
		    					LayerVo layerVo = new LayerVo();
		    					for(Field field : layerFields) {
		    						Node layerAttr = layerAttrs.getNamedItem(field.getName());
									if (layerAttr != null && layerAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
										String nodeValue = layerAttr.getNodeValue();
										if (nodeValue != null && !nodeValue.trim().equals("")) {
											field.set(layerVo, layerAttr.getNodeValue());
										}
									}
		    					}
								// layer_list stays null for a page with no layer elements.
								if (pageVo.layer_list == null) {
									pageVo.layer_list = new ArrayList<LayerVo>();
								}
								pageVo.layer_list.add(layerVo);
								
								// Only direct child elements of the layer are examined; their
								// names are compared case-insensitively, and names other than
								// imageButton, text and switch are ignored.
								NodeList layerElementNodeList = layerNode.getChildNodes();
								for(int j=0;j<layerElementNodeList.getLength();j++) {
									Node elementNode = layerElementNodeList.item(j);
									if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
										String elementName = elementNode.getNodeName();
										

										// convert imageButton
										if (elementName.equalsIgnoreCase("imageButton")) {
											ImageButtonVo imageButtonVo = new ImageButtonVo();
											
											Field[] imageButtonFields = ImageButtonVo.class.getFields();
											NamedNodeMap imageButtonAttrs = elementNode.getAttributes();
											for(Field field : imageButtonFields) {
												Node imageButtonAttr = imageButtonAttrs.getNamedItem(field.getName());
												if (imageButtonAttr != null && imageButtonAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
													String nodeValue = imageButtonAttr.getNodeValue();
													if (nodeValue != null && !nodeValue.trim().equals("")) {
														field.set(imageButtonVo, imageButtonAttr.getNodeValue());
													}
												}
											}
											if (layerVo.imageButton_list == null) {
												layerVo.imageButton_list = new ArrayList<ImageButtonVo>();
											}
											layerVo.imageButton_list.add(imageButtonVo);
											

											// if imageButton component has 'onClick' attribute,
											// auto assign 'autoChangeView' attribute of 'event'
											if (!Utility.isEmpty(imageButtonVo.onClick)) {
												// A later button with the same id replaces the
												// earlier entry, while a switch below only registers
												// when its id is not already present.
												mContext.getMediaComponents().put(imageButtonVo.id, imageButtonVo);

												// The handler is resolved through
												// mContext.getBooklet(), not the booklet getBooklet
												// is assembling, so the result depends on what the
												// context holds at this moment.
												EventsVo events = mContext.getBooklet().getEvents(imageButtonVo.onClick);
												if (events != null && events.event_list != null) {
													for(EventVo event : events.event_list) {
														if (!Utility.isEmpty(event.autoChangeView)
																&& !mContext.getAutoChangeViewPages().containsKey(event.autoChangeView)) {
															// The first page to claim a view keeps it. Example:
															// page p1 has a button whose events include
															// autoChangeView v2, so v2 maps to p1; a later page
															// p3 with the same event leaves v2 mapped to p1.
															// pageVo.id is null when the page root has no id
															// attribute.
															mContext.getAutoChangeViewPages().put(event.autoChangeView, pageVo.id);
														}
													}
												}
											}
											
											
										}

										
										// convert text
										else if (elementName.equalsIgnoreCase("text")) {
											// Text elements only fill fields; unlike buttons and
											// switches they register nothing in the context.
											TextVo textVo = new TextVo();
											
											Field[] textFields = TextVo.class.getFields();
											NamedNodeMap textAttrs = elementNode.getAttributes();
											for(Field field : textFields) {
												Node textAttr = textAttrs.getNamedItem(field.getName());
												if (textAttr != null && textAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
													String nodeValue = textAttr.getNodeValue();
													if (nodeValue != null && !nodeValue.trim().equals("")) {
														field.set(textVo, textAttr.getNodeValue());
													}
												}
											}
											if (layerVo.text_list == null) {
												layerVo.text_list = new ArrayList<TextVo>();
											}
											layerVo.text_list.add(textVo);
										}
										
										
										// convert switch
										else if (elementName.equalsIgnoreCase("switch")) {
											// The switch follows the same rules as the button, but
											// with onEnable as its handler.
											SwitchVo switchVo = new SwitchVo();
											
											Field[] switchFields = SwitchVo.class.getFields();
											NamedNodeMap switchAttrs = elementNode.getAttributes();
											for(Field field : switchFields) {
												Node switchAttr = switchAttrs.getNamedItem(field.getName());
												if (switchAttr != null && switchAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
													String nodeValue = switchAttr.getNodeValue();
													if (nodeValue != null && !nodeValue.trim().equals("")) {
														field.set(switchVo, switchAttr.getNodeValue());
													}
												}
											}
											if (layerVo.switch_list == null) {
												layerVo.switch_list = new ArrayList<SwitchVo>();
											}
											layerVo.switch_list.add(switchVo);
											
											
											// if switch component has 'onEnable' attribute,
											// auto assign 'autoChangeView' attribute of 'event'
											if (!Utility.isEmpty(switchVo.onEnable)) {
												// A switch is registered as a media component only
												// when Utility.getMediaEventByEventsId finds a media
												// event for its handler, and only the first switch
												// with a given id is kept.
												if (Utility.getMediaEventByEventsId(mContext, switchVo.onEnable) != null
														&& !mContext.getMediaComponents().containsKey(switchVo.id)) {
													mContext.getMediaComponents().put(switchVo.id, switchVo);
												}

												// Same first-page-wins rule for autoChangeView as
												// for buttons.
												EventsVo events = mContext.getBooklet().getEvents(switchVo.onEnable);
												if (events != null && events.event_list != null) {
													for(EventVo event : events.event_list) {
														if (!Utility.isEmpty(event.autoChangeView)
																&& !mContext.getAutoChangeViewPages().containsKey(event.autoChangeView)) {
															mContext.getAutoChangeViewPages().put(event.autoChangeView, pageVo.id);
														}
													}
												}
											}
										}
									}
								}
		    				}
		    			}
						// Reached only for a page root; every other path returns null below.
						return pageVo;
					}
				}
			} catch (Exception e) {
				// Any exception, including reflection failures, is printed and the partly built
				// page is dropped.
				e.printStackTrace();
			}
		}
		return null;
	}

	/*
	 * generate Map<String, AnimationEffectVo>
	 * from specify animation effect xml file
	 */
	private Map<String, AnimationEffectVo> getEffectAnimations(File file) {
		Map<String, AnimationEffectVo> map = null;
		if (file != null && file.isFile()
				&& file.getName().equalsIgnoreCase(Const.ANIM_EFFECT_FILENAME)) {
			
			try {
				// The name check above ensures only the configured animation-effect file is read.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(file);
				doc.getDocumentElement().normalize();
				String rootTagName = doc.getDocumentElement().getNodeName();
				if (rootTagName.equalsIgnoreCase("anim-effect-list")) {
					NodeList animNodeList = doc.getElementsByTagName("anim-effect");
					for(int i=0;i<animNodeList.getLength();i++) {
						Node animNode = animNodeList.item(i);
						if (animNode.getNodeType() == Node.ELEMENT_NODE) {
							
							NamedNodeMap animationAttrs = animNode.getAttributes();
							AnimationEffectVo animationVo = new AnimationEffectVo();
							// tagName is assigned before the reflective copy, so an attribute
							// named tagName would overwrite it if the class exposes that field
							// publicly.
							animationVo.tagName = "anim-effect";
							Field[] animationField = AnimationEffectVo.class.getFields();
							for(Field field : animationField) {
								Node animationAttr = animationAttrs.getNamedItem(field.getName());
								if (animationAttr != null && animationAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
									// Values are copied even when empty, unlike page attributes.
									field.set(animationVo, animationAttr.getNodeValue());
								}
							}
							
							// The map is created on the first element, so a file with no
							// anim-effect elements yields null, while elements lacking ids yield
							// an empty map.
							if (map == null) {
								map = new HashMap<String, AnimationEffectVo>();
							}
							// Entries without id are dropped, and a repeated id keeps the last
							// element read.
							if (animationVo.id != null) {
								map.put(animationVo.id, animationVo);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After an exception the entries added so far are still returned, because the map outlives
		// the try block.
		return map;
	}
	
	/*
	 * generate Map<String, AnimationFrameVo>
	 * from specify animation frame xml file
	 */
	private Map<String, AnimationFrameVo> getFrameAnimations(File file) {
		Map<String, AnimationFrameVo> map = null;
		if (file != null && file.isFile()
				&& file.getName().equalsIgnoreCase(Const.ANIM_FRAME_FILENAME)) {
			
			try {
				// Mirrors getEffectAnimations with the anim-frame-list root and anim-frame
				// elements, including the null-on-no-elements and last-id-wins rules.
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(file);
				doc.getDocumentElement().normalize();
				String rootTagName = doc.getDocumentElement().getNodeName();
				if (rootTagName.equalsIgnoreCase("anim-frame-list")) {
					NodeList animNodeList = doc.getElementsByTagName("anim-frame");
					for(int i=0;i<animNodeList.getLength();i++) {
						Node animNode = animNodeList.item(i);
						if (animNode.getNodeType() == Node.ELEMENT_NODE) {
							
							NamedNodeMap animationAttrs = animNode.getAttributes();
							AnimationFrameVo animationVo = new AnimationFrameVo();
							// Set before the reflective copy, as in the effect reader.
							animationVo.tagName = "anim-frame";
							Field[] animationField = AnimationFrameVo.class.getFields();
							for(Field field : animationField) {
								Node animationAttr = animationAttrs.getNamedItem(field.getName());
								if (animationAttr != null && animationAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
									field.set(animationVo, animationAttr.getNodeValue());
								}
							}
							
							if (map == null) {
								map = new HashMap<String, AnimationFrameVo>();
							}
							if (animationVo.id != null) {
								map.put(animationVo.id, animationVo);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/*
	 * generate Map<String, EventsVo>
	 * from specify events xml file
	 */
	private Map<String, EventsVo> getEvents(File file) {
		Map<String, EventsVo> map = null;
		if (file != null && file.isFile()
				&& file.getName().equalsIgnoreCase(Const.EVENT_FILENAME)) {
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(file);
				doc.getDocumentElement().normalize();
				String rootTagName = doc.getDocumentElement().getNodeName();
				if (rootTagName.equalsIgnoreCase("event-list")) {
					NodeList eventsNodeList = doc.getElementsByTagName("events");
					for(int i=0;i<eventsNodeList.getLength();i++) {
						Node eventsNode = eventsNodeList.item(i);
						if (eventsNode.getNodeType() == Node.ELEMENT_NODE) {
							
							// Each events element becomes one EventsVo keyed by its id, holding
							// one EventVo per direct child element.
							EventsVo eventsVo = new EventsVo();
							NamedNodeMap eventsAttrs = eventsNode.getAttributes();
							Field[] eventsFields = EventsVo.class.getFields();
							for(Field field : eventsFields) {
								Node eventsAttr = eventsAttrs.getNamedItem(field.getName());
								if (eventsAttr != null && eventsAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
									field.set(eventsVo, eventsAttr.getNodeValue());
								}
							}
							
							if (map == null) {
								map = new HashMap<String, EventsVo>();
							}
							// An events element without id is still parsed but cannot be found by
							// id. With a duplicate id, the last group wins.
							if (eventsVo.id != null) {
								map.put(eventsVo.id, eventsVo);
							}
							

							// The group is already in the map; filling its event_list afterwards
							// is seen through that same reference.
							NodeList eventNodeList = eventsNode.getChildNodes();
							for(int j=0;j<eventNodeList.getLength();j++) {
								Node eventNode = eventNodeList.item(j);
								if (eventNode.getNodeType() == Node.ELEMENT_NODE) {
									
									EventVo eventVo = new EventVo();
									// tagName records which kind of child element this is, since
									// every child element name is accepted.
									eventVo.tagName = eventNode.getNodeName();
									NamedNodeMap eventNodeAttrs = eventNode.getAttributes();
									Field[] eventFields = EventVo.class.getFields();
									for(Field field : eventFields) {
										Node eventAttr = eventNodeAttrs.getNamedItem(field.getName());
										if (eventAttr != null && eventAttr.getNodeType() == Node.ATTRIBUTE_NODE) {
											field.set(eventVo, eventAttr.getNodeValue());
										}
									}
									
									// event_list stays null for a group with no child elements,
									// which is why page parsing checks it for null.
									if (eventsVo.event_list == null) {
										eventsVo.event_list = new ArrayList<EventVo>();
									}
									eventsVo.event_list.add(eventVo);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	/*
	 * return File instance by specify filename
	 */
	private File getFileByName(String filename) {
		File file = null;
		// Returns null when getBooklet has not listed the directory or when filename is null.
		if (files != null && filename != null) {
			for(File f : files) {
				// Matching ignores case and skips directories; the first match in listFiles order
				// wins.
				if (f.isFile() && f.getName().equalsIgnoreCase(filename)) {
					file = f;
					break;
				}
			}
		}
		return file;
	}
}
