/*
 * Draws a one-pixel white line along the bottom edge of an EditText after its normal drawing,
 * using one stroke Paint set up in the constructor and reused on every draw.
 */
package com.zallelio.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/* Program name: MyEditText.java
 * 功能:自定义EditText，显示下划线
 */
public class MyEditText extends EditText{ 

	private Paint mPaint = new Paint(); // 画笔工具对象  
  
    // 构造函数，继承自EditText  
    public MyEditText(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        // 设置画笔属性  
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);  
    }  
    @Override  
    public void onDraw(Canvas canvas) {   
        // The base drawing runs first, so the line is painted over the text and background;
        // getHeight()-1 is the last pixel row, so a 40-pixel-high view draws at y=39.
        super.onDraw(canvas);  
        // 在底部画下划线  
        canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, mPaint);  
    }  
}
