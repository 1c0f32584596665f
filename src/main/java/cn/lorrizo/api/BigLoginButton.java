/*
 * Supplies the asset names for the large login button; the base class loads
 * login_btn_big_normal.png and login_btn_big_pressed.png and swaps between them on press or focus.
 */
package cn.lorrizo.api;

import android.content.Context;
import android.util.AttributeSet;

public class BigLoginButton extends AbstractImageButton {

	public BigLoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BigLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BigLoginButton(Context context) {
		super(context);
	}

	@Override
	protected String getImageName() {
		return "login_btn_big_normal";
	}

	@Override
	protected String getImageNameOfOnPressed() {
		return "login_btn_big_pressed";
	}
}
