/*
 * Maps each animation technique constant to an animator class, and getAnimator builds a fresh
 * animator from that class by reflection on each call.
 */
package layout.common.animation;

import animation.CategoryPage;
import animation.TechniqueAnimator;

public enum Techniques
{

	ZoomOutDown( CategoryPage.class );
	
	private Class animatorClazz;

	private Techniques( Class clazz )
	{
		animatorClazz=clazz;
	}

	public TechniqueAnimator getAnimator()
	{
		try
		{
			// Any reflective failure, including a failed cast to TechniqueAnimator, is turned into
			// an Error.
			return (TechniqueAnimator) animatorClazz.newInstance();
		}
		catch ( Exception e )
		{
			throw new Error( "Can not init animatorClazz instance" );
		}
	}
	
	public static Techniques[] getAll()
	{
		return new Techniques[] { ZoomOutDown };
	}
}
