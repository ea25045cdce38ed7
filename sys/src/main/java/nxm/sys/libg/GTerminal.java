/*
 * Connects the Midas terminal interface to a text widget, so that output goes to the widget and
 * typed input comes back from it. print appends text to the widget. getInput sets a prompt and
 * then polls every 0.1 s until textinput is filled in. The fields textinput and mode are shared
 * with actionPerformed, which fills textinput from widget events, and with setTextInput. Popup
 * menu choices and configuration toggles come back as messages to processMessage.
 */
package nxm.sys.libg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.Message;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Terminal;
import nxm.sys.lib.Time;

public class GTerminal extends Terminal
                       implements ActionListener, MessageHandler
{	
	private MJText mjtext;
	private MWText MW;
	/**
	 * Pending answer for getInput; null means nothing has arrived yet, and getInput resets it to
	 * null after taking it.
	 */
	private String textinput = null;
	/**
	 * Set to 1 by an INTERRUPT action; this class never clears it.
	 */
	private int interrupt = 0;
	/**
	 * Flags of the getInput call in progress, reset to 0 on return: -2 makes ENTER yield "\n" and
	 * any keypress finish input, while 2 ignores popcodes and swaps "!" input for the seed.
	 */
	private int mode;
	
	public GTerminal(Midas midas, MWText mwtext)
	{
		M = midas;
		MW = mwtext;
		setupTextArea(mwtext);
	}

	private void setupTextArea(MWText mwtext)
	{
		mjtext = mwtext.mtext;
		
		if (mjtext != null)
			mjtext.addActionListener(this);
	}
	
	public void setTextInput(String text)
	{
		textinput = text;
	}
	
	public synchronized void print(String text)
	{
		if (mjtext == null)
			return;
			
		mjtext.addText(text);
	}
		
	/**
	 * Pipe mode 5 forces "EXIT" as input so the wait loop ends; a Midas status of -3 ends it too,
	 * with null returned if nothing was typed.
	 */
	private boolean needExit()
	{
		if (M.pipeMode == 5)
		{
			textinput = "EXIT";
		}
		return (M.status == -3);
	}
	
	public String getInput(String prompt, String seed, int flags)
	{
		mode = flags;
		boolean copy = true;
				
		if (prompt == null)
			prompt = "";
		if (seed == null)
			seed = "";
			
		if (mjtext != null)
		{
			mjtext.setPrompt(prompt);
			mjtext.setInput(seed);
		}
		
		while (textinput == null && !needExit()) 
		{
			Time.sleep(.1);
		}
	
		if (mjtext != null)
		{
			mjtext.setPrompt("");
			mjtext.setInput("");
			
			if (mode == -2)
			{
				mjtext.replace("");
			}
		}
		// The answer is echoed after the prompt, so prompt "> " and input "ls" print "> ls\n"; "!"
		// commands are not echoed except in mode 2.
		if (mode != -2 && textinput != null)
		{
			if (textinput.startsWith("!") && mode != 2)
			{
				copy = false;
			}
			else if (textinput.startsWith("!") && mode == 2) 
			{
				textinput = seed;
			}			

			if (copy)
				print(prompt + textinput + "\n");
		}
			
		String text = textinput;
		textinput = null;
		mode = 0;
		return(text);
	}
	
	public int getInterrupt()
	{
		return(interrupt);
	}
	
	public int getRows()
	{
		return(mjtext.getRows() - 1);
	}
	
	public int getColumns()
	{
		return(mjtext.getColumns());
	}

	public boolean isExtCmdSupported()
	{
		return(false);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		String action = e.getActionCommand();
		
		if (action.equals("ENTER"))
		{
			textinput = mjtext.getInput();
			if (mode == -2)
			{
				textinput = "\n";
			}
		}
		else if (action.equals("KEYPRESS"))
		{
			if (mode == -2)
			{
				textinput = mjtext.getInput();
			}
		}
		else if (action.equals("POPCODE"))
		{
			if (mode == 2)
				return;

			// For POPCODE events the modifiers carry the popcode, mapped as -1, 1, -2 and 2 to the
			// four "!" commands; any other value leaves textinput unchanged.
			int popcode = e.getModifiers();
			switch (popcode)
			{
			case -1:
				textinput = "!LAST";
				break;
			case 1:
				textinput = "!NEXT";
				break;
			case -2:
				textinput = "!LASTREF";
				break;
			case 2:
				textinput = "!NEXTREF";
				break;
			}
		}
		else if (action.equals("POP"))
		{
			if (MW.status == -3)
				return;
			MW.pop(-1);
		}
		else if (action.equals("BANNER"))
		{
			if (MW.status == -3)
				return;
			MW.pop(-1);
		}
		else if (action.equals("SELECT"))
		{
			// selection needs no handling here
		}
		else if (action.equals("INTERRUPT"))
		{
			// Submits the current input the same way ENTER does, and also raises the interrupt
			// flag.
			textinput = mjtext.getInput();
			if (mode == -2)
			{
				textinput = "\n";
			}
			interrupt = 1;
		}
		else if (action.equals("BUTTON"))
		{
			int button = e.getModifiers();
			if (button == 2 || button == 3)
			{
				// Buttons 2 and 3 open a popup with this as its handler; processMessage acts on
				// the matching upper-case actions.
				new GMenu(MW, "GTerminal", 
                "Copy,Paste,Clear,Configure,Exit",
				0, 0, this);
				mjtext.refreshO();
			}
		}
	}
	
	public int processMessage(Message msg)
	{
		if (msg.name.equals("GTERMINAL"))
		{
			String action = (String)msg.data;
			if (action.equals("CLEAR"))
			{
				mjtext.removeAll();
			}
			if (action.equals("PASTE"))
			{
				mjtext.paste();
			}
			if (action.equals("COPY"))
			{
				mjtext.copy();
			}
			if (action.equals("CONFIGURE"))
			{
				// Toggle menu seeded with the current widget flags; the chosen bits return as a
				// GTERMINAL.CFG message and are applied below.
				new GMenu(MW, "GTerminal.cfg", 
			    "Multiple,Fifo,Tree,Columns,NoSelect,NoHilite,BackLite,Input,Text,Wrap,Color,Banner,AddPlus,Logger", 
			    mjtext.getFlags(), GMenu.TOGGLE, this);
			}
			if (action.equals("EXIT"))
			{
				MW.process("MENUEXIT", 0);
			}
		}
		else if (msg.name.equals("GTERMINAL.CFG"))
		{
			mjtext.setFlags(msg.info);
		}
		return(0);
	}
	
	/**
	 * morestat counts the lines still allowed before the next prompt: 0 prompts, a negative value
	 * suppresses all further output, and a positive value writes.
	 */
	public void more(String text)
	{
		if (morestat >= 0)
		{
			if (morestat == 0)
			{
				String ans = getInput("Press RETURN=NextLine, SPACE=NextPage, or Q=Quit: ", 
											"", -2);
				if (ans == null)
				{
					morestat = -1;
				}
				else if (ans.startsWith("q"))
				{
					morestat = -1;
				}
				else if (ans.startsWith("Q"))
				{
					morestat = -1;
				}
				else if (ans.equals("\n"))
				{
					morestat = 1;
				}
				else
				{
					// SPACE or any other key allows one page; with 25 widget rows getRows gives
					// 24, so 23 lines are allowed.
					morestat = getRows() - 1;
				}
			}
		}
		if (morestat > 0)
		{
			writeln(text);
			if (mjtext != null)
			{
				// Wrapped lines use up several rows; clamping at 0 makes the next call prompt
				// instead of suppressing output.
				morestat -= mjtext.getNbrWraps(text);
				morestat = Math.max(0, morestat);
			}
			else
			{
				morestat -= 1;
			}
		}
	}
}
