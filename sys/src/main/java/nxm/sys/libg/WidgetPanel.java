/*
 * Declares the widget-panel contract as a subtype of nxm.sys.inc.WidgetPanel and adds static
 * helpers that check for, add to and lay out any panel object. When the interface is loaded, the
 * inc class and its addWidget and layoutWidget methods are looked up by name. Where a lookup
 * result is null, the helpers use instanceof or a direct cast to this interface instead.
 */
package nxm.sys.libg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nxm.sys.lib.ReflectUtil;

/** 
 *  Widget panel that forwards widget operations to
 *  nxm.sys.inc.WidgetPanel via reflection when that class is available.
 *
 **/

public interface WidgetPanel extends nxm.sys.inc.WidgetPanel {
	/**
	 * Must stay declared first, because interface fields initialize in text order and the two
	 * Method lookups below read this value.
	 */
	static final Class<?> INC_WIDGET_PANEL_CLASS = ReflectUtil.
						getClassForName("nxm.sys.inc.WidgetPanel");
	static final Method WIDGET_PANEL_ADD_WIDGET = ReflectUtil
			.getMethodOfClass(INC_WIDGET_PANEL_CLASS, "addWidget", GWidget.class);
	static final Method WIDGET_PANEL_LAYOUT_WIDGET = ReflectUtil.getMethodOfClass(
			INC_WIDGET_PANEL_CLASS, "layoutWidget", GWidget.class);
	
	static public boolean isWidgetPanel(Object obj) {
		// Fall back to 'instanceof' when the class could not be loaded:
		if (INC_WIDGET_PANEL_CLASS == null)
			return (obj instanceof WidgetPanel);
		
		return INC_WIDGET_PANEL_CLASS.isInstance(obj);
	}
	
	static public Object addWidgetViaReflection(Object widgetPanel, GWidget obj) {
		if (WIDGET_PANEL_ADD_WIDGET != null) {
			try {
				// Any IllegalAccessException, IllegalArgumentException or
				// InvocationTargetException from invoke gives null as the result.
				return WIDGET_PANEL_ADD_WIDGET.invoke(widgetPanel, obj);
			}
			catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				return null;
			}
		}
		else {
			// In this case widgetPanel must implement this interface, or the cast throws
			// ClassCastException.
			return ((WidgetPanel) widgetPanel).addWidget(obj);
		}
	}
	
	static public void layoutWidgetViaReflection(Object widgetPanel, GWidget obj) {
		if (WIDGET_PANEL_LAYOUT_WIDGET != null) {
			try {
				// The same three exceptions are caught and ignored here, so a failed layout
				// returns normally with nothing reported.
				WIDGET_PANEL_LAYOUT_WIDGET.invoke(widgetPanel, obj);
			}
			catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
			}
		}
		else {
			((WidgetPanel) widgetPanel).layoutWidget(obj);
		}
	}
	
	@Override
	Object addWidget(final GWidget widget);
	@Override
	void layoutWidget(final GWidget widget);
}
