/*
 * Loads material categories and material lists for a material type from cached local data, the
 * server or an offline fallback, and delivers every result through SucaiAndCatLoadListener
 * callbacks rather than return values. fetchSubcats starts the chain: cached categories, else
 * /api/subcat when connected, else older local categories, else an empty category list plus the
 * recommended list. Category results lead to loadAndShowLocalSucaiList, which builds the list from
 * local files on a background WaitingTask. Recommended lists come from the cache or
 * /api/catrecomm. Both kinds of list get synthetic leading items before reaching the listener, and
 * downloadSucai fetches one item's image and thumbnail and reports the outcome.
 */
package com.milelin.agao;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;
import com.milelin.agao.beans.Sucai;
import com.milelin.agao.beans.SucaiCat;
import com.milelin.agao.beans.SucaiCatList;
import com.milelin.agao.beans.SucaiList;
import com.milelin.base.WaitingTask;
import com.milelin.base.WsUtil;
import com.milelin.base.net.WsNetInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

//素材类别和素材列表的加载，结果都通过listener回调返回。
public class SucaiCatAndResLoader
{

   /**
    * Every call site checks listener for null, so a null listener silently drops results.
    * onChangeSucaiTypeAndSubType fires before a list is loaded, so the UI can switch its selection
    * first.
    */
   public interface SucaiAndCatLoadListener {

      public void onSucaiSubCatLoaded(String sucaitype,SucaiCatList subcats);
      
      public void onLoadSucaiResListSuccess(List<Sucai> reslist);

      public void onChangeSucaiTypeAndSubType(String sucaitype,String subtype);
      
      public void downloadSucaiSuccess(Sucai sc);
      public void downloadSucaiFailed(Sucai sc);
   }

   /**
    * Context for dialogs, toasts, AgaoConfig storage and background tasks.
    */
   protected Activity activity;
   protected SucaiAndCatLoadListener listener;
   public SucaiAndCatLoadListener getListener()
   {
      return listener;
   }
   public void setListener(SucaiAndCatLoadListener listener)
   {
      this.listener = listener;
   }

   public SucaiCatAndResLoader(Activity activity,
         SucaiAndCatLoadListener listener)
   {
      super();
      this.activity = activity;
      this.listener = listener;
   }

   //修正网络素材的地址和本地文件，并给推荐列表加上特殊的item，如下载、去掉边框等。
   public void fixWebSucaiAndAddRecommSuccSpecialTypeItems(String sucaitype, String subtype, List<Sucai> list)
   {
      boolean isBubble=false;
      // Guards subtype against null before equals; sucaitype itself must be non-null.
      if(!TextUtils.isEmpty(subtype))
      {
        isBubble= sucaitype.equals("word") && subtype.equals("182");
      }
      
      for(int i=0;i<list.size();i++){
         Sucai sc = list.get(i);
         sc.sucaitype=sucaitype;
         sc.fixRelativeUrl();
         sc.setLocalFileWithUrl(activity);
         if(isBubble) sc.specialType=Sucai.SpecialTypeTextSticker;
      }
      Sucai download=Sucai.getDownloadSucai(sucaitype,subtype);
      list.add(0, download);
      
      if(sucaitype.equals("border")){
         Sucai sucai = new Sucai("");
         sucai.specialType=Sucai.SpecialTypeRemoveBorder;
         sucai.sucaitype="border";
         sucai.thumbresid = R.drawable.border_remove;
         
         list.add(1, sucai);
      }
   }

   
   /**
    * Shows a waiting dialog and sends a GET to /api/catrecomm with catname set to the type. A
    * failed result code only toasts and makes no listener call, while a network failure sends the
    * offline fallback list.
    */
   public void loadAndShowRecommSucaiListFromNet(final String sucaitype,final  String needshowsubType)
   {
      RequestParams params = new RequestParams("catname", sucaitype);
      final Dialog dlg = WaitingTask.showWait(activity,"");
      
      WsNetInterface.get_req(activity,"/api/catrecomm", params,
            new WsNetInterface.AsyncStringHandler()
            {
               @Override
               public void onSuccess(int statusCode, Header[] headers,
                     String content)
               {
                  SucaiList list = new SucaiList(content);
                  if (list.isResultSuccess())
                  {
                     // A null list becomes empty. Only a non-empty list is saved to the cache, but
                     // the fix-up and the listener call run either way, so an empty server list
                     // still yields the download entry.
                     if(list.sucais==null) list.sucais=new ArrayList<Sucai>();
                     if(list.sucais.size()>0)
                        AgaoConfig.saveRecommResList(activity, sucaitype, list);
                        fixWebSucaiAndAddRecommSuccSpecialTypeItems(sucaitype,needshowsubType,list.sucais);
                        if(listener!=null)
                           listener.onLoadSucaiResListSuccess(list.sucais);
                     
                  } else
                     WsUtil.toastUser(activity, list.getShowTip());

                  dlg.dismiss();
               }

               @Override
               public void onFailure(int statusCode, Header[] headers,
                     String content, Throwable error)
               {
                  onRecommandListFailed(sucaitype, needshowsubType);
                  WsUtil.toastUser(activity, "网络连接失败");
                  dlg.dismiss();
               }
            });
   }
   
