/*
 * Supplies the fixed catalogue of filter effects on offer, each pairing a display name read from
 * string resources with a GPUImageFilterTools.FilterType, a third argument of 0 and a drawable
 * preview. One shared EffectService is created lazily through getInst, and callers then ask it for
 * a freshly built list through getLocalFilters. That method uses the Context it is given only to
 * resolve the names. The shared instance is the only state kept, so each call returns an
 * independent list.
 */
package com.milelin.agao.filter;

import android.content.Context;

import com.milelin.agao.R;

import java.util.ArrayList;
import java.util.List;

public class EffectService {

	/**
	 * Holds the shared instance and stays null until the first call to getInst.
	 */
	private static EffectService mInstance;
	
	/**
	 * Returns the one EffectService and creates it on first use. The check outside the lock lets
	 * later calls return without synchronizing. The second check inside the lock stops two threads
	 * that both saw null from each building an instance.
	 */
	public static EffectService getInst(){
		if( mInstance == null ){
			synchronized ( EffectService.class ) {
				if( mInstance == null ){
					mInstance = new EffectService();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Private, so getInst is the only way to obtain an instance.
	 */
	private EffectService(){}
	
	
	/**
	 * Builds a new list of 24 effects on every call, in the order they are added here, so list
	 * positions follow this sequence. The Context must be non-null because its resources are read
	 * for every name, and the names reflect the resource configuration at the time of the call.
	 */
	public List<FilterEffect> getLocalFilters(Context context){
		List<FilterEffect> list = new ArrayList<FilterEffect>();

        // Added first, so index 0 of the returned list is the NORMAL type.
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_normal), GPUImageFilterTools.FilterType.NORMAL,
        		0,R.drawable.filter_normal));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_ruanmeng), GPUImageFilterTools.FilterType.ACV_AIMEI,
        		0,R.drawable.filter_ruanmeng));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_lanyu), GPUImageFilterTools.FilterType.ACV_DANLAN,
        		0,R.drawable.filter_lanyu));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_gufeng), GPUImageFilterTools.FilterType.ACV_FUGU,
        		0,R.drawable.filter_gufeng));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_dushi), GPUImageFilterTools.FilterType.ACV_GAOLENG,
        		0,R.drawable.filter_dushi));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_liunian), GPUImageFilterTools.FilterType.ACV_HUAIJIU,
        		0,R.drawable.filter_liunian));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_banxia), GPUImageFilterTools.FilterType.ACV_MORENJIAQIANG,
        		0,R.drawable.filter_banxia));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_rihe), GPUImageFilterTools.FilterType.ACV_RIXI,
        		0,R.drawable.filter_rihe));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_yanyu), GPUImageFilterTools.FilterType.I_AMARO,
        		0,R.drawable.filter_yanyu));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_wanqiu), GPUImageFilterTools.FilterType.I_BRANNAN,
        		0,R.drawable.filter_wanqiu));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_shanghai1943), GPUImageFilterTools.FilterType.I_EARLYBIRD,
        		0,R.drawable.filter_shanghai1943));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_liuli), GPUImageFilterTools.FilterType.I_HEFE,
        		0,R.drawable.filter_liuli));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_xiehou), GPUImageFilterTools.FilterType.I_HUDSON,
        		0,R.drawable.filter_xiehou));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_gediao), GPUImageFilterTools.FilterType.I_INKWELL,
        		0,R.drawable.filter_gediao));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_anran), GPUImageFilterTools.FilterType.I_LOMO,
        		0,R.drawable.filter_anran));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_jiangnan), GPUImageFilterTools.FilterType.I_NASHVILLE,
        		0,R.drawable.filter_jiangnan));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_guimi), GPUImageFilterTools.FilterType.I_SUTRO,
        		0,R.drawable.filter_guimi));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_nuanyang), GPUImageFilterTools.FilterType.I_TOASTER,
        		0,R.drawable.filter_nuanyang));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_yijing), GPUImageFilterTools.FilterType.I_VALENCIA,
        		0,R.drawable.filter_yijing));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_piaomiao), GPUImageFilterTools.FilterType.I_WALDEN,
        		0,R.drawable.filter_piaomiao));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_muse), GPUImageFilterTools.FilterType.I_XPROII,
        		0,R.drawable.filter_muse));
        // The final three entries use the SEPIA, VIGNETTE and TONE_CURVE types rather than the
        // ACV_ or I_ prefixed ones; TONE_CURVE closes the list at index 23.
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_tumi), GPUImageFilterTools.FilterType.SEPIA,
        		0,R.drawable.filter_tumi));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_anjiao), GPUImageFilterTools.FilterType.VIGNETTE,
        		0,R.drawable.filter_anjiao));
        list.add(new FilterEffect(context.getResources().getString(R.string.filter_shaoguang), GPUImageFilterTools.FilterType.TONE_CURVE,
        		0,R.drawable.filter_shaoguang));
        
        
        // The caller owns this ArrayList and may change it without affecting lists returned by
        // later calls.
        return list;
	}
}
