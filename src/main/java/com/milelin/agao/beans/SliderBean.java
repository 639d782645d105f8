/*
 * Bean built from a JSON string, with five JsonColumn string fields: uuid, name and three URLs.
 */
package com.milelin.agao.beans;

import com.milelin.base.bean.BaseBean;
import com.milelin.base.bean.JsonColumn;

public class SliderBean extends BaseBean{
	@JsonColumn
	public String uuid, name, picurl, targeturl,thumburl;

	public SliderBean(String json) {
		super(json);
	}

}
