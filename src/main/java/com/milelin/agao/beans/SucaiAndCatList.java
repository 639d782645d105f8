/*
 * Holds a list of categories, each with its own items.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

import java.util.ArrayList;

public class SucaiAndCatList extends BaseBean{
	public SucaiAndCatList(String str){
		super(str);
	}
	@JsonColumn
	public ArrayList<SucaiAndCat> list;
}
