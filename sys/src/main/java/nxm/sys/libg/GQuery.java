/*
 * Shows the properties of an object in a list, one row per property read through a Query. Choosing
 * a row opens a child editor (GPrompt, GMenu or GValue) with this dialog as handler, or steps into
 * a nested object. Editor replies arrive as messages named after the property, are written back
 * through Query.setObject, and the list is refreshed. Nested objects form a chain of Query objects
 * linked by parent, and the title gains one ".key" segment per step, so newQuery and back must
 * keep both in step.
 */
package nxm.sys.libg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;
import nxm.sys.lib.Parser;
import nxm.sys.lib.Query;
import nxm.sys.lib.Table;

/**
* Dialog for browsing and editing the properties of an object.
*/

public class GQuery extends GDialog
{
	public static final String flagsList = GWidget.flagsList + ",Filter";
	public static final int FILTER = 256;
	/**
	 * Limit on properties read per object, and on characters shown per row.
	 */
	private int maxitems = 128;
	private int maxwidth = 120;
	private Query query;
	private GList plist;

	public GQuery(Object parent,String name,Object obj,String list,int flags,MessageHandler mh)
	{	super(null,name,-50,-10,"Back,Pop,Redo,Exit","Back,Pop,Redo",flags,mh);

		// A parent of type MPlot has its popupCount raised before the dialog opens.
		if (parent instanceof MPlot) ((MPlot) parent).popupCount++;
		open(name,list,obj);
		addTo(parent);
	}

	public GQuery(Object parent,String name,Object obj,int flags,MessageHandler mh)
	{	this(parent,name,obj,null,flags,mh);
	}

	public void open(String name, String list, Object obj)
	{	super.open();
		query = new Query(obj,list,maxitems);
		setMaxWidgets(1);
		plist = new GList(this,"Properties","Properties",40,10,16384,this);
		formPropertiesList();
	}

	private void formPropertiesList()
	{	query.parse(); //populate the query
		evalPropertiesList();
	}

	/**
	 * Reads the current values again and rebuilds every row; "=>" marks a property with a setter
	 * and "=" one without, and rows are cut to maxwidth.
	 */
	private void evalPropertiesList()
	{	query.evaluate();
		int items = query.getItems();
		plist.removeItems();

		for (int i=0; i<items; i++)
		{	String tmp = query.getName(i);
			if (query.getSetMethod(i)!=null) tmp += " => ";
			else tmp += " = ";
			tmp += query.getValue(i);
			if (tmp.length() > maxwidth)
				tmp = tmp.substring(0,maxwidth);
			plist.addItem(tmp);
		}
	}

	/**
	 * Handles dialog buttons, property selections and edited values.
	 *
	 * @param msg The message to process
	 * @return int This is a switch code
	 */

	public int processMessage(Message msg)
	{
		if (status == -3) return -1;

		if (msg.name.equals("DIALOG"))
		{	String action = (String) msg.data;

			if (action.equals("BACK"))
				back(false);
			if (action.equals("POP")) back(true);
			else if (action.equals("REDO")) formPropertiesList();
			else if (action.equals("EXIT")) this.close();
		}
		else if (msg.name.equals("PROPERTIES"))
		{	select(msg.info-1);
		}
		else // edited value
		{	query.setObject(msg.name,msg.data);
			// Any message that is not DIALOG or PROPERTIES is taken to be an edited value keyed by
			// property name.
			evalPropertiesList();
			this.refresh();
		}
		return -1;
	}

	/**
	 * Picks an editor by value type. Tables, KeyVectors and Hashtables open a nested view.
	 * Read-only non-String values open one too, and read-only Strings do nothing. Strings or nulls
	 * get a menu if choices are found, else a free text prompt. Numbers get a GValue, other
	 * objects a text prompt when a string setter exists, otherwise a nested view.
	 */
	private void select(int i)
	{	Object obj = query.getObject();
		String key = query.getName(i);
		Method get = query.getGetMethod(i);
		Method set = query.getSetMethod(i);
		boolean hss = query.getSetStringMethod(i) != null;

		try
		{	Object object = query.getObject(i);

			if (object instanceof Hashtable ||
				object instanceof KeyVector ||
				object instanceof Table)
			{ newQuery(key,object); }
			else if (set == null && get != null)
			{
				if (object instanceof String)
					;
				else newQuery(key,object);
			}
			else if (object instanceof String || object==null)
			{	String menuList = null;
				String value = (String) object;
				// For key "Mode" the choices come from the Keyable key "MODELIST" first, then from
				// a public field "modeList".
				String fieldname = key.toLowerCase()+"List"; // field holding the menu choices

				if (obj instanceof Keyable)
					menuList = (String) ((Keyable) obj).getKey(fieldname.toUpperCase());
				if (menuList==null)	
				{	try
					{	Field field = obj.getClass().getField(fieldname);
						menuList = (String) field.get(obj);
					}
					catch (Exception e)
					{ }
				}

				if (menuList==null)
				{ new GPrompt(plist,key,value,0,this); // get it as a free text dialog
				}
				else
				{
					// A value starting with "|" selects menu entries by mask instead of a single
					// entry, and the menu is opened with different flags.
					if (value!=null && value.startsWith("|"))
					{	int def = Parser.mask(menuList,value,0);
						new GMenu(plist,key,menuList,def,1049600,this);
					}
					else
					{	int def = Parser.find(menuList,value,0);
						new GMenu(plist,key,menuList,def,0,this);
					}
				}
			}
			else
			{	double val = 0.;
				double dval = 1.;
				char type = 'L';

				if (object instanceof Double)
				{ val = ((Double) object).doubleValue();
					type = 'D';
					// Floating values step by a tenth of their value, e.g. 5.0 steps by 0.5;
					// integer types keep a step of 1 and type 'L'.
					dval = 0.1*val;
				}
				else if (object instanceof Float)
				{ val = ((Float) object).doubleValue();
					type = 'F';
					dval = 0.1*val;
				}
				else if (object instanceof Integer)
				{ val = ((Integer) object).doubleValue();  }
				else if (object instanceof Short)
				{ val = ((Short) object).doubleValue();  }
				else if (object instanceof Byte)
				{ val = ((Byte) object).doubleValue();  }
				else type = 'O'; // other object

				if (type!='O') new GValue(plist,key,val,val,val,dval,type,0,this);
				else
				{	if (hss) new GPrompt(plist,key,object.toString(),0,this); 
					else this.newQuery(key,object);
				}
			}
		} // try
		catch (Exception e)
		{ }
	}

	/**
	 * Pushes a query for the child object, linking the current one as its parent so back() can
	 * return to it.
	 */
	private void newQuery(String key,Object object)
	{	Query newquery = new Query(object,null,maxitems);
		newquery.parent = query;
		query = newquery;
		setTitle(title+"."+key);
		formPropertiesList();
	}

	/**
	 * At the top query nothing happens. Otherwise the last title segment is removed, e.g.
	 * "Obj.a.b" becomes "Obj.a", and the parent query is restored. With pop, a new dialog is first
	 * opened on the object being left.
	 */
	private void back(boolean pop)
	{	if (query.parent==null) return;
		int i = title.lastIndexOf('.');
		String key = title.substring(i+1);
		if (pop) new GQuery(MW,title,query.getObject(),null,flags,mh);
		setTitle(title.substring(0,i));
		query = query.parent;
		formPropertiesList();
	}
}
