/*
 * Builds a new GPUImage filter for each FilterType. The tone-curve types load a curve file through
 * createToneCurve, the I_* types chain colour adjustments with group, and SEPIA, VIGNETTE and
 * NORMAL return single filters. FilterAdjuster inspects only the class of a built filter to report
 * whether its strength can be changed.
 */
package com.milelin.agao.filter;

import android.content.Context;
import android.graphics.PointF;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

/**
 * 滤镜类型与 GPUImage 滤镜的对应。ACV_* 和 TONE_CURVE 读 assets/filter/ 下的 .acv 曲线，
 * I_* 由几个 GPUImage 调色滤镜组合而成。
 */
public class GPUImageFilterTools {

	/**
	 * Every constant has its own case in createFilterForType except NORMAL, which reaches the
	 * default branch and gets a pass-through filter.
	 */
	public enum FilterType {
		NORMAL, ACV_AIMEI, ACV_DANLAN, ACV_FUGU, ACV_GAOLENG, ACV_HUAIJIU, ACV_MORENJIAQIANG, ACV_RIXI,
		I_AMARO, I_BRANNAN, I_EARLYBIRD, I_HEFE, I_HUDSON, I_INKWELL, I_LOMO, I_NASHVILLE, I_SUTRO,
		I_TOASTER, I_VALENCIA, I_WALDEN, I_XPROII, SEPIA, VIGNETTE, TONE_CURVE
	}

	/**
	 * 每次新建一个滤镜，调用者用完后自行 destroy。
	 */
	public static GPUImageFilter createFilterForType(final Context context, final FilterType type) {
		switch (type) {
		case ACV_AIMEI: //软萌
			return createToneCurve(context, "aimei");
		case ACV_DANLAN: //蓝雨
			return createToneCurve(context, "danlan");
		case ACV_FUGU: //古风
			return createToneCurve(context, "fugu");
		case ACV_GAOLENG: //都市
			return createToneCurve(context, "gaoleng");
		case ACV_HUAIJIU: //流年
			return createToneCurve(context, "huaijiu");
		case ACV_MORENJIAQIANG: //半夏
			return createToneCurve(context, "morenjiaqiang");
		case ACV_RIXI: //日和
			return createToneCurve(context, "rixi");
		// Group members run in the order they are passed, so each works on the output of the one
		// before. Here brightness is raised first, and then contrast and saturation are lowered.
		case I_AMARO: //烟雨：淡、亮、偏冷
			// White balance takes a colour temperature and a tint. Against the library's 5000
			// default, lower values such as 4500 cool the image and higher ones such as 7500 warm
			// it.
			return group(new GPUImageBrightnessFilter(0.08f), new GPUImageContrastFilter(0.8f),
					new GPUImageSaturationFilter(0.7f), new GPUImageWhiteBalanceFilter(4500f, 0f));
		case I_BRANNAN: //晚秋：暖、略褪色、对比强
			return group(new GPUImageWhiteBalanceFilter(7500f, 0f), new GPUImageSaturationFilter(0.8f),
					new GPUImageContrastFilter(1.2f));
		case I_EARLYBIRD: //上海1943：旧照片
			// vignette() is called again for each group, so no vignette instance is shared between
			// groups.
			return group(new GPUImageSepiaToneFilter(0.6f), new GPUImageContrastFilter(0.9f), vignette());
		case I_HEFE: //琉璃：浓艳
			return group(new GPUImageContrastFilter(1.25f), new GPUImageSaturationFilter(1.3f),
					new GPUImageWhiteBalanceFilter(6500f, 0f));
		case I_HUDSON: //邂逅：清亮偏蓝
			return group(new GPUImageBrightnessFilter(0.05f), new GPUImageWhiteBalanceFilter(4200f, 0f),
					new GPUImageContrastFilter(1.1f));
		case I_INKWELL: //格调：黑白
			return group(new GPUImageGrayscaleFilter(), new GPUImageContrastFilter(1.15f));
		case I_LOMO: //黯然：暗、浓、暗角
			// A negative exposure darkens the image and 0 leaves it unchanged. By contrast,
			// I_WALDEN uses 0.3 to brighten.
			return group(new GPUImageContrastFilter(1.3f), new GPUImageExposureFilter(-0.2f),
					new GPUImageSaturationFilter(1.1f), vignette());
		case I_NASHVILLE: //江南：柔和粉调
			// RGBFilter multiplies the red, green and blue channels, and 1.0 keeps a channel as it
			// is. Here blue drops by a tenth and green by 4%, which gives the pink cast.
			return group(new GPUImageContrastFilter(0.9f), new GPUImageRGBFilter(1.0f, 0.96f, 0.9f),
					new GPUImageSaturationFilter(0.9f));
		case I_SUTRO: //闺蜜：淡紫、暗角
			// Only green is scaled, by 0.9, so red and blue together tilt the image toward purple.
			return group(new GPUImageSaturationFilter(0.8f), new GPUImageRGBFilter(1.0f, 0.9f, 1.0f), vignette());
		case I_TOASTER: //暖阳
			return group(new GPUImageWhiteBalanceFilter(8000f, 0f), new GPUImageExposureFilter(0.1f), vignette());
		case I_VALENCIA: //意境：褪色暖调
			return group(new GPUImageContrastFilter(0.85f), new GPUImageWhiteBalanceFilter(6500f, 0f),
					new GPUImageSaturationFilter(0.9f));
		case I_WALDEN: //飘渺：亮而淡
			return group(new GPUImageExposureFilter(0.3f), new GPUImageSaturationFilter(0.7f),
					new GPUImageContrastFilter(0.8f));
		case I_XPROII: //暮色：暖、暗、暗角
			return group(new GPUImageContrastFilter(1.3f), new GPUImageWhiteBalanceFilter(7000f, 0f),
					new GPUImageGammaFilter(1.2f), vignette());
		case SEPIA: //荼蘼
			return new GPUImageSepiaToneFilter();
		case VIGNETTE: //暗角
			return vignette();
		case TONE_CURVE: //韶光
			return createToneCurve(context, "tone_curve");
		default: //NORMAL 原图
			// The default branch covers NORMAL. A null type throws a NullPointerException at the
			// switch before any case is reached.
			return new GPUImageFilter();
		}
	}

