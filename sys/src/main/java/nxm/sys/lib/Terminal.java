package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The text terminal of a Midas context. Output goes to standard output and input lines are read
 * from standard input. Subclasses (for example the graphical terminal) override print, getInput
 * and the pager.
 */
public class Terminal
{
	/** The Midas context this terminal belongs to (may be null until a Shell adopts it). */
	protected Midas M;

	/**
	 * Pager state: lines still allowed before the next pause, 0 to ask the user, negative when
	 * output was abandoned. Integer.MAX_VALUE when no paged listing is running.
	 */
	protected int morestat = Integer.MAX_VALUE;

	private int rows = 24;
	private int columns = 80;
	private Shell shell;

	/** One reader for standard input shared by every terminal, so no line is lost to a buffer. */
	private static BufferedReader stdin;

	/** True once standard input has ended. */
	private boolean atEnd;

	public Terminal() { }

	public Terminal(Midas midas)
	{
		M = midas;
	}

	/** Writes the text without a new line. */
	public void print(String text)
	{
		System.out.print(text);
		System.out.flush();
	}

	public void write(String text)
	{
		print(text);
	}

	public void writeln(String text)
	{
		print(text + "\n");
	}

	public String getInput(String prompt, String seed)
	{
		return getInput(prompt, seed, 0);
	}

	/**
	 * Prints the prompt and reads one line from standard input.
	 *
	 * @param prompt text shown before the input
	 * @param seed   answer used when the line typed is empty
	 * @param flags  input mode (not used by the text terminal)
	 * @return the line; at the end of input the seed (or ""), as for an empty line, and
	 *         {@link #atEnd()} is then true
	 */
	public String getInput(String prompt, String seed, int flags)
	{
		if (prompt != null && prompt.length() > 0)
			print(prompt);
		String line;
		try {
			line = getReader().readLine();
		}
		catch (IOException e) {
			line = null;
		}
		// End of input comes back as an empty line so callers always get a string, not null;
		// atEnd() tells the two apart.
		if (line == null) {
			atEnd = true;
			line = "";
		}
		if (line.length() == 0 && seed != null && seed.length() > 0)
			line = seed;
		return line;
	}

	/** @return true once standard input has ended (the text prompt then ends) */
	public boolean atEnd()
	{
		return atEnd;
	}

	private static synchronized BufferedReader getReader()
	{
		// Created on first use under the class lock, so all terminals share one buffer.
		if (stdin == null)
			stdin = new BufferedReader(new InputStreamReader(System.in));
		return stdin;
	}

	/** The text terminal has no interrupt key. */
	public int getInterrupt()
	{
		return 0;
	}

	public int getRows()
	{
		return rows;
	}

	public void setRows(int rows)
	{
		this.rows = rows;
	}

	public int getColumns()
	{
		return columns;
	}

	/** The text terminal cannot restart the process with an external command. */
	public boolean isExtCmdSupported()
	{
		return false;
	}

	public Shell getShell()
	{
		return shell;
	}

	public void setShell(Shell shell)
	{
		this.shell = shell;
	}

	/**
	 * Pager control: 1 begins a paged listing, 9 ends it.
	 *
	 * @return true while output goes on
	 */
	public boolean more(int func)
	{
		if (func == 1)
			morestat = (System.console() != null && rows > 1) ? rows - 1 : Integer.MAX_VALUE;
		else if (func == 9)
			morestat = Integer.MAX_VALUE;
		return more();
	}

	/** @return false once the user quit the current paged listing */
	public boolean more()
	{
		return morestat >= 0;
	}

	/**
	 * Writes one line of a paged listing. On an interactive console the user is asked after each
	 * page: RETURN gives one more line, q quits, anything else a new page.
	 */
	public void more(String text)
	{
		// After a quit, further lines are dropped until more(1) or more(9) resets the state.
		if (morestat < 0)
			return;
		if (morestat == 0) {
			String ans = getInput("Press RETURN=NextLine, SPACE=NextPage, or Q=Quit: ", "", -2);
			if (ans == null || ans.startsWith("q") || ans.startsWith("Q")) {
				morestat = -1;
				return;
			}
			// At end of input the answer is empty, so each further line is shown one at a time
			// with a new prompt.
			morestat = ans.length() == 0 ? 1 : rows - 1;
		}
		writeln(text);
		// Integer.MAX_VALUE is never counted down, so output outside a paged listing never
		// prompts.
		if (morestat > 0 && morestat != Integer.MAX_VALUE)
			morestat--;
	}

	public void more(CharSequence text)
	{
		more(text.toString());
	}

	/** Writes a line of a paged listing, cut to the given column width (0 or less: no cut). */
	public void more(String text, int columnwidth)
	{
		if (columnwidth > 0 && text.length() > columnwidth)
			text = text.substring(0, columnwidth);
		more(text);
	}
}