   /**
    * Reports a non-null, empty category list so the listener can clear its categories.
    */
   void onSucaiSubcatListFailed(final String sucaitype)
   {
      SucaiCatList catlist = new SucaiCatList("");
      catlist.subcats=new ArrayList<SucaiCat>();
      if(listener!=null)
         listener.onSucaiSubCatLoaded(sucaitype, catlist);
   }
   
   /**
    * Fallback of two items, the download entry at index 0 and a network-disconnected entry at
    * index 1, delivered through the success callback.
    */
   void onRecommandListFailed(String sucaitype, String needshowsubType)
   {
      ArrayList<Sucai> list = new ArrayList<Sucai>();
      Sucai download=Sucai.getDownloadSucai(sucaitype,needshowsubType);
      list.add(0, download);
      
        Sucai disconnect=Sucai.getNetDisconnectSucai(sucaitype,needshowsubType);
        list.add(disconnect);
        
        if(listener!=null)
           listener.onLoadSucaiResListSuccess(list);
   }
   
   //显示服务器提供直接下载的推荐列表。
   public void loadAndShowRecommSucaiList(final String sucaitype,final  String needshowsubType)
   {
      if(listener!=null)
         listener.onChangeSucaiTypeAndSubType(sucaitype, needshowsubType);

     SucaiList list= AgaoConfig.getRecommResList(activity,sucaitype,true);
        if(list!=null)
        {
           fixWebSucaiAndAddRecommSuccSpecialTypeItems(sucaitype,needshowsubType,list.sucais);

           if(listener!=null)
              listener.onLoadSucaiResListSuccess(list.sucais);
        }else
        {
           if(WsUtil.isNetConnected(activity))
              loadAndShowRecommSucaiListFromNet(sucaitype,needshowsubType);
           else
           {
              list = AgaoConfig.getRecommResList(activity,sucaitype,false);
              if(list!=null && list.sucais.size()>0)
              {
                 fixWebSucaiAndAddRecommSuccSpecialTypeItems(sucaitype,needshowsubType,list.sucais);
                 
                 if(listener!=null)
                    listener.onLoadSucaiResListSuccess(list.sucais);
              } else
              {
                 onRecommandListFailed(sucaitype, needshowsubType);
                 WsUtil.toastUser(activity, "请连接网络");
              }
           }
        }  
   }
   
