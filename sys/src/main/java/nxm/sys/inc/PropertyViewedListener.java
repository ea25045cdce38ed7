package nxm.sys.inc;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.EventObject;

/** <p>Allows a class to listen for signals that a property is being viewed
 * (but may or may not have changed) and to act upon current values of the property.</p>
 *
 */
public interface PropertyViewedListener {
	void propertyView(PropertyViewEvent pve);

	public static class PropertyViewEvent extends EventObject {
		private static final long serialVersionUID = 2010080300290L;
		private final String name;
		private final Object value;
		@InternalUseOnly
		public final static String UNSERIALIZABLE_PROPERTYVIEWEVENT_OBJECT_MESSAGE = "nxm.sys.inc.PropertyViewedListener.PropertyViewEvent only Serializable if the property value is Serializable";

		public PropertyViewEvent(Object source, String propertyName,
				Object oldValue) {
			super(source);
			name = propertyName;
			value = oldValue;
		}

		public String getPropertyName() {
			return name;
		}

		public Object getOldValue() {
			return value;
		}
		
		/**
		 * Default serialization fails when the value is not Serializable. That failure is rethrown
		 * as an unchecked UnsupportedOperationException carrying the original as cause, rather
		 * than as an IOException.
		 */
		private void writeObject(ObjectOutputStream oos) throws IOException {
			try {
				oos.defaultWriteObject();
			} catch (NotSerializableException nse) {
				// the event is only serializable if the property value is
				throw new java.lang.UnsupportedOperationException(UNSERIALIZABLE_PROPERTYVIEWEVENT_OBJECT_MESSAGE, nse);
			}
		}
	}
}
