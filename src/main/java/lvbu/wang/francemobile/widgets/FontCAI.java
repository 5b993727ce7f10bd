/*
 * A text view that loads the cai978.TTF font from the app's assets and applies it in each
 * constructor. It therefore gets the font whether it is built in code or inflated from XML.
 */
package lvbu.wang.francemobile.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 自定义字体
 */
public class FontCAI extends AppCompatTextView {
	private Typeface typeFace;
	private Context context;
	public FontCAI(Context context) {
		super(context);
		this.context = context;
		setFonts();
	}

	public FontCAI(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setFonts();
	}

	public FontCAI(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setFonts();
	}

	/**
	 * Each instance loads its own Typeface from the asset when it is constructed.
	 */
	private void setFonts() {
		typeFace = Typeface.createFromAsset(context.getAssets(), "cai978.TTF");
		this.setTypeface(typeFace);
	}

}