	/**
	 * 曲线文件读不到时滤镜保持默认的直线曲线，即原图。
	 */
	private static GPUImageFilter createToneCurve(Context context, String name) {
		// The filter is created before the asset is opened, so a failed open still returns a
		// working filter.
		GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
		try {
			// For example, the name "aimei" opens filter/aimei.acv from the app's assets.
			filter.setFromCurveFileInputStream(context.getAssets().open("filter/" + name + ".acv"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filter;
	}

	private static GPUImageFilter vignette() {
		// The vignette is centred in texture coordinates and is black. Darkening starts at 0.3 of
		// the distance from the centre and is full at 0.75.
		return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] {0f, 0f, 0f}, 0.3f, 0.75f);
	}

	/**
	 * Filters are added in argument order, which is the order they are applied.
	 */
	private static GPUImageFilter group(GPUImageFilter... filters) {
		GPUImageFilterGroup group = new GPUImageFilterGroup();
		for (GPUImageFilter f : filters) {
			group.addFilter(f);
		}
		return group;
	}

	/**
	 * 滤镜是否有可调的强度参数（色彩矩阵类的 intensity、暗角的范围）。
	 */
	public static class FilterAdjuster {
		private final GPUImageFilter filter;

		public FilterAdjuster(final GPUImageFilter filter) {
			this.filter = filter;
		}

		/**
		 * Only the class is checked. SEPIA gives true because GPUImageSepiaToneFilter extends
		 * GPUImageColorMatrixFilter, and VIGNETTE gives true. Every I_* group gives false, even
		 * one that contains a vignette, and so does every tone-curve type.
		 */
		public boolean canAdjust() {
			return filter instanceof GPUImageColorMatrixFilter || filter instanceof GPUImageVignetteFilter;
		}
	}
}
