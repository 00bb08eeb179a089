/*
 * A View that draws the logo beside an outlined 'Mail', centred on a dark background, with an
 * accessibility label.
 */
package ro.ixdenix.xunaromail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Being clickable and focusable, it takes touches and focus itself. The logo is decoded once, and
 * if it is null only the text is drawn.
 */
final class RecentsCover extends View {private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);private final Bitmap logo=BitmapFactory.decodeResource(getResources(),R.drawable.logo);RecentsCover(Context context){super(context);setTag("xunaro-recents-cover");setBackgroundColor(Color.rgb(7,16,19));setContentDescription("Xunaro Mail");setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);setClickable(true);setFocusable(true);}
/**
 * For a 1080x2400 view the logo is min(237.6, 336) = 237.6 px, the gap 52.3 and the text size
 * 154.4. Logo, gap and text are centred as one group, and ascent and descent place the baseline so
 * the text sits mid-height.
 */
@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float logoSize=Math.min(getWidth()*.22f,getHeight()*.14f),gap=logoSize*.22f;paint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));paint.setTextSize(logoSize*.65f);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(1,getResources().getDisplayMetrics().density));paint.setColor(Color.rgb(123,244,207));float textWidth=paint.measureText("Mail"),left=(getWidth()-logoSize-gap-textWidth)/2f,top=(getHeight()-logoSize)/2f;if(logo!=null)canvas.drawBitmap(logo,null,new RectF(left,top,left+logoSize,top+logoSize),null);Paint.FontMetrics metrics=paint.getFontMetrics();float y=getHeight()/2f-(metrics.ascent+metrics.descent)/2f;canvas.drawText("Mail",left+logoSize+gap,y,paint);}}
