/*
 * Holds a material category with its id and names. recommSucaiCat builds a synthetic "推荐" category
 * with an empty id and the recommendation flag set.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class SucaiCat extends BaseBean{
	
	@JsonColumn
	public String id;//id
	@JsonColumn
	public String name;//名称
	
	@JsonColumn()
	public String catname;//类名
	public SucaiCat(String str){
		super(str);
	}
	protected boolean isrecommsub;//是否需要用推荐接口
	public boolean isrecommsub() {
		return isrecommsub;
	}
	public void setIsrecommsub(boolean b) {
		isrecommsub = b;
	}
	public static SucaiCat recommSucaiCat() {
		SucaiCat scat = new SucaiCat("");
		scat.name = "推荐";
		scat.id = "";
		scat.isrecommsub = true;
		return scat;
	}
}
