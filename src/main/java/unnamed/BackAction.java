package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

/**
 * This is a back action that occurs when the user selects a back menu item. 
 *
 */
public final class BackAction extends Action
{
	public BackAction()
	{
		super();
	}

	/**
	 * Pop the last doc from the back stack and go to it.
	 */
	public final void execute() throws Exception
    {
        try
        {
            MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
            // On the root page there is nothing to go back to, so only the status is set.
            if (canvas.historyDepth > 1)
            {
                NodeRef ref = canvas.getPrevious();

                if (ref != null)
                {
                    int el = ref.index;
                    Document d = ref.document;
                    NodeRef backRef;

                    // Do the on back before removing the previous entry
                    MIDPMoblet.getInstance().getStore().processCommaList(d.getAttribute(el, "flush"));

					String backServices = d.getAttribute("backservice");
					// If processActions returns false, the back navigation stops, history stays
					// unchanged and the current screen is shown again; busy is still cleared in the
					// finally block.
					if(!processActions(d.getAttribute("onbackservice"), backServices))
					{
						canvas.loadScreen(el, d, 0);
						return;
					}

                    MIDPMoblet.getInstance().getStore().setProperties(d.getAttribute(el, "onback"));

                    // The previous is where we need to go
                    backRef = canvas.getPrevious();
                    Document bd = backRef.document;

                    // They have overridden our back condition
                    String back = bd.getAttribute("backtarget");
                    if (back != null)
                    {
                        // They do so go to the desired document they want
                        ref = canvas.rewindTo(back);
                    }
                    else
                    {
                        // Get the cached version of the one under us
                        ref = canvas.getHistoryEntry(2);

                        // Do the pop so the ref is now set to get the new page
                        canvas.popHistory();
                    }
                }
                else
                {
                    // Get the cached version of the one under us
                    ref = canvas.getHistoryEntry(2);

                    // Do the pop so the ref is now set to get the new page
                    canvas.popHistory();
                }
            
				// Go back, sliding right to left
                int el = ref.index;
                Document d = ref.document;
                // With el equal to -1, no screen is loaded, yet its children are still read below.
                if (el != -1)
                    MIDPMoblet.getInstance().getCanvas().loadScreen(el, d, 2);

                // Make sure we set all vars we need to
                int[] varElements = d.getChildren(el);
                for(int i = 0; i < varElements.length; i++)
                {
                    int varElement = varElements[i];
                    if(d.getName(varElement).equals("var"))
                    {
                        String name = d.getAttribute(varElement, "name");
                        String val = d.getAttribute(varElement, "value");

                        MIDPMoblet.getInstance().getStore().putObject(name, val);
                    }
                }
            }
            setStatus(4, null);
        }
        finally
        {
            // Always clears busy, even on an exception, so input is not left blocked.
            MainCanvas.setBusy(false);
        }
    }
}
