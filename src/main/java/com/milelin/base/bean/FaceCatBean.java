package com.milelin.base.bean;

/**
 * Pairs a title with a resource id, both marked JSON columns; constructors pass an empty string
 * upward.
 */
public class FaceCatBean extends BaseBean {

	@JsonColumn
	public String title;
	@JsonColumn
	public int resid;

	public FaceCatBean() {
		super("");
	}

	public FaceCatBean(String title, int resid) {
		super("");

		this.title = title;
		this.resid = resid;
	}
}
