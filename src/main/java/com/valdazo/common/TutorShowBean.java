package com.valdazo.common;

import java.io.Serializable;

/** One tutor show: its id and its medium type code (Define.MeduimType). */
public class TutorShowBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private int code;

	public TutorShowBean(String id, int code) {
		this.id = id;
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public int getCode() {
		return code;
	}
}
