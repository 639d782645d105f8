/*
 * Holds the subcategories under one top-level type, with a helper for the longest name.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiCatList extends BaseBean{
	public SucaiCatList(String str){
		super(str);
	}
	/**
	 * Strict > keeps the first of equal-length names. Returns "" if subcats is null or empty or
	 * every name is null.
	 */
	public String getMaxLengthSucaiName(){
		String maxname = "";
		if(subcats != null) {
			for (int i = 0; i < subcats.size(); i++) {
				SucaiCat cat = subcats.get(i);
				if(cat.name != null 
						&& cat.name.length() > maxname.length()) {
					maxname = cat.name;
				}
			}
		}
		
		return maxname;
	}
	@JsonColumn
	public ArrayList<SucaiCat> subcats;
	
	public String sucaitype;//一级类型
	
}