   //先从服务器获取推荐素材类别,网络连接失败的话,就从本地获取，如果本地也没有，就直接显示推荐的列表。
   public void fetchSubcatsFromNet(final String sucaitype,final boolean selectFirstCat)
   {
      RequestParams params = new RequestParams("catname", sucaitype);
      WsNetInterface.get_req(activity,"/api/subcat", params,
         new WsNetInterface.AsyncStringHandler()
         {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                  String content)
            {
               SucaiCatList list = new SucaiCatList(content);
               if (list.isResultSuccess())
               {
                  if(listener!=null)
                     listener.onSucaiSubCatLoaded(sucaitype, list);
                  
                  // subtype stays null when there are no categories or selectFirstCat is false.
                  // loadAndShowLocalSucaiList then only reports the change and loads nothing.
                  String subtype =null;
                  if(list.subcats!=null)
                  {
                     if(selectFirstCat && list.subcats.size()>0)
                     {
                        SucaiCat cat = list.subcats.get(0);
                        subtype= cat.id+"";
                     }
                     
                     AgaoConfig.saveSubcatList(activity, sucaitype, list);
                  }
                  
                  //selectFirstCat 时，获取后自动选取素材类别下第一个加载。
                  loadAndShowLocalSucaiList(sucaitype, subtype,false);
               } else
                  WsUtil.toastUser(activity, list.getShowTip());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                  String content, Throwable error)
            {
               // On network failure, local categories read with false are used only when
               // non-empty; this check reads subcats.size(), so subcats must be non-null here.
               SucaiCatList subs = AgaoConfig.getLocalSubcatList(activity,sucaitype,false);
               if(subs!=null && subs.subcats.size()>0)
               {
                  if(listener!=null)
                     listener.onSucaiSubCatLoaded(sucaitype, subs);
                  
                  String subtype =null;
                  if(selectFirstCat && subs.subcats!=null)
                  {
                     SucaiCat cat = subs.subcats.get(0);
                     subtype= cat.id+"";
                  }
                  loadAndShowLocalSucaiList(sucaitype, subtype,false);
                  
               }else{
                  // With no categories anywhere, an empty category list is reported and the
                  // recommended list is shown with a null subtype.
                  onSucaiSubcatListFailed(sucaitype);
                  loadAndShowRecommSucaiList(sucaitype, null);
                  
                  WsUtil.toastUser(activity, "请连接网络");
               }
            }
         });
   }
   
   /**
    * Defaults to selecting the first category.
    */
   public void fetchSubcats(String sucaitype)
   {
      fetchSubcats(sucaitype,true);
   }
   //先从本地文件中加载素材类别，如果没有的话，从服务器获取，没有网络的话用本地旧数据，再没有就打开推荐列表。
   public void fetchSubcats(String sucaitype,boolean selectFirstCat)
   {
      // A cached list read with true is accepted whenever it is non-null. If it holds no
      // categories, subtype stays null and only the change callback fires.
      SucaiCatList subs = AgaoConfig.getLocalSubcatList(activity,sucaitype,true);
      if(subs!=null)
      {
         if(listener!=null)
            listener.onSucaiSubCatLoaded(sucaitype, subs);
         
         String subtype =null;
         if(selectFirstCat && subs.subcats!=null && subs.subcats.size()>0)
         {
            SucaiCat cat = subs.subcats.get(0);
            subtype= cat.id+"";
         }
         loadAndShowLocalSucaiList(sucaitype, subtype,false);
         
      }else{
         // Offline, this falls back in the same way as the failure branch of fetchSubcatsFromNet.
         if(WsUtil.isNetConnected(activity))
            fetchSubcatsFromNet(sucaitype,selectFirstCat);
         else{
            subs = AgaoConfig.getLocalSubcatList(activity,sucaitype,false);
            
            if(subs!=null && subs.subcats.size()>0)
            {
               if(listener!=null)
                  listener.onSucaiSubCatLoaded(sucaitype, subs);
               
               String subtype =null;
               if(selectFirstCat && subs.subcats!=null)
               {
                  SucaiCat cat = subs.subcats.get(0);
                  subtype= cat.id+"";
               }
               loadAndShowLocalSucaiList(sucaitype, subtype,false);
               
            }else{
               onSucaiSubcatListFailed(sucaitype);
               loadAndShowRecommSucaiList(sucaitype, null);
               
               WsUtil.toastUser(activity, "请连接网络");
            }
         }
      }   
   }
   
   
   //用于从本地加载数据，更改显示。
   public void loadAndShowLocalSucaiList(final String sucaitype,final String subtype,final boolean isprimary)
   {
      // The type and subtype change is reported first in every case; an empty or null subtype
      // stops there without loading.
      if(listener!=null)
         listener.onChangeSucaiTypeAndSubType(sucaitype, subtype);
      
      if(TextUtils.isEmpty(subtype)) return;
      
      final WaitingTask<List<Sucai>> task = new WaitingTask<List<Sucai>>(activity)
      {
         @Override
         protected List<Sucai> doInBackground(Integer... params)
         {
            // Runs off the calling thread inside the task, reading the local files for this type
            // and subtype.
            List<Sucai>  list = Sucai.localFileSucaiList(activity,sucaitype,subtype);
            
            // For type "word" with subtype "182", the three bubble shapes text, rect and oval take
            // indices 0 to 2 and no download entry is added; every other subtype gets a download
            // entry at index 0.
            boolean isBubble = sucaitype.equals("word") && subtype.equals("182");
            if(isBubble)
            {
               Sucai sucai = new Sucai("");
               sucai.specialType=Sucai.SpecialTypeTextBubble;
               sucai.sucaitype=sucaitype;
               sucai.subtype=subtype;
               sucai.thumbresid=R.drawable.bubble_text;
               sucai.name="text";
               
               list.add(0, sucai);
               
               sucai = new Sucai("");
               sucai.specialType=Sucai.SpecialTypeTextBubble;
               sucai.sucaitype=sucaitype;
               sucai.subtype=subtype;
               sucai.thumbresid=R.drawable.bubble_rect;
               sucai.name="rect";
               
               list.add(1, sucai);
               
               sucai = new Sucai("");
               sucai.specialType=Sucai.SpecialTypeTextBubble;
               sucai.sucaitype=sucaitype;
               sucai.subtype=subtype;
               sucai.thumbresid=R.drawable.bubble_oval;
               sucai.name="oval";
               
               list.add(2, sucai);
            }else{
               Sucai down=Sucai.getDownloadSucai(sucaitype,subtype);
               list.add(0, down);
            }
            
            
            // The remove-border entry goes at index 1, after the download entry. For example, 3
            // local border files give 5 items: download, remove-border, then the files.
            if(sucaitype.equals("border")){
               Sucai sucai = new Sucai("");
               sucai.specialType=Sucai.SpecialTypeRemoveBorder;
               sucai.sucaitype="border";
               sucai.thumbresid = R.drawable.border_remove;
               
               list.add(1, sucai);
            }
            
            return list;
         }
         
         @Override
         protected void onPostExecute(List<Sucai> list)
         {
            super.onPostExecute(list);
            if(listener!=null)
               listener.onLoadSucaiResListSuccess(list);
         }
         
      };
      // The task shows no progress dialog of its own for this local read.
      task.needshowprogress = false;
      task.execute(0);
   }
   
   //用于加载服务器推荐列表中单个文件下载的功能。
   public void downloadSucai(final Sucai sc)
   {
      File savefile = sc.getSucaiFileWithUrl(activity);
      File thumbFile = sc.getSucaiThumbFileWithThumbUrl(activity);
      String[] urls = new String[]{ sc.url, sc.thumburl};
      String[] files = new String[]{ savefile.getAbsolutePath(), thumbFile.getAbsolutePath()};
      WaitingTask.showWait(activity,"正在加载..");
            
      ImageSaveTask task= new ImageSaveTask(activity,urls,files)
      {
         @Override
         protected void onProgressUpdate(Integer... values)
         {
            // Builds a setDownloadProgress call string for this item and percent and writes it to
            // the log.
            final int percent = values[0];
            
            String jscode =  "setDownloadProgress('"+sc.id+"','"+percent+"')";
            WsUtil.err("jscode===: "+jscode);
         }
         @Override
         protected void onPostExecute(String result)
         {
            super.onPostExecute(result);
            WaitingTask.closeDialog();

            if (result != null)
            {
               if(listener!=null)
                  listener.downloadSucaiSuccess(sc);
               
            } else
            {
               WsUtil.toastUser(activity,"图片下载失败，请重试");
               
               if(listener!=null)
                  listener.downloadSucaiFailed(sc);
            }
         }
      };
      task.execute(0);
      
   }
   
}
