/*
 * Converts dp to pixels using the display density, either as a float or rounded to an int.
 */
package com.valdazo.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class UiUtils {
	 /**
	 * dp 转换为 px 
	 */  
    public static float d2p(Resources resources, float dp){  
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());  
    }  
     
    /**
     * dp 转换为 px（四舍五入取整）
     */  
    public static int d2p(Resources resources, int dpNum){  
        // Converts one dp first and then multiplies. At density 1.5, an input of 3 gives round(1.5
        // * 3) = round(4.5) = 5.
        return Math.round(d2p(resources, 1.0F) * dpNum);  
    }
    
    /**
     * dp 转换为 px（四舍五入取整）
     */  
    public static int d2p(Context cxt, int dip){  
        Resources resources = cxt.getResources();  
        return d2p(resources, dip);  
    } 
}
