/*
 * Reads the default display's metrics and the configuration's screen-layout size once, in the
 * private constructor, and stores them in public fields. Pixel sizes are turned into dp, the
 * layout size and dpi are mapped onto the two enums, and the physical diagonal is computed.
 * getInstance builds a new snapshot on every call, and getAllInfo formats whatever the fields hold
 * as text.
 */
package com.android.zing;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public final class ScreenHelper {
	
	public static enum ScreenType {
		SMALL, NORMAL, LARGE, XLARGE
	};
	
	public static enum DensityType {
		LOW, MEDIUM, HIGH, XHIGH, XXHIGH
	};
	
	/**
	 * Scale factors relative to the 160 dpi medium baseline, so 240 dpi gives 1.5 and 480 dpi
	 * gives 3.
	 */
	public final class DensityScaleRatio {
        public static final double SCREEN_SCALE_MDPI = 1;
        public static final double SCREEN_SCALE_LDPI = 0.75;
        public static final double SCREEN_SCALE_HDPI = 1.5;
        public static final double SCREEN_SCALE_XHDPI = 2;
        public static final double SCREEN_SCALE_XXHDPI = 3;
}
	
	/**
	 * Fields keep these defaults if the constructor's try block throws partway through. Anything
	 * assigned before the failure stays set.
	 */
	public double	inches		= 0;
	public int		widthPixels	= 0;
	public int		heightPixels	= 0;
	public double 	widthDp		= 0;
	public double 	heightDp	= 0;
	public int		densityDpi	= 0;
	public float 	density     = 0;
	public ScreenType screenType = ScreenType.NORMAL;
	public DensityType densityType = DensityType.MEDIUM;
	
	public static ScreenHelper getInstance(Context context) {
		return new ScreenHelper(context);
	}
	
	
	@SuppressWarnings("deprecation")
	private ScreenHelper(Context context){
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			
			this.widthPixels = displayMetrics.widthPixels;
			this.heightPixels = displayMetrics.heightPixels;
			this.densityDpi = displayMetrics.densityDpi;
			this.density = displayMetrics.density;
			
			// A dp is one pixel at 160 dpi, so 1080 px at 480 dpi gives 1080 * (160.0 / 480) = 360
			// dp.
			this.widthDp = this.widthPixels * (160.0 / densityDpi);
			this.heightDp = this.heightPixels * (160.0 / densityDpi);
			
			// The mask keeps only the size bits of screenLayout, so the switch below compares
			// against the SCREENLAYOUT_SIZE constants alone.
			int screenSize = context.getResources().getConfiguration().screenLayout
			        & Configuration.SCREENLAYOUT_SIZE_MASK;
	
			switch (screenSize) {
				case Configuration.SCREENLAYOUT_SIZE_SMALL:
					{
					this.screenType = ScreenType.SMALL;
					}
					break;
				case Configuration.SCREENLAYOUT_SIZE_NORMAL:
					{
					this.screenType = ScreenType.NORMAL;
					}
					break;
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					{
					this.screenType = ScreenType.LARGE;
					}
					break;
				case Configuration.SCREENLAYOUT_SIZE_XLARGE:
					{
					this.screenType = ScreenType.XLARGE;
					}
					break;
				// Any size value not listed above, including the undefined size, is treated as
				// XLARGE.
				default:
					{
					this.screenType = ScreenType.XLARGE;
					}
					break;
			}
			
			DensityType densityName = DensityType.MEDIUM;
			// Only LOW, HIGH and MEDIUM are ever produced here. Every other dpi value, such as 320
			// or 480, falls to the MEDIUM default.
			switch (this.densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					densityName = DensityType.LOW;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					densityName = DensityType.HIGH;
					break;
				case DisplayMetrics.DENSITY_MEDIUM: 
					densityName = DensityType.MEDIUM; 
					break;
				default: 
					densityName = DensityType.MEDIUM;
					break;
			}
		
			this.densityType = densityName;
			
			// xdpi and ydpi are physical pixels per inch, so each quotient is a side length in
			// inches. For example, 1080/480 = 2.25 and 1920/480 = 4, so the diagonal is
			// sqrt(5.0625 + 16), about 4.59.
			this.inches = Math.sqrt((Math.pow(displayMetrics.widthPixels/displayMetrics.xdpi,2)) + (Math.pow(displayMetrics.heightPixels/displayMetrics.ydpi,2)));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 모든 화면 정보를 리턴합니다.
	 */
	public final String getAllInfo() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Inches: ").append(inches).append("\n");
		
		sb.append("Width (px): ").append(widthPixels).append("\n");
		sb.append("Height (px): ").append(heightPixels).append("\n");
		
		sb.append("Width (dp): ").append(widthDp).append("\n");
		sb.append("Height (dp): ").append(heightDp).append("\n");
	
		sb.append("Density (dpi): ").append(densityDpi).append("\n");
		sb.append("Density type: ").append(densityType).append("\n");
		sb.append("Screen type: ").append(screenType);
		
		return sb.toString();
	}
}
