package com.valdazo.entity;

/** One home-page ad: its image URL, the link it opens and a description. */
public class AdInfo {
	private String advImg;
	private String advLink;
	private String advDesc;

	public String getAdvImg() {
		return advImg;
	}

	public void setAdvImg(String advImg) {
		this.advImg = advImg;
	}

	public String getAdvLink() {
		return advLink;
	}

	public void setAdvLink(String advLink) {
		this.advLink = advLink;
	}

	public void setAdvDesc(String advDesc) {
		this.advDesc = advDesc;
	}
}
