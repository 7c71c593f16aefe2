package layout.maker;

import layout.ClickableFrameLayout;

/**
 * This Button is using for select the text font type.
 */
public class FontTypeButton extends ClickableFrameLayout
{

	/**
	 * Instantiates a new font type button.
	 */
	protected FontTypeButton()
	{
		super(null);
	}
}
