/*
 * Lists subcategory names, always with the recommended category from recommSucaiCat at position 0.
 * It is followed by subcats in order, and the entry at subcatSelPos is marked selected.
 */
package com.milelin.agao;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.base.AbsAdapter;

public class ImgEditSubcatAdapter extends AbsAdapter
{

    public SucaiCatList subCatlist;
    
    public int subcatSelPos = 0;

    
    public ImgEditSubcatAdapter(Context context)
    {
        super(context,R.layout.imgedit_subcat_item);
    }

    @Override
    public int getCount()
    {
       // One more than the subcategory count, e.g. 3 subcats give 4 rows; a null list or subcats
       // gives only the recommended row.
       return ((subCatlist== null || subCatlist.subcats == null) ? 1 : (subCatlist.subcats.size() + 1));
    }

    @Override
    public void setItemView(int position, View view)
    {
        SucaiCat cat = SucaiCat.recommSucaiCat();
        if (position > 0)
        {
            // Rows shift by one for the recommended entry, e.g. position 2 reads subcats index 1.
            cat = subCatlist.subcats.get(position - 1);
        }

        TextView tv = (TextView)view.findViewById(R.id.imgedit_subcat_tv);
        tv.setText(cat.name);
        tv.setSelected(position == subcatSelPos);       
    }
    
}
