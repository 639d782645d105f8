/*
 * An empty activity that adds nothing to what BaseActivity provides.
 */
package com.milelin.agao;

import com.milelin.base.BaseActivity;

public class ItemSelectActivity extends BaseActivity
{   
}
