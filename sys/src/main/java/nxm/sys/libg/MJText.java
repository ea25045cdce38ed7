package nxm.sys.libg;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

public class MJText extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener,
                                               KeyListener, FocusListener
{
   public static final String flagsList="Multiple,Fifo,Tree,Columns,NoSelect,NoHilite,BackLite,Input,Text,"
                                        +"Wrap,Color,Banner,AddPlus,Logger";
   
   public static final int MULT   = (1<<0);   // Multiple Select Mode
   public static final int FIFO   = (1<<1);   // First-In-First-Out, otherwise grow the line buffer
   public static final int TREE   = (1<<2);   // Tree Style
   public static final int COLS   = (1<<3);   // split the display into several columns
   public static final int NOSEL  = (1<<4);   // Selection Disabled
   public static final int NOHIL  = (1<<5);   // No hilite
   public static final int BACKL  = (1<<6);   // hilite the selection with a filled background
   public static final int INPUT  = (1<<7);   // set if input line is at end
   public static final int TEXT   = (1<<8);   // selection snaps to word boundaries
   public static final int WRAP   = (1<<9);   // long lines wrap instead of disappear
   public static final int COLOR  = (1<<10);  // key off line prefixes for Color setting (Error lines show in Red, Warnings in Yellow)
   public static final int BANNER = (1<<11);  // display a banner at top
   public static final int ADDPLUS= (1<<12);  // add a " +" at the end of lines that don't fit the window
   public static final int LOGGER = (1<<13);  // Logger window (no prompt rows)
   public static final int SHELLGUI=(1<<14);
   
   int flags;
   Font  font;
   Theme theme;
   
   int   rows;                 // number of rows available for text
   int   screenRows;           // number of rows displayed on screen
   int   cols;                 // number of character columns
   
   String []line;              // [0] is the prompt/input line, text lines start at [1]
   int    items;               // number of text lines (line[1..items])
   int    maxlen = 0;
   
   int    tw     = 10;
   int    th     = 20;
   int    ta     =  10;
   int    bh     = 0;
   
   int    selecti1 = -1;       // reconciled, selection fwd
   int    selecti2 = -1;
   int    selectc1 = -1;
   int    selectc2 = -1;
   
   int    selecti1_;           // temp drag variables
   int    selecti2_;
   int    selectc1_;
   int    selectc2_;
   
   int    inrow;               // calculated
   int    nRowAvail;           // number of Rows available not including Banner or Input Line
   
   int    scrollIndex = 0;
   int    scrollRow   = 0;

   int    sv   = 5;
   int    scrollBarWidth = sv*3;
   boolean hasScroll;
   boolean dragScroll, dragSelect;
   
   ActionListener actionListener;
   
   boolean refreshI;           // Input Refresh
   boolean refreshO;           // Output Refresh

   int  [] row2line;           // See paint
   
   String banner;			   // Main MWindow Banner, or Logger Banner
   
   // Input
   
   String prompt;              // ADDED AT PAINT TIME AS LINE[0]
   String input;               // line[0] = prompt + input
   int    cursor         = -1;
   
   int    posi;
   int    posc;

   int    wraplen;             // two less than avail len
   
// **************************************************************
   
   MWindow MW;
   
// **************************************************************
   
   public MJText(int lines,int rows,int cols,int fontsize,Theme theme,int flags)
   {
      setFlags     (flags);
      setFontSize  (fontsize);
      setTheme     (theme);
      setSize      (cols*tw,rows*th);
      setLines     (lines);
      
      addMouseListener      (this);
      addMouseMotionListener(this);
      addKeyListener        (this);
      addFocusListener      (this);
      addMouseWheelListener (this);
   }
   
   public void addActionListener(ActionListener obj)
   {
      actionListener = obj;
   }
   
   private void refreshI()
   {
      refreshI = true;
      if (isVisible()) repaint();
   }
   
   public void refreshO()
   {
      refreshO = true;
      if (isVisible()) repaint();
   }

   public void setMWindow(MWindow mw)
   {
      MW=mw;
      this.theme = MW.theme;
   }
   
   public void setFontSize(int size)
   {
      if (font != null && font.getSize() == size) return;
      
      font = new Font("Monospaced",Font.PLAIN,size);
      FontMetrics fm = getFontMetrics(font);
      
      tw = fm.stringWidth("0");
      th = fm.getHeight();
      ta = fm.getAscent();
   }
   
   public void setLines(int lines)                 // allocate one more than given (line[0] is the input line)
   {
      String oline[] = line;
      
      line = new String[lines+1];
      
      // Copies line[0..items]; if lines is smaller than items this throws
      // ArrayIndexOutOfBoundsException. items and maxlen are then zeroed, so callers that keep the
      // text must restore them as add does.
      if (oline != null)
         for (int i=0; i<=items; i++)
            line[i] = oline[i];

      items  = 0;
      maxlen = 0;
   }
   
   public void setPrompt(String text)
   {
      if (prompt == text) return;
      if (text != null && text.equals(prompt)) return;
      prompt = text;
      refreshI();
   }
   
   public void setInput(String text)
   {
      if (input == text) return;
      if (text != null && text.equals(input)) return;
      input  = text;
      // text must not be null here, or length() throws.
      cursor = text.length();
      refreshI();
   }

   public String getInput()
   {
      return input;
   }
   
   public void setBanner(String text)
   {
      if (banner == text) return;
      if (text != null && text.equals(banner)) return;
      banner = text;
      refreshO();
   }
   
   public String getBanner()
   {
      return banner;
   }

   public void addText(String text)
   {
      int lf = text.indexOf('\n');
      
      // addText appends to the newest line; an empty buffer first gets an empty line 1 to append
      // to.
      if (items == 0) line[++items] = "";
      
      while (lf >= 0)
      {
         // Each newline ends the current line and starts a new empty one, so text ending in '\n'
         // leaves an empty newest line for the next call.
         line[items] = line[items] + text.substring(0,lf);
         add("");
         text = text.substring(lf+1);
         lf   = text.indexOf('\n');
      }
      
      line[items] = line[items] + text;
      
      refreshO();
   }

   public void add(String text)
   {
      boolean fifo = (flags & FIFO) != 0;
      // line[0] holds the input, so the buffer is full once items reaches line.length-1.
      boolean full = items+1 >= line.length;

      if (full && fifo)
      {
         // Also copies line[1] into line[0]; paintInput sets line[0] again from prompt and input
         // before using it.
         for (int i=0; i<items; i++)
            line[i] = line[i+1];
         
         setLine(items,text);
         return;
      }
      if (full)
      {
         // setLines zeroes items and maxlen, so they are saved here and restored after the array
         // doubles.
         int n = items;            // setLines resets the item count and maxlen
         int m = maxlen;
         setLines(line.length*2);
         items  = n;
         maxlen = m;
      }
      
      setLine(++items,text);
   }
   
   private int calcNumItemsWithWrap(int startIndex) // add in wraps for any items > 0
   {
      int numRowsWithWrap = 0;
      if ((flags & WRAP) == 0) return 0;
     
      for (int i = startIndex; i <= items; i++)
         numRowsWithWrap += (getNbrWraps(line[i])-1);
     
      return numRowsWithWrap;
   }
   
   public int getNbrWraps(String text)
   {
      if (text == null || text.length() == 0 || (flags & MJText.WRAP) == 0) return 1;
      int alen = calcNumCharsWidth();
      if (text.length() <= alen) return 1;
      return 1 + (int) Math.ceil((text.length()-alen)/(float)Math.max(1,alen-2));
   }
   
   /**
    * @return the number of characters that fit within one column (at least 2).
    */
   private int calcNumCharsWidth()
   {
      // One character is held back for the left margin that paintLine adds (x += tw); at least 2
      // so the " +" trim in paintLine still leaves a non-negative length.
      return Math.max(2,(calcColWidth()/tw)-1);
   }
   
   /**
    * @return width of a column length
    */
   private int calcColWidth()
   {
      return (getWidth()-(isScroll() ? scrollBarWidth : 0))/calcNumSplitScreenColumns();
   }
      
   /**
    * @return number of columns per row, the screen to be split up into 1 or more columns to be displayed.
    */
   private int calcNumSplitScreenColumns()
   {
      int numberOfRows = Math.max(1, this.rows);	// Avoid div by zero
      // Columns are limited by how many lines exist (one per rows lines) and by how many maxlen+2
      // wide fields fit in cols; always 1 unless COLS is set.
      int numSplitScreen = Math.max(1, Math.min( (items-1)/numberOfRows+1, this.cols/(maxlen+2)));
      if ((flags & COLS) == 0)
         numSplitScreen = 1;
      return numSplitScreen;
   }

   /*
    * @return The number of rows the input text consumes
    */
   private int calcPromptRows()
   {
      if ((flags & LOGGER) != 0) return 0; // Logger windows have no prompt row
      return this.getNbrWraps(this.line[0]);
   }
   
   public String getLine(int i)
   {
      if (!(i >= 0 && i <= items)) return null;
      return line[i];
   }
   
   public void replace(String text)
   {
      setLine(items,text);
   }

   public void setLine(int i,String text)
   {
      if (!(i >= 0 && i <= items)) return;
      line[i]=text;
      maxlen = Math.max(maxlen,text.length());
      if ((flags & (LOGGER | SHELLGUI)) != 0) resetScreenIndex();
      refreshO();
   }
   
   public void removeAll()
   {
      for (int i=1; i<=items; i++)
         line[i]=null;
      
      maxlen      = 0;
      scrollRow   = 0;
      scrollIndex = 0;
      items       = 0;
      selectc2    = -1;
      selectc1    = -1;
      selecti2    = -1;
      selecti1    = -1;
      
      refreshO();
   }
   
   public void setFlags(int flags)
   {
      this.flags = flags;
      refreshO();
   }
   
   public int getFlags()
   {
      return flags;
   }
   
   public void setTheme(Theme theme)
   {
      this.theme = theme;
      this.theme.adjustThemeColorVisibilityIssues(null,true);
      repaint();
   }
   
   public void repaint()
   {
      revalidate();
      super.repaint();
   }
   
   public void select(int item)
   {
      select(item,-1);
   }
   
   public void select(int item,int ich)
   {
      if ((flags & NOSEL) != 0) return;

      if (!(item >=0 && item <= items)) return;
      
      String text = line[item];
      int    len  = text.length();
      
      // Clicking inside the current selection toggles between the whole line and nothing; clicks
      // elsewhere start a new whole-line selection.
      if (item == selecti1 && (ich<0 || ich>=len || (ich>=selectc1 && ich<selectc2)))  // clicked inside the current selection: toggle
      {
         if (selectc1 == 0 && selectc2 == len)
         {
            selecti2 = -1;
            selecti1 = -1;
         }
         else
         {
            selectc1 = 0;
            selectc2 = len;
         }
      }
      else
      {
         selecti2 = item;
         selecti1 = item;
         selectc1 = 0;
         selectc2 = len;
      
         // In TEXT mode a click on a printable character widens the selection both ways to the
         // surrounding run of characters above the space character.
         if ((flags & TEXT) != 0 && ich >= 0 && ich < len && text.charAt(ich)>' ')
         {
            selectc1 = ich;
            while (selectc1 > 0   && text.charAt(selectc1-1)>' ') selectc1--;
      
            selectc2 = ich;
            while (selectc2 < len && text.charAt(selectc2  )>' ') selectc2++;
         }
      }
      
      if (actionListener != null)
      {
         ActionEvent e = new ActionEvent(this,0,"SELECT",selecti1);
         actionListener.actionPerformed(e);
      }

      // Copies the selection to the system selection (mode 1); the clipboard is only set by copy()
      // or Ctrl-C.
      copy(1);
      refreshO();
   }
   
   public void copy()
   {
      copy(0);
   }
   
   private void copy(int mode)
   {
      if ((flags & TEXT) == 0) return;
      
      if (mode == 1)
         GraphicsUtil.toSystemSelection(getSelectedItem());
      else
         GraphicsUtil.toSystemClipboard(getSelectedItem());
   }
   
   public void deselect(int item)
   {
      selecti2 = -1;
      selecti1 = -1;
      refreshO();
   }
   
   public String getSelectedItem()
   {
      String s = null;
      
      if (selecti1 >= 0)
      {
         if (selecti1 == selecti2)
            s = line[selecti1].substring(selectc1,selectc2);
         else
         {
            for (int i=selecti1; i<=selecti2; i++)
            {
               if (i==selecti1)
                  s = line[i].substring(selectc1)+"\n";
               else
               if (i==selecti2)
                  s = s + line[i].substring(0,selectc2);
               else
                  s = s + line[i]+"\n";
            }
         }
      }
      return s;
   }
   
   public String [] getSelectedItems()
   {
      return null;
   }
   
   public int getRows()
   {
      return rows;
   }
   
   public int getColumns()
   {
      return cols;
   }

   public void update(Graphics g)
   {
      paintComponent(g);
   }
   
   public void paintComponent(Graphics g)
   {
      if (g!=null && Theme.getOption(32)) super.paintComponent(g);

      bh = (flags & BANNER) != 0 ? th+6 : 0;
      
      boolean isInput  = (flags & INPUT) != 0;          // Overall Screen/Component has Input
      // When only the prompt/input changed, only the input row is repainted; the output area is
      // skipped unless the row or column count changed or Theme option 32 is set.
      boolean inputOnly = isInput && (refreshI && !refreshO);// Input Only Refresh - optimize by paint the input line and return
      refreshI = false;
      refreshO = false;
      
      int w = getWidth ();
      boolean numColsChanged = updateCols(w);
      boolean numRowsChanged = updateAvailableScreenRows(); // Number of Rows Available
      nRowAvail = Math.max(1,rows);
      int numSplitScreensCols = calcNumSplitScreenColumns();
      setHasScroll();
      if ((flags & (LOGGER | SHELLGUI)) != 0 && (numRowsChanged || numColsChanged)) resetScreenIndex();
      if (!isScroll()) scrollRow = scrollIndex = 0;
      if (scrollIndex>0)
      {
         // With several columns per row, scrollIndex must be a multiple of the column count so
         // each row starts at column 0; e.g. 3 columns and index 7 give row 2 and index 6.
         scrollRow   = scrollIndex/numSplitScreensCols;	// snap the beginning index to the start of a row
         scrollIndex = scrollRow*numSplitScreensCols;
      }
      int colWidth = calcColWidth();
      int alen = calcNumCharsWidth();
      wraplen = alen-2;
      // A null Graphics only recomputes rows, cols, scroll and wrap values; setScroll relies on
      // this to size itself before clamping its index.
      if (g == null) return;		// layout parameters only, used by mouse clicks and selection

      g.setFont(font);
      
      if (inputOnly)
      {
         paintInput(g);
         if (!Theme.getOption(32) && !numRowsChanged && !numColsChanged) return;
      }

      g.setColor(theme.cwbg);
      g.drawLine(0,     1,w-1,1);         // a top line for this JMWindow
      g.drawLine(0,     2,w-1,2);

      if (isScroll() ) paintScroll (g);
      if (bh > 0) paintBanner(g);
      
      if (row2line == null || row2line.length != nRowAvail)
         row2line = new int[nRowAvail];

      int iScreenRow = 0;        // 0 based screen row
      int wrap = 0;              // the first wrapped offset
      int itemIndex = scrollIndex + 1;
      
      int numWrapsNewest = getNbrWraps(line[items]);
      if (scrollIndex > 0 && numWrapsNewest > nRowAvail) {
         itemIndex--;
         // With a newest line taller than the data area, painting starts inside that line: e.g. 7
         // wrapped rows, 5 rows available and alen 40 start at offset (7-5)*40 = 80.
         wrap = (numWrapsNewest-nRowAvail)*alen;	// start so the last wrapped section of the newest line fits on the screen
      }
      
      int iCol       = 0;
      
      boolean atEnd;

      while (itemIndex <= items)
      {
         int x = iCol *colWidth;
         int y = calcRowY(iScreenRow);
         paintLine(g,itemIndex,x,y,alen,wrap);
         
         if (iCol == 0) row2line[iScreenRow] = itemIndex;

         if (++iCol >= numSplitScreensCols)  {iCol = 0; iScreenRow++;}

         atEnd = (iScreenRow == nRowAvail);
         if (atEnd) break;    // reached bottom of data area
         
         if ((flags & WRAP) != 0 && line[itemIndex] != null && wrap+alen < line[itemIndex].length())
         {
            // Steps by wraplen (alen-2) while the continue test uses alen, because paintLine cuts
            // each wrapped piece to alen-2 chars to leave room for " +"; stepping by alen would
            // drop two characters per row.
            wrap += wraplen;
            // Cancels the following increment so the same item is painted again on the next row,
            // starting at the new offset.
            itemIndex--; // repeat the same line for the next wrapped section
         }
         else
            wrap = 0;

         itemIndex++;
      }

      int y = calcRowY(iScreenRow)-ta;  
      g.setColor(theme.cwbg);           // clear below the last painted row
      g.fillRect(0,y,w-1-(isScroll() ? scrollBarWidth : 0),getHeight()-y);
      
      updateInputRowIndex();

      if (isInput) paintInput(g);

      g.setColor(theme.cwms);
      g.drawLine(1,0,w-3,0);
      g.drawLine(1,getHeight()-2,w-3,getHeight()-2);

      for (int i=1; i<numSplitScreensCols; i++)
         g.drawLine (i*colWidth,bh+tw,i*colWidth,getHeight()-tw-1);  // (-1 so doesn't overwrite 3 lines above)

      // mark any remaining rows as empty;
      
      while (iScreenRow < row2line.length) row2line[iScreenRow++] = -1;
   }
   
   /**
    * Updates the index of the row being used by the input line
    */
   private void updateInputRowIndex() {
      if (isScroll())
         inrow = screenRows-this.calcPromptRows();
      else {
         int n = calcNumSplitScreenColumns();
         inrow = (items+n-1)/n+this.calcNumItemsWithWrap(1);
      }
   }

   /**
    * @return If number of columns has changed for the painting step.
    */
   private boolean updateCols(int w) {
      int origCols = this.cols;
      this.cols = Math.max(0,(w-(scrollBarWidth))/tw);
      return this.cols != origCols;
   }

   /**
    * @param screenRow the (0-based) row screen index where 0 is the start row and the nRowAvail (0-based) is last row
    * @return y screen coordinate
    */
   private int calcRowY(int screenRow)
   {
      return (screenRow+1)*th+bh;                      // after overall window top & banner, and set to bottom of any lines.
   }
   
   /**
    * @return Change if a change occurred in the number of available rows of display text
    */
   private boolean updateAvailableScreenRows() {						// updates number of rows of available screen text
      int origRows = this.rows;
      boolean isInput   = (flags & INPUT) != 0;    // Overall Component has Input
      // Subtracting th-ta, the descent, keeps the baseline of the last row inside the component;
      // e.g. height 205, no banner, th 20 and ta 15 give (205-5)/20 = 10 rows.
      this.screenRows = this.rows = Math.max(0,(getHeight()-bh-(th-ta))/th);
      // Rows taken by the prompt (more than one when it wraps) come out of the text rows, but
      // screenRows keeps the full count so updateInputRowIndex can place the prompt below them.
      if (isInput) this.rows = Math.max(0,this.rows -= calcPromptRows());   // leave room for the prompt rows
      return origRows != this.rows;
   }
   
   /**
    * @return total number of rows to cover the raw text lines given selection of 1 or more column layout
    */
   private int calcMaxRowsText() {
      return Math.max(0,(items-1)/this.calcNumSplitScreenColumns())+1;
   }
   
   private void paintLine(Graphics g,int i,int x,int y,int alen,int off)
   {
      if (alen <= 0) return;

      String text = line[i];

      g.setColor(theme.cwbg);
      g.fillRect(x,y-ta,calcColWidth()-1,th);    // this also clears the line - it should be blank if the line is null
        
      if (text==null) return;

      x += tw;

      Color c = theme.cwfg;
      
      if ((flags & MJText.COLOR) != 0)
      {
         if (text.startsWith("INFO:"))
            c = Color.green;
         else if (text.startsWith("WARN:"))
            c = Color.yellow;
         else if (text.startsWith("ERROR:"))
             c = Color.red;
      }
      
      if (off > 0)
      {
         text = text.substring(off);
      }
      
      int tl = text.length();
      
      if (tl > alen)
      {
         tl   = alen-2; //minus two to make sure ' +' will fit
         if (tl > 0)
            text = text.substring(0,tl);
         else
            text = "";
         if ((flags & ADDPLUS) != 0) text += " +";
      }

      if (i>=selecti1 && i<=selecti2)
      {
         // Selection columns are relative to the whole line, so the wrap offset is subtracted and
         // the result clamped to the painted text.
         int c1 = Math.max(0,Math.min(tl,i==selecti1 ? selectc1-off : 0));
         int c2 = Math.max(0,Math.min(tl,i==selecti2 ? selectc2-off : tl));

         if ((flags & BACKL) != 0)
         {
            g.setColor(theme.cwfh);
            g.fillRect(x+c1*tw,y-ta,(c2-c1)*tw,th);
            g.setColor(c);
            g.drawString(text,x,y);
         }
         else
         {
            g.setColor(c);
            g.drawString(text,x,y);
            g.setColor(theme.cwfh);
            g.drawString(text.substring(c1,c2),x+c1*tw,y);
         }
      }
      else
      {
         if (i == 0) {				// paint the prompt part of the input line in the hilite color, limited to what fits
            // The prompt part is painted in the hilite color, limited to what is shown; this needs
            // prompt non-null, which paintInput checks through line[0].
            int pl = Math.min(Math.min(alen,this.prompt.length()), text.length());
            g.setColor(theme.cwfh);
            g.drawString(text.substring(0,pl),x,y);
            text = text.substring(pl);
            x+=tw*pl;
         }
         g.setColor(c);
         g.drawString(text,x,y);
      }
   }
   
   private void paintBanner(Graphics g)
   {
      int x = tw;
      int y = th;
      int w = getWidth ()-(isScroll() ? scrollBarWidth-2: 2);
      int h = bh;
      
      if (banner == null) banner = "Null Banner";
      
      g.setColor(theme.cwms);
      g.fillRect(2,0,w-2,h);
      g.setColor(theme.cwfh);
      g.drawString(banner,x,y);      
   }
   
   private void paintInput(Graphics g)
   {
      this.line[0]=prompt;
      if (prompt != null && input != null) this.line[0] += input;			// prompt followed by the input text
      // Needs a non-null prompt; input alone is not shown.
      if (line[0] == null) return;                     // if we don't have a prompt return
      int    lp  = prompt.length();
      
      int    x   = 0;
      int    y   = calcRowY(inrow);
      int    w   = getWidth()-x-tw-(isScroll() ? scrollBarWidth : 4);
      int    alen= (w-2)/tw-1;
      
      paintLine(g,0,x,y,alen,0);

      if (!hasFocus()) return;
      
      // The caret goes after the left margin, the prompt and cursor characters of input.
      x += (cursor+lp+1)*tw;
      
      g.setColor(theme.cwfh);
      if (x < w)
         g.drawLine(x,y-2*th/3,x,y);
      g.setColor(theme.cwfg);
   }
   
   private void paintScroll(Graphics g)
   {
      int     x  = getWidth()-scrollBarWidth/2-2;    // Horizontal center of the Scrollbar
      int     y  = 0;
      int     w  = scrollBarWidth;
      int     h  = getHeight()-2;
      
      // The fraction is the first shown row over the last row that can be first; the divisor is
      // zero or negative when all text fits, which is why the scroll bar is only painted when
      // isScroll() is true.
      double  f = scrollRow/(double)(this.calcMaxRowsText()-nRowAvail);   // from 0.0 to 1.0, show the last line at the bottom of the screen
      int     flags = 6 | (dragScroll ? 1 : 0);
      
      MWindow.drawVSlider(x,y,w,h,f,flags,g,theme);
   }
   
   public void setScroll(int index)
   {
      paintComponent((Graphics)null);
      
      if (index < 0)            // If negative index then scroll to the last bottom screen 
         index = Math.max(0,items-rows);
      else
      if (index >= items) 
         index = items-1;
      
      scrollRow = index;
      scrollIndex = index;

      refreshO();
   }
   
   private boolean updateScroll(int y)
   {
      dragScroll = true;
      
      int h = getHeight()-scrollBarWidth-6;    // Take the View Height and subtract a few pixels
      if (h < th) return false;

      // Maps y on the track to a text row; the offsets match the margins of the slider drawn by
      // paintScroll.
      int r = (y-scrollBarWidth/2-3)*this.calcMaxRowsText()/h;   // map the mouse y to a row number
      int i = r * calcNumSplitScreenColumns();                   // Line number
      if (i >= 0 && i < items) {
         scrollIndex = i;
         scrollRow = r;
         return true;
      }
      return false;
   }
   
   private void setHasScroll() {
      // Scrolling is needed once the wrapped rows of all lines exceed the visible rows times
      // columns.
      hasScroll = items+this.calcNumItemsWithWrap(1) > (this.calcNumSplitScreenColumns() * this.nRowAvail);
   }
   
   public boolean isScroll() {
      return hasScroll;
   }

// **************************************************************
   
   private void resetScreenIndex()
   {
      // Stores the begin index less one because painting starts at scrollIndex+1; this keeps the
      // newest lines at the bottom.
      scrollIndex = scrollRow = this.calcBeginLineIndex(true)-1;
   }
   
   /**
    * @return the index of the line that represents the beginning display line, optionally taking
    * wrapped lines into account
    */
   private int calcBeginLineIndex(boolean includeWraps) {
      int numDispRowsForData = screenRows-calcPromptRows();
      // Without wraps the first shown item is the one that leaves exactly numDispRowsForData items
      // below it; indexes are 1-based because line[0] is the input.
      int beginLineIdx = Math.max(0,items-numDispRowsForData)+1;
      if (includeWraps) {
         int wrapLines = 0;
         int count = items+1;
         // Walks back from the newest line adding each line's wrapped rows and stops at the first
         // line that would overflow, so the result is the oldest line that still fits whole.
         for (int idx=items; idx >= beginLineIdx; idx--) {
            wrapLines += this.getNbrWraps(line[idx]);
            if (wrapLines > numDispRowsForData) break;		// beginning idx is the first index which completely fits when added into the total number wrap lines
            count--;
         }
         beginLineIdx = count;
      }
      return Math.max(1,beginLineIdx);
   }
   
   // **************************************************************
   
   public void keyPressed(KeyEvent e)
   {
      if ((flags & INPUT) == 0) return;
      int     keycode = e.getKeyCode();
      char    keychar = e.getKeyChar();
      boolean cc      = e.isControlDown();
      
      String action = null;
      int    modifier = 0;
      
      if (keycode==KeyEvent.VK_ENTER)
      {
         action = "ENTER";
         if ((flags & (LOGGER | SHELLGUI)) != 0) resetScreenIndex();
      }                          
      else
      if (keycode==KeyEvent.VK_BACK_SPACE && cursor > 0)
      {
         input = input.substring(0,cursor-1)+input.substring(cursor);;
         cursor--;
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_DELETE && selecti1 == 0)   // delete the selected part of the input
      {
         // line[0] is prompt+input, so selection columns move back by the prompt length to index
         // input; a selection inside the prompt deletes nothing from it.
         int i1 = Math.max(0,selectc1-prompt.length());   // keep the prompt
         int i2 = Math.max(0,selectc2-prompt.length());

         input = input.substring(0,i1)+input.substring(i2);

         selecti2 = -1;
         selecti1 = -1;
      
         cursor = i1;
         
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_DELETE && cursor < input.length())
      {
         input = input.substring(0,cursor)+input.substring(cursor+1);;
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_RIGHT || (cc && keycode==KeyEvent.VK_F))
      {
         cursor = Math.min(input.length(),cursor+1);
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_LEFT)
      {
         cursor = Math.max(0,cursor-1);
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_UP)
      {
         modifier = (e.isShiftDown()?-2:-1);
         action   = "POPCODE";
      }
      else
      if (keycode==KeyEvent.VK_DOWN)
      {
         modifier = (e.isShiftDown()?2:1);
         action   = "POPCODE";
      }
      else
      if (keycode==KeyEvent.VK_END  || (cc && keycode==KeyEvent.VK_E))
      {
         cursor = input.length();
         refreshI();
      }
      else
      if (keycode==KeyEvent.VK_HOME || (cc && (keycode==KeyEvent.VK_A || keycode==KeyEvent.VK_H)))
      {
         cursor = 0;
         refreshI();
      }
      else
      if (cc && keycode==KeyEvent.VK_U)   // Clear Line
      {
         setInput("");
      }
      else
      if (cc && keycode==KeyEvent.VK_D)   // Interrupt
      {
         action = "INTERRUPT";
      }
      else
      if (cc && keycode==KeyEvent.VK_P)   // pop request, only when not inside an MWindow
      {
         if (MW == null) action = "POP";
      }
      else
      if (cc && keycode==KeyEvent.VK_C)
      {
         String selectedText = getSelectedItem();
         if (selectedText == null || selectedText.length() <= 0) {
            addText("INFO: Use Ctrl-D=Interrupt, Ctrl-C=CopySelectedText\n");
         } else {
            copy();
         }
      }
      else
      if (cc && keycode==KeyEvent.VK_V)
      {
         paste();
      }
      else
      {
         if (keychar >= ' ' && keychar <= '~') // Default
         {
            if (!cc)
            {
               // Maps shifted '\\' and '-' to '|' and '_' when the key char arrives unshifted.
               if (keychar == '\\' && e.isShiftDown()) keychar = '|';
               else
               if (keychar == '-' && e.isShiftDown()) keychar = '_';

               input = input.substring(0,cursor)+keychar+input.substring(cursor);
               cursor++;
               // KEYPRESS is sent only for the first character of an empty-at-cursor input, not on
               // every key.
               if (cursor == 1) action = "KEYPRESS";
               refreshI();
            }
         }
      }
      
      if (actionListener != null && action != null)
      {
         ActionEvent ae = new ActionEvent(this,0,action,modifier);
         actionListener.actionPerformed(ae);
      }
   }
   
   public void addInput(String text)
   {
      input = input.substring(0,cursor)+text+input.substring(cursor);
      cursor += text.length();
      refreshI();
   }
   
   public void keyReleased(KeyEvent e)
   {
   }
   
   public void keyTyped(KeyEvent e)
   {
   }
   
   public void mouseEntered(MouseEvent e)
   {
   }
   
   public void mouseExited (MouseEvent e) 
   {
   }
   
   public void focusGained(FocusEvent e)
   {
      if (Theme.getOption(128)) return;
      refreshI();
   }
   
   public void focusLost(FocusEvent e)
   {
      if (Theme.getOption(128)) return;
      refreshI();
   }

// **************************************************************
   
   private boolean hit(int x,int y)
   {
      int colWidth = calcColWidth();
      int ic = Math.max(0,Math.min(calcNumSplitScreenColumns()-1, (x-tw)/colWidth));
      // Screen row from y, with rows th tall below the banner.
      int ir = (y-bh)/th;
      int c  = (x-tw-ic*colWidth)/tw;

      int i = posc = posi = -1;

      // Clicks on the input row select within line[0]; other rows use the item map built by the
      // last paint.
      if ((flags & INPUT) != 0 && ir == inrow && c < line[0].length())
         {i = 0;    }
         else if (ir >= 0 && ir < nRowAvail && row2line[ir] >= 0) {i = row2line[ir]+ic;}

      if (i>=0 && i<= items) 
      {
         // row2line repeats the same item on each row of a wrapped line, so walking back to its
         // first row and adding wraplen per row turns the clicked column into a character index
         // within the whole line.
         while (i > 0 && ir > 0 && row2line[ir-1] == row2line[ir]) {	// on a wrapped line, walk back to its first row adding the wrapped char count
            ir--;
            c+=wraplen;
         }
         this.posi = i;
         posc      = Math.max(0,Math.min(line[i].length(),c));
         return true;
      }
      
      return false;
   }
   
   private void startSelect(int x,int y)
   {
      if (hit(x,y)) select(posi,posc);
   }
   
   private boolean updateSelect(int x,int y)    // only update if something changed - and repaint does record selection
   {
      boolean paint = false;
      
      hit(x,y);
      
      if (!(posi >= 0 && posi <= items)) return paint;
      
      if (line[posi] == null) return paint;

      if (dragSelect)
      {
         paint     = (this.posi != this.selecti2_ || this.posc != this.selectc2_);
         this.selecti2_ = posi;
         this.selectc2_ = posc;
      }
      else
      {
         this.selecti2_ = posi;
         this.selectc2_ = posc;
         selecti1_ = posi;
         selectc1_ = posc;
         dragSelect     = true;
      }
      
      // Keeps the drag anchor apart from the ordered selection so dragging back above the start
      // still gives selecti1 <= selecti2.
      if (this.selecti2_ < this.selecti1_ || this.selecti2_ == this.selecti1_ && this.selectc2_ <= this.selectc1_)
      {
         selecti1 = this.selecti2_;
         selectc1 = this.selectc2_;
         selecti2 = this.selecti1_;
         selectc2 = this.selectc1_;
      }
      else
      {
         selecti1 = this.selecti1_;
         selectc1 = this.selectc1_;
         selecti2 = this.selecti2_;
         selectc2 = this.selectc2_;
      }
      
      if (paint) copy(1);
      
      return paint;
   }

// **************************************************************
   
   public void mousePressed(MouseEvent e) 
   {
      int x = e.getPoint().x;
      int y = e.getPoint().y;
      int w = getWidth();
      
      if (event2button(e) != 1) return;
      
      if (isScroll() && x>w-scrollBarWidth) {
         if (updateScroll(y)) {
            repaint();
         }
      }
   }
   
   public void mouseReleased (MouseEvent e)
   {
      if (dragScroll) {
         dragScroll = false;
         repaint();
      }
      dragSelect = false;
   }
   
   public void mouseClicked(MouseEvent e) 
   {
      int x = e.getPoint().x;
      int y = e.getPoint().y;

      int button = event2button(e);
      
      if (button == 1)
      {
         if (y < bh)
         {
            ActionEvent ae = new ActionEvent(this,0,"BANNER",button);
            if (actionListener != null) actionListener.actionPerformed(ae);
         }
         else
         if (x < calcColWidth()*calcNumSplitScreenColumns()) {
            startSelect(x,y);
         }
      }
      else
      if (button == 2 && (flags & INPUT) != 0)
      {
         paste(1);
      }
      else
      {
         ActionEvent ae = new ActionEvent(this,0,"BUTTON",button);
         if (actionListener != null) actionListener.actionPerformed(ae);
      }
   }
   
   public void paste()
   {
      paste(0);
   }
   
   private void paste(int mode)
   {
      if ((flags & INPUT) == 0) return;
      String text = mode==1 ? GraphicsUtil.fromSystemSelection() : GraphicsUtil.fromSystemClipboard();
      if (text != null) addInput(text);
   }

   public void mouseMoved(MouseEvent e)
   {
      if (MW == null) return;
      Rectangle  pos  = this.getBounds();
      MW.px = pos.x+e.getPoint().x;
      MW.py = pos.y+e.getPoint().y;
   }
   
   private void mouseMovedAction()
   {
   }
   
   public void mouseDragged(MouseEvent e) 
   {
      if (event2button(e) != 1) return;
      
      int x = e.getPoint().x;
      int y = e.getPoint().y;

      if (dragScroll)
      {
         if (updateScroll(y)) repaint();
      }
      else if ((flags & MJText.TEXT) != 0 && updateSelect(x,y))
      {
         repaint();
      }
   }
   
   public void mouseWheelMoved(MouseWheelEvent e)
   {
      if (e.getWheelRotation()>0)						//  go down
      {
         int beginLineIdx = this.calcBeginLineIndex(true);
         // Only scrolls down while the newest lines are not already at the bottom; multi-column
         // views jump straight to that bottom position.
         if (scrollIndex < beginLineIdx-1) {
            if (scrollIndex-1 < beginLineIdx && this.calcNumSplitScreenColumns() > 1) {
               resetScreenIndex();
            } else 
               scrollIndex++;
            repaint();
         }
      }
      else											// go up
      {
         if (scrollIndex > 0)
         {
            scrollIndex--;
            repaint();
         }
      }
   }
   
// ******************************************************************************************************
   
   private int event2button(AWTEvent e)
   {
      MouseEvent me = (MouseEvent)e;

      int button    = me.getButton();
      int modifiers = me.getModifiersEx();       // Modifier Buttons Down (OS dependent)

      // Some drag events report button 0, so the button is taken from the held-down masks,
      // defaulting to 1.
      if (button == 0)
      {
         if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != 0) button = 1; else
         if ((modifiers & MouseEvent.BUTTON2_DOWN_MASK) != 0) button = 2; else
         if ((modifiers & MouseEvent.BUTTON3_DOWN_MASK) != 0) button = 3; else
            button = 1;
      }
      else
      if (button > 3) button = 1;
      
      // Shift adds 100 and Control 200, so a shifted left click is 101 and none of the 1/2 checks
      // match it.
      if (me.isShiftDown  () ) button += 100;
      if (me.isControlDown() ) button += 200;
      
      return button;
   }
}
