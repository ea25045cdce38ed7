package nxm.sys.libg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.ReflectUtil;

/** Interface for MidasFrame window elements, with helpers that also
*** handle the legacy nxm.sys.inc.MidasFrame.
**/

public interface MidasFrame
	extends MidasFrameModSwap
{

	/* 
	*** Reflection is used to determine which of the two versions of 
	*** MidasFrame is present.  Matching Reflection names are used below.
	**/

	public static final Class<?> LEGACY_INC_MIDAS_FRAME_CLASS = 
		ReflectUtil.getClassForName("nxm.sys.inc.MidasFrame");
	@InternalUseOnly
	static final Method LEGACY_INC_MIDAS_FRAME_DISPLAY = 
		(LEGACY_INC_MIDAS_FRAME_CLASS == null)?
		null :
		ReflectUtil.getMethodOfClass(LEGACY_INC_MIDAS_FRAME_CLASS,
			"display",
			int.class);
	public static final Method LEGACY_INC_MIDAS_FRAME_GET_MWINDOW = 
		(LEGACY_INC_MIDAS_FRAME_CLASS == null)?
		null :
		ReflectUtil.getMethodOfClass(LEGACY_INC_MIDAS_FRAME_CLASS,
			"getMWindow");
		
	@InternalUseOnly
	static boolean isMidasFrame(Object obj)
	{
		// When the legacy class exists, membership is tested against it, not against this
		// interface.
		if (LEGACY_INC_MIDAS_FRAME_CLASS == null) {
			return (obj instanceof MidasFrame);
		} else {
			return LEGACY_INC_MIDAS_FRAME_CLASS.isInstance(obj);
		}
	}
	
	/** Simulate 'display(int mode)' of MidasFrame. **/
	@InternalUseOnly
	static void midasFrameDisplayViaReflection(Object midasFrameObj, int mode)
	{
		if (LEGACY_INC_MIDAS_FRAME_DISPLAY != null) {
			// INC_MIDAS_FRAME_CLASS != null
			try {
				// Any reflection failure is ignored, and nothing is displayed.
				LEGACY_INC_MIDAS_FRAME_DISPLAY.invoke(midasFrameObj, mode);
			} catch (IllegalAccessException | IllegalArgumentException 	
			    | InvocationTargetException e) {
				return;
			}
		}
		else if (midasFrameObj instanceof MidasFrame) {
			((MidasFrame)midasFrameObj).display(mode);
		}
	}
	
	/** Simulate 'MWindow getMWindow()' of MidasFrame **/
	@InternalUseOnly
    static MWindow getMidasFrameMWindowViaReflection(Object midasFrameObj)
    {
        // Reflection failures return null.
        if (LEGACY_INC_MIDAS_FRAME_DISPLAY != null) {
            // INC_MIDAS_FRAME_CLASS != null
            try {
                return (MWindow)LEGACY_INC_MIDAS_FRAME_GET_MWINDOW.invoke(midasFrameObj);
            } catch (IllegalAccessException | IllegalArgumentException    
                | InvocationTargetException e) {
                return null;
            }
        } else if (midasFrameObj instanceof MidasFrame) {
            return ((MidasFrame)midasFrameObj).getMWindow();
        } else {
            return null;
        }
    }
}
