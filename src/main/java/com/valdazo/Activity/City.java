/*
 * Plain data holder for a city entry, with public fields and a few getters and setters. The
 * constructors fill different sets of fields: the two-argument one sets only name and pinyi, and
 * the six-argument one sets everything except pinyi. Fields left unset stay null, apart from
 * siteName, which defaults to an empty string.
 */
package com.valdazo.Activity;

public class City {
	public String getPinyiFirstLetter() {
		return pinyiFirstLetter;
	}

	public void setPinyiFirstLetter(String pinyiFirstLetter) {
		this.pinyiFirstLetter = pinyiFirstLetter;
	}

	public String id;
	public String name;
	public String pinyi;
	public String pinyiFirstLetter;
	public String registerUrl;
	public String isHot;
	public String siteName = "";

	public City() {
	}

	public City(String name, String pinyi) {
		this.name = name;
		this.pinyi = pinyi;
	}

	public City(String id, String name, String pinyiFirstLetter,
			String siteName, String registerUrl, String isHot) {
		this.name = name;
		this.id = id;
		this.pinyiFirstLetter = pinyiFirstLetter;
		this.siteName = siteName;
		this.registerUrl = registerUrl;
		this.isHot = isHot;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyi() {
		return pinyi;
	}

	public void setPinyi(String pinyi) {
		this.pinyi = pinyi;
	}

}
