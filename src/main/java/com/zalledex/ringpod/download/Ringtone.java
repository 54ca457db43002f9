/*
 * Holds one ringtone record. RingtoneParser fills an instance through the setters from one JSON
 * object, and RingtoneListActivity reads the getters to draw a row, build the preview URL and fill
 * the detail screen's extras.
 */
package com.zalledex.ringpod.download;

public class Ringtone {
	/**
	 * Every field starts at 0 or an empty string, so a key missing from the JSON leaves that
	 * default.
	 */
	private int id = 0;
	private String title = "";
	/**
	 * Treated as seconds: formatDuration multiplies it by 1000 and prints it as mm:ss.
	 */
	private int length = 0;
	private String author = "";
	private int extra = 0;
	private String license = "";
	private String ringtoneUrl = "";
	private String link = "";

    public String getAuthor(){
        return author;
    }

    public int getId(){
        return id;
    }

    public int getLength() {
        return length;
    }

    public String getLicense(){
        return license;
    }

    public String getLink(){
        return link;
    }

    public String getRingtoneUrl(){
        return ringtoneUrl;
    }

    public String getTitle(){
        return title;
    }

    public void setAuthor(String author) {
        this.author = author;

    }

    public void setId(int id){
        this.id = id;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setLicense(String license){
        this.license = license;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setRingtoneUrl(String ringtoneUrl) {
        this.ringtoneUrl = ringtoneUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
