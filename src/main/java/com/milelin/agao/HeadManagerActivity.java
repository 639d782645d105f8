/*
 * Shows the locally stored head images as a three-column grid, capped at 15 and ordered by
 * descending path string, and returns the tapped item to the caller as the activity result. The
 * trailing add tile opens FaceActivity instead. gridState is shared by the title button, the
 * adapter and the click handlers: normal mode shows the add tile and hides the delete buttons, and
 * edit mode does the reverse. The adapter is built only after the grid's first layout, because
 * tile height depends on grid width. The list is reloaded in the background on first layout, on
 * every resume and after FaceActivity returns OK.
 */
package com.milelin.agao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.fragments.TitleFrag;
import com.milelin.base.AbsViewHolderAdapter;
import com.milelin.base.BaseActivity;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HeadManagerActivity extends BaseActivity  implements android.view.View.OnClickListener,android.widget.AdapterView.OnItemClickListener
{
    
    TitleFrag titleFrag;
    
    GridView gridView;
    
    /**
     * Null until the first background load finishes; every reader treats null as an empty list, so
     * only the add tile shows.
     */
    List<Sucai> gridItems;
    
    /**
     * Items beyond this count are cut off after sorting, so at most 15 tiles plus the add tile
     * appear.
     */
    final int max_size = 15;
    
    GridAdapter gridAdapter;
    
    final static int GridState_Normal = 0;
    
    final static int GridState_Edit = 1;
    
    /**
     * Changed only through changeToState, which also refreshes the title text and the grid.
     */
    int  gridState = GridState_Normal;
    
    /**
     * Keeps the global layout callback from building the adapter more than once if it fires again
     * before it is removed.
     */
    boolean GridInited = false;
    
    /**
     * Paths already in use, parsed from the intent extra; matching items cannot be deleted. It
     * stays null when the extra is empty or not valid JSON, and then nothing is protected.
     */
    JSONArray selectedHeads;
    
    /**
     * Matched in onActivityResult to reload the grid after FaceActivity.
     */
    final static int RequestCode_LaunchFaceAct = 1009;
    
    /**
     * One listener is shared by all delete buttons; each button carries its row index as a tag,
     * set in setViewHolder.
     */
    View.OnClickListener deleteClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v)
        {
            final int position = (Integer)v.getTag();
            // An index equal to the list size is the add tile, which has nothing to delete.
            if (gridItems == null || position == gridItems.size())
            {
                return;
            }
            
            final Sucai sucai = gridItems.get(position);
            
            // A match against any in-use path shows a toast and returns before the confirmation
            // dialog, so the file is left alone.
            if (selectedHeads != null)
            {
                for (int i =0; i< selectedHeads.length();i++)
                {
                    String path = selectedHeads.optString(i);
                    
                    if (TextUtils.equals(path, sucai.localpath))
                    {
                        WsUtil.toastUser(HeadManagerActivity.this,"已经使用了该自制图片，无法删除");
                        return;
                    }
                }
            }
            
            
            // The file is deleted only when the user confirms in this dialog.
            ConfirmDialog confirm = new ConfirmDialog(HeadManagerActivity.this,"确定删除点击的自制图片？","删除",new View.OnClickListener(){

                @Override
                public void onClick(View view)
                {

                    // The file delete runs in doInBackground. The list removal and the adapter
                    // notice run together in onPostExecute, on the UI thread.
                    new WaitingTask<Integer>(HeadManagerActivity.this)
                    {

                        @Override
                        protected Integer doInBackground(Integer... params)
                        {
                            File file = new File(sucai.localpath);
                            
                            file.delete();
                            
                            return null;
                        }
                        
                        @Override
                        protected void onPostExecute(Integer result)
                        {
                            super.onPostExecute(result);
                            
                           WsUtil.toastUser(HeadManagerActivity.this, "操作成功");
                           
                           // Removes by the index captured at click time, so it relies on the list
                           // not having been reloaded since the click.
                           gridItems.remove(position);
                           
                           gridAdapter.notifyDataSetChanged();
                                
                        }
                        
                    }.execute(0);                    
                }
                
            
            });
            confirm.show();
            
        }
        
    };
    
    /**
     * The grid adapter is not created here, because the grid's width is still unknown until the
     * first layout pass.
     */
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.headmanager_layout);
        
        gridView = (GridView)findViewById(R.id.headmanager_grid);
        
        gridView.setOnItemClickListener(this);
        
        titleFrag = (TitleFrag)getFragmentManager().findFragmentById(R.id.title_frag);
        
        titleFrag.titleRightTextView.setOnClickListener(this);
        
        titleFrag.titleTextView.setText("自制");
        
        // getWidth returns 0 before layout, so sizing waits for the first global layout callback.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            public void onGlobalLayout()
            {
                if(GridInited == false)
                {
                    GridInited = true;
                    // item height derives from the grid width once it is laid out
                    int mGridWidth = gridView.getWidth();
                    int spaceSize = getResources().getDimensionPixelOffset(R.dimen.grid_space_size);
                    int numColumns = 3;
                    // Subtracts the gaps between and around three columns and splits the rest,
                    // e.g. width 1080 and space 10 give (1080 - 40) / 3 = 346.
                    int height = (mGridWidth - (numColumns + 1) * spaceSize) / numColumns;
                    // Makes each tile 1.5 times as tall as wide, e.g. 346 becomes 519.
                    height = (int) (height * 1.5);
                    gridAdapter = new GridAdapter(HeadManagerActivity.this,height);
                    gridView.setAdapter(gridAdapter);
                    // Must run after gridAdapter is set, since changeToState calls
                    // notifyDataSetChanged on it.
                    changeToState(GridState_Normal);
                    refreshGridItemsFromFileSystem();
                    // API 16 renamed the listener removal method, so older devices use the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
                    {
                        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } 
                    else 
                    {
                        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                 
                }
            }
        });
  
        // Parsed after the layout listener is registered, but that callback runs later, so
        // selectedHeads is ready before any tile can be clicked.
        String selectstr = getIntent().getStringExtra("IntentParam_SelectedHeads");
        
        if (!TextUtils.isEmpty(selectstr))
        {
            try
            {
                selectedHeads = new JSONArray(selectstr);
            }
            catch (JSONException e)
            {
               
            }
        }
        
     
        
        
    }
    
    /**
     * Runs on the first layout, on every resume and after FaceActivity returns OK. onResume
     * usually runs before the first layout, so a load can finish while gridAdapter is still null.
     */
    void refreshGridItemsFromFileSystem()
    {
        new WaitingTask<List<Sucai>>(this)
        {
            @Override
            protected List<Sucai> doInBackground(Integer... params) 
            {
                List<Sucai> list = Sucai.localHeadSucaiList(HeadManagerActivity.this);
                
                // Compares rhs to lhs, which sorts in descending string order, e.g. ".../b.png"
                // comes before ".../a.png".
                Collections.sort(list, new Comparator<Sucai>(){
                    public int compare(Sucai lhs, Sucai rhs)
                    {
                        return rhs.localpath.compareTo(lhs.localpath);
                    }
                }
                
                );
                
                if (list.size() > max_size)
                {
                    // subList returns a view backed by the sorted list.
                    list = list.subList(0, max_size);
                }    
                return list;
            }
            
            @Override
            protected void onPostExecute(List<Sucai> result)
            {
                super.onPostExecute(result);
                gridItems = result;
                
                // The null check covers loads that finish before the first layout has created the
                // adapter.
                if (gridAdapter != null)gridAdapter.notifyDataSetChanged();
            }
            
        }.execute(0);
        
    }
    
    /**
     * Edit mode is entered only when at least one item exists; otherwise a toast is shown and the
     * state is left unchanged. Needs gridAdapter to be non-null.
     */
    void changeToState(int state)
    {
        if (state == GridState_Normal)
        {
            gridState = state;
            titleFrag.setRightText("编辑");
            gridAdapter.notifyDataSetChanged();
        }
        else
        {
            if (gridItems != null && gridItems.size() >0)
            {
                gridState = state;
                titleFrag.setRightText("取消");
                gridAdapter.notifyDataSetChanged();
            }
            else
            {
                WsUtil.toastUser(this, "没有自制的图像");
            }
        }
    }
    

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        switch (id)
        {
            // The title's right text acts as a toggle between the two states.
            case R.id.title_right_tv:
            {
                if (gridState == GridState_Normal)
                {
                    changeToState(GridState_Edit);
                }
                else
                {
                    changeToState(GridState_Normal);
                }
                
                break;
            }
            
        }
    }
    
    static class HeadGridViewHolder extends AbsViewHolderAdapter.ViewHolder
    {
        public ImageView mainImgView;
        
        public ImageView actImgView;
        
        public ImageView addImgView;
        
        
    }
    
    class GridAdapter extends AbsViewHolderAdapter
    {       

        /**
         * All tiles share this one params object: full column width and the height computed from
         * the grid width.
         */
        AbsListView.LayoutParams mItemLayoutParams;

        public GridAdapter(Context context,int itemheight)
        {
            super(context,R.layout.headmanager_griditem);
            mItemLayoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, itemheight);
        }

        @Override
        public int getCount()
        {
            // In normal mode an extra add tile is counted, e.g. 5 items give 6 tiles with the add
            // tile at index 5; edit mode gives 5.
            if (gridState == GridState_Normal)
            {
                return gridItems == null ? 1 : gridItems.size() + 1;
            }
            else
            {
                return gridItems == null ? 0 : gridItems.size();
            }
            
        }

        @Override
        public ViewHolder generateViewHolder(View convertView)
        {            
            HeadGridViewHolder holder = new HeadGridViewHolder();
            holder.mainImgView = (ImageView)convertView.findViewById(R.id.headmanager_main_img);
            holder.actImgView = (ImageView)convertView.findViewById(R.id.headmanager_act_img);
            holder.addImgView = (ImageView)convertView.findViewById(R.id.headmanager_img_add);
            return holder;
        }

        @Override
        public void setViewHolder(int position, View convertView,
                ViewHolder viewHolder, boolean iscreate)
        {
            HeadGridViewHolder holder = (HeadGridViewHolder)viewHolder;
            AbsListView.LayoutParams lp = (AbsListView.LayoutParams)convertView.getLayoutParams();
            // A recycled view that already has the right height keeps its params, which avoids an
            // extra layout request.
            if (lp.height != mItemLayoutParams.height)
            {
                convertView.setLayoutParams(mItemLayoutParams);             
            }
                        
            // The add tile's index is the list size; it hides the image and delete views and shows
            // only the add icon.
            if (gridItems == null  || position == gridItems.size())
            {
                holder.actImgView.setVisibility(View.GONE);
                holder.mainImgView.setVisibility(View.GONE);
                holder.addImgView.setImageResource(R.drawable.head_add);
                holder.addImgView.setVisibility(View.VISIBLE);              
            }
            else
            {
                holder.addImgView.setVisibility(View.GONE);
                // Clears the add icon from a recycled view that now shows an item.
                holder.addImgView.setImageResource(0);
                holder.mainImgView.setVisibility(View.VISIBLE);
                
                // Set on every bind because a recycled view's position changes;
                // deleteClickListener reads this tag.
                holder.actImgView.setTag(position);
                
                holder.actImgView.setOnClickListener(deleteClickListener);
    
                Sucai sucai = gridItems.get(position);
                
                sucai.setImageViewThumbImage(holder.mainImgView, HeadManagerActivity.this, 3);
    
                if (gridState == GridState_Normal)
                {
                    // The delete button is hidden in normal mode and shown in edit mode.
                    holder.actImgView.setVisibility(View.GONE);
                }  
                else
                {
                    holder.actImgView.setVisibility(View.VISIBLE);         
                }
              
            }
        
        }
        

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on each resume picks up files that were added or removed while this screen was
        // hidden.
        refreshGridItemsFromFileSystem();
        MobclickAgent.onResume(this); 
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // The add tile exists only in normal mode, since edit mode's count excludes it. This
        // activity finishes right after launching FaceActivity.
        if (gridItems == null || position == gridItems.size())
        {
            Intent intent = new Intent();
            intent.setClass(this, FaceActivity.class);
            intent.putExtra("IntentParam_FaceActivityFromHead", true);
            startActivityForResult(intent, RequestCode_LaunchFaceAct);
            finish();
        }
        else
        {
            Sucai sucai = gridItems.get(position);
            
            // In edit mode, tapping an item does nothing; items are removed only through their
            // delete button.
            if (gridState == GridState_Normal)
            {   
                Intent data = new Intent();
                sucai.settoIntent(data);
                // Passes the tapped item back through the result intent, drops the grid references
                // and finishes.
                setResult(RESULT_OK, data);
                WsUtil.onOutOfMemory();
                gridView = null;
                gridAdapter = null;
                gridItems  = null;
                finish();
                MobclickAgent.onEvent(this, "newevent_take_one_headpic");
            }
            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only an OK result from FaceActivity triggers a reload.
        if (requestCode == RequestCode_LaunchFaceAct && resultCode == RESULT_OK)
        {
            refreshGridItemsFromFileSystem();
        }
    }
    
    
}
