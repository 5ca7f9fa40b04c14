/*
 * An empty class: it declares no fields, constructors or methods.
 */
package com.weldevan.hamimusic.database.bean;

public class WebSongBean {

}
