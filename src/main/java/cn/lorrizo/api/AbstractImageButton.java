/*
 * Builds an image button whose picture comes from two PNG assets named by a subclass, one shown
 * normally and one shown while pressed or focused. Every constructor ends in init, which opens and
 * decodes both assets and registers them in a StateListDrawable before installing it. Because init
 * runs inside the superclass constructor, getImageName and getImageNameOfOnPressed must not depend
 * on subclass fields. A failure to open or decode is logged, and the button then gets an empty
 * state list.
 */
package cn.lorrizo.api;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;

import java.io.InputStream;

public abstract class AbstractImageButton extends ImageButton {

	private static final String TAG = "AbstractImageButton";

	public AbstractImageButton(Context context) {
		this(context, null);
	}

	public AbstractImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AbstractImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		setFocusable(true);
	}

	public void init(Context context) {
		AssetManager assetManager = context.getAssets();
		StateListDrawable drawable = new StateListDrawable();

		try {

			String imageName = getImageName();
			String imageNameOfOnPressed = getImageNameOfOnPressed();

			InputStream in = assetManager.open(getImageFile(imageName));
			Drawable normal = Drawable.createFromStream(in, imageName);
			in.close();
			in = assetManager.open(getImageFile(imageNameOfOnPressed));
			Drawable pressed = Drawable.createFromStream(in, imageNameOfOnPressed);
			in.close();

			// StateListDrawable uses the first entry that matches, so the pressed and focused
			// entries must come before EMPTY_STATE_SET, which matches every state; otherwise the
			// normal image would always win.
			drawable.addState(PRESSED_ENABLED_STATE_SET, pressed);
			drawable.addState(FOCUSED_STATE_SET, pressed);
			drawable.addState(EMPTY_STATE_SET, normal);
		} catch (Exception e) {
			// If either asset fails, no state has been added yet, since addState runs only after
			// both decode.
			Log.e(TAG, e.getLocalizedMessage(), e);
		}

		setImageDrawable(drawable);
	}

	protected abstract String getImageName();

	protected abstract String getImageNameOfOnPressed();

	/**
	 * Assets are read from the asset root, e.g. login_btn_big_normal becomes
	 * login_btn_big_normal.png.
	 */
	private String getImageFile(String imageName) {
		// A null name gives "null.png".
		return imageName + ".png";
	}
}
