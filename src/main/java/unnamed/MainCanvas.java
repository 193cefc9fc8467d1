package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.io.IOException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This is the main canvas for the mobile application. All screens are rendered
 * onto this canvas. It is a canvas and it implements the Command Listener
 * interface so it can handle command actions as well.
 * 
 */
public final class MainCanvas extends Canvas implements CommandListener
{
    // Soft key commands
	private final static Command selectCommand = new Command("Select",
			Command.ITEM, 1);

	private final static Command changeCommand = new Command("Change",
			Command.ITEM, 1);

	public final static Command doneCommand = new Command("Done", Command.SCREEN,
            2);

	private final static Command backCommand = new Command("Back", Command.BACK,
			1);

	public final static Command cancelCommand = new Command("Cancel",
			Command.CANCEL, 1);

	private final static Command exitCommand = new Command("Exit", Command.EXIT,
			1);

	private final static Command okCommand = new Command("OK", Command.OK, 1);

	private final static Command homeCommand = new Command("Home", Command.ITEM, 2);

	private final static Command deleteCommand = new Command("Delete", Command.ITEM, 2);

	// Variables used to store / record data about the current screen / conditions
	private Image banner = null;

	public String title = null;
    private int titleHeight = 0;
	
	// This is the active KeyHandler / ScrollList
	private ScrollList view = null;

	// 0 = none, 1 = slide left to right, 2 = slide right to left
	private int transition = 0;

	private int slideOffset = 0;

	private Image frameA = null;
	private Image frameB = null;
	private Graphics graphicsA = null;
	private Graphics graphicsB = null;

	// Stack of the active modal dialogs
	private Stack dialogs = new Stack();

	public int lastCommand = -1;
    public int lastCommandDepth = -1;

    private boolean backEnabled = true;

    public static boolean painting = false;

	// The only Instance of this Canvas
	private static MainCanvas instance = null;

	public Timer repaintTimer;

    public boolean doubleBuffered;
    
	public boolean loading;
	
	private FormCanvas currentForm;

    public static boolean busy = false;

    public String[] history;
    public int historyDepth;

    /**
	 * Creates a new MainCanvas. It accepts no params since it is used as a
	 * singleton; the last created instance is returned by getInstance().
	 */
	public MainCanvas()
	{
        doubleBuffered = true;
        loading = false;
        history = new String[10];
        historyDepth = 0;
		setCommandListener(this);
		instance = this;
	}

	/**
	 * Returns the only instance of this class.
	 * 
	 * @return MainCanvas, the only instance of this class.
	 */
	public static MainCanvas getInstance()
	{
		return instance;
	}

