/*
 * Draws the view's image as a circle that fills the padded area, with an optional ring around it.
 * onDraw fits the largest circle into the padding, scales the bitmap through a shader so it covers
 * the inner circle and centres it, then strokes the border just inside the outer edge. getBitmap
 * supplies a bitmap for any drawable, rendering non-bitmap drawables once and caching the result
 * against the drawable it came from.
 */
package me.clock.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.zenroria.R;

/**
 * 圆形头像：图片按 centerCrop 裁成圆形，外面一圈边框（属性 border_color / border_width）。
 */
public class CircleImage extends ImageView {
	private int mBorderColor = Color.WHITE;
	private int mBorderWidth = 0;

	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	/** 非位图图片画成的位图，按来源图片缓存 */
	private Drawable mCachedFrom;
	private Bitmap mCachedBitmap;

	public CircleImage(Context context) {
		this(context, null);
	}

	public CircleImage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImage, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImage_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImage_border_color, Color.WHITE);
		a.recycle();
		// Only the border paint strokes; the bitmap paint fills its circle through the shader.
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	/** 边框宽度（像素），0 为无边框 */
	public void setmBorderWidth(int borderWidth) {
		mBorderWidth = borderWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// Example: a 200x100 padded area gives radius 50; with a 4 px border the picture fills a
		// circle of radius 46.
		float radius = Math.min(width, height) / 2f;
		float inner = radius - mBorderWidth;

		Bitmap bitmap = getBitmap(getDrawable(), width, height);
		if (bitmap != null && inner > 0) {
			int bw = bitmap.getWidth();
			int bh = bitmap.getHeight();
			// The larger ratio makes the shorter side span the inner diameter, so the circle is
			// fully covered. Example: a 400x200 bitmap with inner 46 gives scale max(0.23, 0.46) =
			// 0.46, drawn as 184x92 around the centre.
			float scale = Math.max(2 * inner / bw, 2 * inner / bh);
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(cx - bw * scale / 2f, cy - bh * scale / 2f);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(mShaderMatrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, inner, mBitmapPaint);
		}
		if (mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centred on its path, so the radius is pulled in by half the width to
			// keep the whole ring inside the outer circle.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private Bitmap getBitmap(Drawable drawable, int width, int height) {
		if (drawable == null) {
			return null;
		}
		// getCurrent picks the active layer of drawables that switch by state.
		Drawable current = drawable.getCurrent();
		if (current instanceof BitmapDrawable) {
			return ((BitmapDrawable) current).getBitmap();
		}
		// The cache is matched by drawable identity; any other drawable is rendered again and
		// replaces it.
		if (current == mCachedFrom && mCachedBitmap != null) {
			return mCachedBitmap;
		}
		// Drawables with no intrinsic size are rendered at the padded view size.
		int w = current.getIntrinsicWidth() > 0 ? current.getIntrinsicWidth() : width;
		int h = current.getIntrinsicHeight() > 0 ? current.getIntrinsicHeight() : height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect bounds = new Rect(current.getBounds());
		current.setBounds(0, 0, w, h);
		current.draw(canvas);
		// The drawable's own bounds are restored so drawing it here leaves its layout elsewhere
		// unchanged.
		current.setBounds(bounds);
		mCachedFrom = current;
		mCachedBitmap = bitmap;
		return bitmap;
	}
}
