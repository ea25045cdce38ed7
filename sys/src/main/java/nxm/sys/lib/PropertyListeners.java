/*
 * Keeps three separate listener lists for one event source and delivers property change, vetoable
 * change and property view events to them in registration order. A vetoable change goes to the
 * veto listeners first and reaches the change listeners only if none objects. On an objection, the
 * listeners already consulted get a reverting event before the veto is rethrown.
 * HasPropertyListeners wraps one instance whose source is the subclass object, so a class can gain
 * the listener methods by extending it.
 */
package nxm.sys.lib;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;
import java.util.Vector;

import nxm.sys.inc.PropertyViewedListener;

/**
 * Property listener list support, similar in use to PropertyChangeSupport,
 * VetoableChangeSupport, and PropertyEventListener, but includes
 * PropertyViewedListener too.
 * <p>
 * This is useful in classes that do not already extend other classes with
 * listener support built in, e.g. the Swing components. Implementers may simply
 * extend HasPropertyListeners, or utilize the PropertyListeners API by composition.
 */
public final class PropertyListeners {
   /**
    * Source given to events built by the name/old/new overloads; events passed in ready-made keep
    * their own source.
    */
   private final Object source;

   private final List<PropertyChangeListener>   changeListeners;
   private final List<VetoableChangeListener>   vetoListeners;
   private final List<PropertyViewedListener>   viewedListeners;

   
   /**
    * Constructor.
    * 
    * @param source  the source object for events
    */
   public PropertyListeners(Object source) {
      this.source = source;
	   // Vector accepts the same listener more than once, and such a listener is then notified
	   // once per registration.
	   this.changeListeners  = new Vector<>();
	   this.vetoListeners    = new Vector<>();
	   this.viewedListeners  = new Vector<>();
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      changeListeners.add(listener);
   }
   public void addVetoableChangeListener(VetoableChangeListener listener) {
      vetoListeners.add(listener);
   }
   public void addPropertyViewedListener(PropertyViewedListener listener) {
      viewedListeners.add(listener);
   }
   
   /**
    * Vector.remove drops only the first equal entry, so a listener added twice stays registered
    * once; removing an unknown listener does nothing.
    */
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      changeListeners.remove(listener);
   }
   public void removeVetoableChangeListener(VetoableChangeListener listener) {
      vetoListeners.remove(listener);
   }
   public void removePropertyViewedListener(PropertyViewedListener listener) {
      viewedListeners.remove(listener);
   }
   
   /**
    * Returns a new array of the listeners present at the time of the call, empty when none are
    * registered.
    */
   public PropertyChangeListener[] getPropertyChangeListeners() {
      return changeListeners.toArray(new PropertyChangeListener[0]);
   }
   public VetoableChangeListener[] getVetoableChangeListeners() {
      return vetoListeners.toArray(new VetoableChangeListener[0]);
   }
   public PropertyViewedListener[] getPropertyViewedListeners() {
      return viewedListeners.toArray(new PropertyViewedListener[0]);
   }

   
   public final void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
      firePropertyChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
   }
   public void firePropertyChange(PropertyChangeEvent evt) {
      for (PropertyChangeListener changeListener : changeListeners) {
         changeListener.propertyChange(evt);
      }
   }
   
   public final void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
      fireVetoableChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
   }
   /**
    * i lives outside the loop so the catch knows which listener refused.
    */
   public void fireVetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
      int i = 0;
      try {
         for (i=0; i < vetoListeners.size(); i++) {
            vetoListeners.get(i).vetoableChange(evt);
         }
      } catch (PropertyVetoException e) {
         // The revert event reports a change from null back to the old value, so listeners can
         // restore what they had accepted.
         PropertyChangeEvent revert = new PropertyChangeEvent(evt.getSource(),
                                                              evt.getPropertyName(), 
                                                              null, 
                                                              evt.getOldValue()
                                                              );
         // Walks back from the refusing listener to the first, including the refusing one, and
         // ignores vetoes raised while reverting so each of them is reached; with three listeners
         // where index 1 vetoes, index 1 then 0 get the revert and index 2 sees nothing.
         for (; i>=0; i--) {
            try {
               vetoListeners.get(i).vetoableChange(revert);
            } catch (PropertyVetoException e2) {
            }
         }
         // The original veto reaches the caller, and no change listener is notified.
         throw e;
      }
      // Only a change that no listener vetoed is passed on to the change listeners, as the same
      // event object.
      firePropertyChange(evt);
   }
   
   public final void firePropertyView(String propertyName, Object oldValue) {
      firePropertyView(new PropertyViewedListener.PropertyViewEvent(source, propertyName, oldValue));
   }
   /**
    * View events cannot be refused; each viewed listener is called in order.
    */
   public void firePropertyView(PropertyViewedListener.PropertyViewEvent evt) {
      for (PropertyViewedListener viewedListener : viewedListeners) {
         viewedListener.propertyView(evt);
      }
   }
   
   
   /**
    * Base class for property listener support.
    */
   public static class HasPropertyListeners {
      /**
       * Built with this as source, so events name the subclass instance rather than the helper.
       */
      protected final PropertyListeners listeners = new PropertyListeners(this);

      public void addPropertyChangeListener(PropertyChangeListener listener) {
         listeners.addPropertyChangeListener(listener);
      }
      public void addVetoableChangeListener(VetoableChangeListener listener) {
         listeners.addVetoableChangeListener(listener);
      }
      public void addPropertyViewedListener(PropertyViewedListener listener) {
         listeners.addPropertyViewedListener(listener);
      }

      public void removePropertyChangeListener(PropertyChangeListener listener) {
         listeners.removePropertyChangeListener(listener);
      }
      public void removeVetoableChangeListener(VetoableChangeListener listener) {
         listeners.removeVetoableChangeListener(listener);
      }
      public void removePropertyViewedListener(PropertyViewedListener listener) {
         listeners.removePropertyViewedListener(listener);
      }

      public PropertyChangeListener[] getPropertyChangeListeners() {
         return listeners.getPropertyChangeListeners();
      }
      public VetoableChangeListener[] getVetoableChangeListeners() {
         return listeners.getVetoableChangeListeners();
      }
      public PropertyViewedListener[] getPropertyViewedListeners() {
         return listeners.getPropertyViewedListeners();
      }
   }
}
