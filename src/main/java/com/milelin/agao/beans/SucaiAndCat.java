/*
 * Pairs a category's fields with one batch of its items and a flag saying whether more exist.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

//分类及其素材
public class SucaiAndCat extends SucaiCat{
	public SucaiAndCat(String str){
		super(str);
	}
	/**
	 * Stored as an int here, while SucaiList keeps it as a string.
	 */
	@JsonColumn
	public int nomore;//是否没有更多
	@JsonColumn
	public ArrayList<Sucai> sucais;
	
}