	/**
	 * Checks if there are any modal dialogs active, right now only Alerts.
	 * 
	 * @return boolean true only if there is at lease one active Alert.
	 */
	public final boolean hasDialogs()
	{
		if (dialogs.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * This will check to see if the specified dialog is the top most dialog or
	 * not, this is so the application can handle keypresses properly on nested
	 * modals.
	 * 
	 * @param dialog
	 *            Dialog, the dialog to check.
	 * @return boolean, true only if the dialog is the active top of stack dialog
	 *         window
	 */
	public final boolean isTopDialog(Alert dialog)
	{
		if (dialogs.isEmpty()) // nothing there
		{
			return false;
		}

		if (dialogs.peek() == dialog) // found it
		{
			return true;
		}
		else
		// nope not at top
		{
			return false;
		}
	}

	/**
	 * Repaint the Canvas with a specified delay, using a timer to delay the
	 * repaint.
	 * 
	 * @param delay
	 *            int, the delay in millis before repainting the canvas
	 */
	public final void scheduleRepaint(int delay)
	{
		if (repaintTimer == null)
		{
			repaintTimer = new Timer();
		}

		repaintTimer.schedule(new TimerTask()
        {
			private final MainCanvas canvas;

			{
				canvas = MainCanvas.this;
			}

			public final void run()
			{
				canvas.repaint();
			}
		}, delay);
	}

	/**
	 * This is the main repainting routine of MainCanvas. It draws the banner,
	 * the title, the current view, any running slide transition and the top
	 * most modal dialog.
	 * 
	 * @param g
	 *            Graphics to paint on.
	 */
	public final void paint(Graphics g)
	{
        if (loading == true)
            return;
		try
		{
			int width = getWidth();
			int height = getHeight();

            // Both frames are created once, at the canvas size of the first paint, and are reused
            // for every later screen and transition.
            if (frameA == null)
            {
                // The buffering flag is read only once, together with the frame creation, so later
                // changes to the platform setting are not picked up here.
                doubleBuffered = MIDPMoblet.getInstance().isBuffering();

                frameA = Image.createImage(width, height);
                frameB = Image.createImage(width, height);

                graphicsA = frameA.getGraphics();
                graphicsB = frameB.getGraphics();
            }

            // Picks which offscreen frame receives the current view: an odd history depth
            // (lastFrame 0) draws into frameA, an even one into frameB. At depth 0 the result is
            // -1 in Java, so neither 1 nor 0 matches and frameA is used.
            int lastFrame = (historyDepth-1) % 2;

			Style st = Style.getStyle();

			// If banner show banner
			if (banner != null && view != null && view.allowsFocus() && st != null)
			{
				g.setColor(st.getColor("bannerbackground"));
                g.fillRect(0,0,width,banner.getHeight());
				g.drawImage(banner, width / 2, 0,
						Graphics.HCENTER | Graphics.TOP);
                if (st.getColor("bannerbackground") != st.getColor("border"))
                {
                    g.setColor(st.getColor("border"));
                    g.drawLine(0, banner.getHeight()-1, width, banner.getHeight()-1);
                }
				g.translate(0, banner.getHeight());
			}

			// if title, show title
			if (title != null && view != null && view.allowsWrap() && st != null)
			{
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.getDefaultFont().getSize());
				int titleHeight = font.getHeight();
				g.setColor(st.getColor("background"));
                g.fillRect(0,0,width,titleHeight);
				g.setFont(font);
				g.setColor(st.getColor("foreground"));
				this.titleHeight = titleHeight;
				if(font.stringWidth(title) > width)
				{
				    // Long titles scroll only when no slide is running and the previous paint
				    // finished normally; while a transition renders into a frame, painting is
				    // false and the title is skipped.
				    if (transition == 0 && painting == true)
                    {
                        view.drawMarqueeText(g, title, 0, 0, width, true);
                        view.scrollReset = true;
                        if (!hasDialogs())
                            MIDPMoblet.getInstance().getCanvas().scheduleRepaint(300);
                    }
				}
				else
                {
	                // Centres the title horizontally, e.g. width 176 and text width 100 start it
	                // at x = 88 - 50 = 38.
	                g.drawString(title, width / 2 - font.stringWidth(title) / 2, 0,
							Graphics.LEFT | Graphics.TOP);
                }
                if (st.getColor("background") != st.getColor("border"))
                {
                    g.setColor(st.getColor("border"));
                    g.drawLine(0, titleHeight-1, width, titleHeight-1);
                }			    
				g.translate(0, titleHeight);
			}
			
			// Refreshes the soft keys on every paint; setCommandSet returns early when the set and
			// depth are unchanged, so this is usually cheap.
			updateCommands();
			
			Image currentFrame = null;
            Graphics currentGraphics = null;
            
			switch(transition)
			{
			case 0: // no transition

                painting = true;

                // check and see if we need to render to the background
                if (lastFrame == 1)
                {
                    currentFrame = frameB;
                    currentGraphics = graphicsB;
                }
                else
                {
                    currentFrame = frameA;
                    currentGraphics = graphicsA;
                }

                if (view != null)
                {
                    // The view always renders into the current frame, even without double
                    // buffering, so that a later slide transition has a picture to slide.
                    view.paint(currentGraphics);
                    //if frame buffering is disabled, draw on screen instead
                    if (!doubleBuffered)
                    {
                        view.paint(g);
                    }
                }
                else
                {
                    currentGraphics.setColor(st.getColor("background"));
                    currentGraphics.fillRect(0, 0, width, height);
                }
                //only draw from offscreen buffer if double buffering is enabled
                if (doubleBuffered)
                {
                    g.drawImage(currentFrame, 0, 0, 0);
                }
					
				// If we have active dialogs lets show them
				if (dialogs.isEmpty() == false)
				{
                    updateCommands();
                    // Dialogs are drawn in screen coordinates, so the banner and title offsets are
                    // removed and the clip is widened to the whole canvas first.
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    g.setClip(0,0,width,height);
					
					Alert a = (Alert) dialogs.peek();
					a.paint(g);
				}
				break;
			case 1: // slide left to right
                // On the first step of a slide, the new view is rendered into its frame. painting
                // is cleared meanwhile so the title marquee does not schedule its own repaints
                // from inside this render.
                if (slideOffset == 0)
                {
                    painting = false;
                    if(lastFrame == 1)
                    {
                        view.paint(graphicsB);
                    }
                    else
                    {
                        view.paint(graphicsA);
                    }
                    painting = true;
                }

                // Each step moves one tenth of the width, so a 176-pixel screen slides 17 pixels
                // per frame and finishes in 11 frames, with the last step clamped to 176.
                slideOffset += (width / 10);
                slideOffset = slideOffset > width ? width : slideOffset;

                if(lastFrame == 1)
                {
                    // The outgoing frame is no longer drawn once it is fully off screen.
                    if (slideOffset != width)
                        g.drawImage(frameA, -slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(frameB, width-slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    if (slideOffset != width)
                        g.drawImage(frameB, -slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(frameA, width-slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                }

                // At the end of a slide the transition is cleared, which allows input again in
                // handleCommand.
                if (slideOffset == width)
                {
                    transition = 0;
                    slideOffset = 0;
                }

                // Repaints right away, so the slide animates as fast as the device can paint.
                scheduleRepaint(0);
				break;
			case 2: // slide right to left
                if (slideOffset == 0)
                {
                    painting = false;
                    if(lastFrame == 1)
                    {
                        view.paint(graphicsB);
                    }
                    else
                    {
                        view.paint(graphicsA);
                    }
                    painting = true;
                }

                slideOffset += (width / 10);
                slideOffset = slideOffset > width ? width : slideOffset;

                // This is the reverse of case 1: the old frame moves right and the new frame comes
                // in from the left edge.
                if(lastFrame == 0)
                {
                    if (slideOffset != width)
                        g.drawImage(frameB, slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(frameA, -width+slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    if (slideOffset != width)
                        g.drawImage(frameA, slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(frameB, -width+slideOffset, 0, Graphics.LEFT | Graphics.TOP);
                }

                if (slideOffset == width)
                {
                    transition = 0;
                    slideOffset = 0;
                }

                scheduleRepaint(0);
				break;
			}

			// undo the banner offset
			if (banner != null && view != null && view.allowsFocus())
			{
				g.translate(0, 0 - banner.getHeight());
			}
			// undo the title offset
			if (title != null && view != null && view.allowsWrap())
			{
				// Uses the title height stored at the last title paint.
				g.translate(0, -getTitleHeight());
			}

            if (MIDPMoblet.getInstance().debug)
            {
                g.clipRect(0,0,getWidth(),g.getFont().getHeight());

                g.setColor(0xffffff);
                g.fillRect(0,0,getWidth(),g.getFont().getHeight());
                g.setColor(0x000000);

                g.drawString(MIDPMoblet.getInstance().toString(), 0, 0, Graphics.LEFT|Graphics.TOP);
            }

		}
		catch (Throwable e)
		{
            // Every paint error is only logged, so a failing view never stops the UI thread.
            System.out.println(e.getClass().getName() + ":" + e.getMessage());
		}
	}

	/**
	 * Update the commands in use for this screen and any modal dialogs that may
	 * be active.
	 */
	private synchronized void updateCommands()
	{
		// The top dialog's commands take priority over the view's. Views that are not KeyHandlers
		// leave the current soft keys in place.
		if (dialogs.isEmpty() == false)
		{
			setCommandSet(((Alert) dialogs.peek()).getInteractionFlags());
		}
		else if(view instanceof KeyHandler)
		{
			setCommandSet(((KeyHandler) view).getInteractionFlags());
		}
	}

	/**
	 * Called when a command is issued on this canvas. This method will then
	 * convert the java command back into our internal commands.
	 * 
	 * @param c
	 *            Command, the java Command that was issued.
	 * @param d
	 *            Displayable, the java Component that the Command was issued to.
	 */
	public final void commandAction(Command c, Displayable d)
	{
        // Maps soft-key commands to the internal command codes that showCommand and hideCommand
        // also use.
        if (c == backCommand)
        {
            // With back disabled by the screen's showback attribute, the Back command is ignored
            // even if it is still showing.
            if (backEnabled)
				handleCommand(1024);
        }
		else if (c == cancelCommand)
		{
			handleCommand(512);
		}
		else if (c == changeCommand)
		{
			handleCommand(64);
		}
		else if (c == doneCommand)
		{
			handleCommand(13);
		}
		else if (c == exitCommand)
		{
			handleCommand(2048);
		}
		else if (c == okCommand)
		{
			handleCommand(32);
		}
		else if (c == selectCommand)
		{
			handleCommand(16);
		}
		else if (c == homeCommand)
        {
            handleCommand(4096);
        }
		else if (c == deleteCommand)
		{
			handleCommand(128);
        }
	}

	/**
	 * Converts key presses into internal commands.
	 * 
	 * @param keyCode
	 *            int the code of the key pressed.
	 */
	public final void keyPressed(int keyCode)
	{
        try
        {
            //convert keycodes to key identifiers
            switch (keyCode)
            {
                //number keys
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // Digit keys fall through to handleCommand with their raw key code.
                    break;

                //'?' is ignored
                case 0x3f:
                    return;

                //'*' cycles the info mode
                case Canvas.KEY_STAR:
                    MIDPMoblet.nextInfoMode();
                    scheduleRepaint(0);
                    break;

                //all other key pressed
                default:
                    switch (getGameAction(keyCode))
                    {
                        // Navigation
                        case Canvas.UP:
                            handleCommand(210);
                            return;
                        case Canvas.DOWN:
                            handleCommand(211);
                            return;
                        case Canvas.RIGHT:
                            // When the platform catches key releases, RIGHT and FIRE are handled
                            // in keyReleased instead, so they do not fire twice.
                            if (!MIDPMoblet.getInstance().isCatchKeyReleased())
                                handleCommand(213);
                            return;
                        case Canvas.LEFT:
                            handleCommand(212);
                            return;
                        case Canvas.FIRE:
                            if (!MIDPMoblet.getInstance().isCatchKeyReleased())
                                handleCommand(256);
                            return;
                        default: // Default Mapping
                        {
                            handleCommand(keyCode);
                            return;
                        }
                    }
            }
            handleCommand(keyCode);
        }
        catch(Exception e)
        {
            // key handling errors are ignored
        }
	}

	public final void keyReleased(int keyCode)
	{
		// Only RIGHT and FIRE are acted on at release; other keys were already handled on press.
		if (MIDPMoblet.getInstance().isCatchKeyReleased() == true)
		{
		try
		{
			switch (getGameAction(keyCode))
			{
				// Navigation
				case Canvas.FIRE:
					handleCommand(256);
					break;
				case Canvas.RIGHT:
					handleCommand(213);
					break;
				default:
					break;

			}
		}
		catch(Exception e)
		{
			
		}
		}
	}

	/**
	 * Adds a command to the list of available commands.
	 * 
	 * @param i
	 *            int a bitMask value of the command to add.
	 */
	private void showCommand(int i)
	{
		switch (i)
		{
			case 16:
				addCommand(selectCommand);
				break;
			case 1024:
                if (backEnabled)
				    addCommand(backCommand);
				break;
			case 32:
				addCommand(okCommand);
				break;
			case 64:
				addCommand(changeCommand);
				break;
			case 13:
				addCommand(doneCommand);
				break;
			case 2048:
				addCommand(exitCommand);
				break;
			case 512:
				addCommand(cancelCommand);
				break;
			case 4096:
				addCommand(homeCommand);
				break;
            case 128:
                addCommand(deleteCommand);
                break;
		}
	}

	/**
	 * Removes a command to the list of available commands.
	 * 
	 * @param i
	 *            int a bitMask value of the command to remove.
	 */
	private void hideCommand(int i)
	{
		switch (i)
		{
			case 16:
				removeCommand(selectCommand);
				break;
			case 1024:
				removeCommand(backCommand);
				break;
			case 32:
				removeCommand(okCommand);
				break;
			case 64:
				removeCommand(changeCommand);
				break;
			case 13:
				removeCommand(doneCommand);
				break;
			case 2048:
				removeCommand(exitCommand);
				break;
			case 512:
				removeCommand(cancelCommand);
				break;
			case 4096:
				removeCommand(homeCommand);
				break;
            case 128:
                removeCommand(deleteCommand);
                break;
		}
	}

	public final int getBannerHeight()
	{
		if (banner == null)
		{
			return 0;
		}
		else
		{
			return banner.getHeight();
		}
	}

	public final int getTitleHeight()
	{
		if (title == null)
		{
			return 0;
		}
		else
		{
			return titleHeight;
		}
	}

    /**
	 * Sets the current active command set for display on this canvas.
	 * 
	 * @param commandPair
	 *            int bitmask of the commands to display.
	 */
	private void setCommandSet(int commandPair)
    {
        // Sets include Back, Home or Exit depending on historyDepth, so they must be rebuilt when
        // the depth changes even if the set itself is the same.
        if (commandPair == lastCommand && lastCommandDepth == historyDepth)
        {
            return;
        }

        lastCommand = commandPair;
        lastCommandDepth = historyDepth;

		// Every command is removed before the new set is added, so nothing from the previous
		// screen remains.
		hideCommand(16);
		hideCommand(64);
		hideCommand(13);
		hideCommand(1024);
		hideCommand(512);
		hideCommand(2048);
		hideCommand(32);
		hideCommand(4096);
        hideCommand(128);

        // Sets that set keyAll (OK, Done, and the Cancel combinations) never get the Home command.
        boolean keyAll = false;

        switch(commandPair)
        {
            // Set 0 shows nothing while a dialog is open. On the root page it shows Exit, plus
            // Select on triple-menu devices; deeper pages show Back.
            case 0:
                if (dialogs.isEmpty())
                {
                    if (historyDepth == 1)
                    {
                        showCommand(2048);
                        if (MIDPMoblet.getInstance().isTripleMenus()) {
                            showCommand(16);
                        }
                        break;
                    }
                    showCommand(1024);
                }
                break;
            case 13:
                if (MIDPMoblet.getInstance().isTripleMenus()) {
                    showCommand(16);
                }
                showCommand(13);
                keyAll = true;
                break;
            case 16:
                if (historyDepth == 1)
                {
                    showCommand(2048);
                }
                else
                {
                    showCommand(1024);
                }
                showCommand(16);
                break;
            case 29:
                showCommand(13);
                showCommand(16);
                break;
            case 32:
                showCommand(32);
                keyAll = true;
                break;
            case 64:
                if (historyDepth == 1)
                {
                    showCommand(2048);
                }
                else
                {
                    showCommand(1024);
                }
                showCommand(64);
                break;
            case 77:
                showCommand(64);
                showCommand(13);
                break;
            case 128:
                if (historyDepth == 1)
                {
                    showCommand(2048);
                }
                showCommand(128);
                // falls through to also show exit
            case 2048:
                showCommand(2048);
                break;
            case 512:
                // Cancel alone returns before the Home check, so it never shows Home.
                showCommand(512);
                return;
            case 528:
                showCommand(512);
                showCommand(16);
                keyAll = true;
                break;
            case 544:
                showCommand(32);
                showCommand(512);
                keyAll = true;
                break;
            case 8192:
                //do nothing at all, this set shows no commands
                break;
            default:
                // Any command set not listed here is rejected. The exception reaches paint, which
                // only logs it.
                throw new RuntimeException("Invalid Command Pair");
        }

        // Home is offered only below the root page.
        if (historyDepth > 1 && !keyAll && commandPair != 8192)
        {
            showCommand(4096);
        }
	}

	/**
	 * This is a routine used by the application to request that a screen be
	 * loaded given the appropriate DOM element id. This is used for internal app
	 * loads.
	 * 
	 * @param id
	 *            int the element id to load.
	 * @param doc
	 *            Document the document to take the element from.
	 * @param transition the transition to play
	 */
	public final void loadScreen(int id, final Document doc, int transition) throws IOException
	{
        // While loading is true, paint returns immediately, so a half-built screen is never drawn.
        // setView clears the flag.
        loading = true;
		title = null;
		banner = null;

		int[] children;
		// seek and children are taken together under the document lock so another thread cannot
		// move the document between them.
		synchronized (doc)
		{
			doc.seek(id);
			children = doc.getChildren(id);
		}
		String showBack = doc.getAttribute(id, "showback");
        backEnabled = true;
        // Back shows by the screen's showback, so the next set is built anew.
        lastCommand = -1;
		if(showBack != null && showBack.equals("false"))
		{
            backEnabled = false;
		}

		try
		{
			// Children are applied in document order, so with several form, list or textarea tags the
			// last one becomes the view.
			for (int i = 0; i < children.length; i++)
			{
				int child = children[i];
				String tag = doc.getName(child);
				if (tag.equals("banner"))
				{
					String resource = doc.getAttribute(child, "resource");
					banner = MIDPMoblet.getInstance().loadImage(resource);
				}
				else if (tag.equals("form") || tag.equals("list"))
				{
					view = createForm(child, doc);
				}
				else if (tag.equals("textarea"))
				{
					view = createForm(child, doc);
				}
				else if (tag.equals("title"))
				{
					String label = doc.getAttribute(child, "label");
					title = label;
				}
			}
		}
		catch (RuntimeException e)
		{
			// A screen that fails to load leaves paint free to draw again.
			loading = false;
			throw e;
		}

		// A screen with no form child keeps the previous view.
		setView(view, transition);
	}


	public final void setView(ScrollList v, int trans)
	{
        transition = trans;
		view = v;
        if (trans == 0)
		{
			updateCommands();
		}

        loading = false;
		scheduleRepaint(0);
	}
	
	/**
	 * If any queued dialog has type 2, 3 or 5, the whole stack is cleared and that dialog is
	 * returned, so it replaces the one being pushed.
	 */
	private Alert findBlockingDialog()
	{
		for(int i = 0; i < dialogs.size(); i++)
		{
			Alert a = (Alert)dialogs.elementAt(i);
			int type = a.type;
			if (type == 2 || type == 5 || type == 3)
			{
				dialogs.removeAllElements();
				return a;
			}
		}

		return null;
	}
	

	/**
	 * Push a dialog onto the display queue. This will create a new
	 * modal dialog.
	 * 
	 * @param d
	 *            Dialog, the modal dialog to display on the screen.
	 */
	public final void pushDialog(Alert d)
	{
		if (d == null)
		{
			return; // bad param
		}

        Alert a = findBlockingDialog();
        if (a != null)
        {
            d = a;
        }
		
		// pushDialog blocks the calling thread until the dialog is released or times out, except
		// for type 4, so it must not be called from the event thread.
		synchronized (d) // Prevent others from waiting at the same time
		{
			dialogs.push(d);
			scheduleRepaint(0);

			if(d.type == 4)
			{
				return;
			}
			// Timed dialogs remove themselves after their timeout. Type 3 and dialogs with timeout
			// -1 wait for notifyAll from handleCommand.
			if (d.type != 3 && d.timeout != -1)
			{
				try
				{
					d.wait(d.timeout); // wait for the timeout, then drop the dialog
					removeDialog(d);
				}
				catch (InterruptedException ie)
				{
				}
			}
			else
			{
				try
				{
					d.wait(); // wait until the dialog is released
				}
				catch (InterruptedException ie)
				{
				}
			}
		}

	}

	/**
	 * Remove a modal dialog from the stack, this call is normally made after a
	 * dialog is acknowledged or released.
	 * 
	 * @param d
	 *            Dialog, the dialog to release.
	 */
	public final void removeDialog(Alert d)
	{
		while(dialogs.removeElement(d));
		scheduleRepaint(0);
	}

	/**
	 * Returns if we are transitioning or not, false if not.
	 * 
	 * @return boolean, false if not transitioning true if transitioning.
	 */
	public final boolean isTransitioning()
	{
		if (transition != 0)
			return true;
		return false;
	}

	/**
	 * Create a Form from a Doc element.
	 * 
	 * @param el
	 *            int the doc id of a list or form.
	 * @param d
	 *            Document the doc that owns the type.
	 * @return FormCanvas the converted form.
	 */
	private FormCanvas createForm(int el, Document d)
	{
        currentForm = new FormCanvas();
		currentForm.loadItem(el, d);
		return currentForm;
	}

    public static void setBusy(boolean b)
    {
        busy = b;
    }

    public static boolean isBusy()
    {
        return busy;
    }

	/**
	 * Handle a command from either a keypress or a menu action this will handle
	 * all the routing of actions to and from the internal canvas that handles
	 * them, this method is thread safe by using synchronized.
	 * 
	 * @param i
	 *            int the keycode representing the command to run.
	 */
	private synchronized void handleCommand(int i)
	{
		// Dialog handler, gets everything except exit
        if (i != 2048 && dialogs.isEmpty() == false)
        {
			Alert d = (Alert) dialogs.peek();
            d.handleKey(i);
			switch(i)
			{
			case 32:
			case 512:
                if (d != null)
                {
					synchronized(d)
					{
						removeDialog(d);
						d.notifyAll();
					}
                }
                break;
            default:
                break;
			}
			return;
		}

        // Input is dropped while a navigation is running or a slide animates.
        if(isBusy() || transition != 0) // Block all input while busy or transitioning
		{
			return;
		}

        KeyHandler kh = null;
        if (view != null)
        {
            // The view must be a KeyHandler; any other ScrollList would cause a ClassCastException
            // here, which keyPressed swallows.
            kh = (KeyHandler) view;
        }

        // Handle the core stuff like quit commands
		switch(i)
		{
            case 2048:
            {
                if (MIDPMoblet.confirmExit)
                {
                    ActionRunner.scheduleTask(new ExitConfirmTask());
                    return;
                }
				MIDPMoblet.getInstance().exit();
                return;
            }

            case 4096:
            {
                openIndexPage(true);
                return;
            }

            default:
            {
                // back and left are ignored when back is disabled
                if (i != 212 && i != 1024 || backEnabled)
                {
                    if (kh != null)
                        kh.handleKey(i);
                }
                break;
            }
        }
    }

    public static void openIndexPage(boolean replace)
    {
        Document manifest = Document.load("mil.manifest");
		synchronized(manifest)
		{
			manifest.rewind();
			manifest.enter();
			String index = manifest.getAttribute("index");
			
			// setBusy(true) blocks input until the navigation task resets it, as BackAction does
			// in its finally block.
			setBusy(true);
			if(replace)
			{
				ActionRunner.scheduleTask(new NavigationAction(index, 2));
			}
			else
			{
				ActionRunner.scheduleTask(new NavigationAction(index, 0));
			}
		}
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(String s)
    {
        title = s;
    }

	public final void pushHistory(String screenId)
    {
        // History capacity doubles when full, for example 10 to 20, keeping existing entries.
        if(historyDepth == history.length)
        {
            String[] newHistory = new String[history.length*2];
            System.arraycopy(history, 0, newHistory, 0, historyDepth);

            history = newHistory;
        }
        history[historyDepth] = screenId;
        historyDepth++;
    }

    public final NodeRef popHistory()
	{
		// There is no underflow check; calling this at depth 0 would index -1.
		historyDepth--;
        String screenId = history[historyDepth];
        NodeRef ref = MIDPMoblet.getInstance().getStore().getEntry(screenId);
        history[historyDepth] = null;
        return ref;
	}

    public final NodeRef rewindTo(String screenId)
    {
        boolean found = false;
        // Unwinds history until the screen is found, keeping the matched entry on top. The root
        // entry at index 0 is never removed.
        while(historyDepth > 1 && !found)
        {
            historyDepth--;
            if (history[historyDepth].equals(screenId))
            {
                historyDepth++;
                found = true;
            }
            else
            {
                history[historyDepth] = null;
            }
        }
        // If the target was not found, the root page is kept and the target is pushed above it, so
        // the depth becomes 2.
        if (historyDepth == 1 && !history[historyDepth-1].equals(screenId))
        {
            // not found, keep the root page and push the target above it
            pushHistory(screenId);
        }

        return MIDPMoblet.getInstance().getStore().getEntry(screenId);
    }

    public final NodeRef getPrevious()
    {
        return getHistoryEntry(1);
    }

    /**
     * depth 1 is the current top, 2 the one below it. At depth 0 the root slot is returned
     * whatever depth is asked for.
     */
    public final NodeRef getHistoryEntry(int depth)
    {
        if (historyDepth <= 0)
        {
            return MIDPMoblet.getInstance().getStore().getEntry(history[0]);
        }
        else
        {
            return MIDPMoblet.getInstance().getStore().getEntry(history[historyDepth - depth]);
        }
    }

    /**
     * Clearing resets the depth but keeps the grown array size.
     */
    public final void clearHistory()
    {
        historyDepth = 0;
        for(int i = 0; i < history.length; i++)
        {
            history[i] = null;
        }
    }
}
