/*
 * Holds one page of items and an end-of-list flag.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiList extends BaseBean{
	public SucaiList(String str){
		super(str);
	}
	@JsonColumn
	public ArrayList<Sucai> sucais;
	@JsonColumn
	String nomore;
	/**
	 * Only the exact string "1" means no more; null, "0" or anything else counts as more.
	 */
	public boolean hasmore(){
		return !"1".equals(nomore);
	}
	public void setHasmore(boolean b){
		if(b) {
			nomore = null;
		} else {
			nomore = "1";
		}
	}
	
	
}
