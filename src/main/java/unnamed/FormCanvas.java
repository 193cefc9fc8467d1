/*
 * Draws a scrollable form of document items (choices, text, actions, options, text inputs, date
 * pickers, currency inputs) and turns key presses into focus moves, value edits and scheduled
 * navigation; when itemTitle is "textarea" it instead parses one item's marked-up text and draws
 * it word-wrapped. paint fixes the layout once, then renderItems draws from topIndex, writing each
 * row's height back into itemHeights, which heightBefore sums for every scroll calculation.
 * scrollPosition is a pixel offset, negative once the view has scrolled down, and both painting
 * and the key handlers read and change it. loadItem drops the parsed text so the next paint
 * rebuilds it.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FormCanvas extends ScrollList implements KeyHandler {
    /**
     * Pixel height of one row (font height plus half), set in the first paint pass; paintItemRow
     * sizes the white currency box from it as lineHeight - 5.
     */
    private int lineHeight = 0;
    /**
     * True while a choice with more than three children is shown as its own list of options;
     * option rows then lose their ">" marker, select goes back instead of navigating, and
     * getInteractionFlags returns 528.
     */
    public boolean popupOpen = false;
    /**
     * Pixels moved per scroll key press: one font line plus one pixel, refreshed on every
     * renderItems call, so it is 0 until the first paint.
     */
    private int scrollStep = 0;
    /**
     * TextBox opened for a textinputitem; it stays set until the next key of the done/back group
     * reads its text and clears it.
     */
    public TextBox editor = null;
    /**
     * Characters after which paintWrappedText may end a line; the break lands just after the
     * character, so it stays on the upper line.
     */
    public final char[] wordBreaks = new char[] {' ', '.', ';', '-', ':', '/', '?', '!'};
    /**
     * Screen height minus banner and title, set in the first paint pass; moveFocusUp and
     * moveFocusDown compare item edges against it.
     */
    private int viewHeight = 0;
    /**
     * Document cursor of the loaded item, where the "topItem" attribute records topIndex so the
     * scroll position can be restored.
     */
    public int topItemId = -1;
    /**
     * Height of the band at the top of the text area that paintWrappedText fills with the
     * background colour before drawing text.
     */
    public int firstVisible = 0;
    /**
     * All text of the text area joined end to end; null means it has to be parsed again, which
     * loadItem forces.
     */
    public char[] textBuffer = null;
    /**
     * Triples of (start in textBuffer, length, style flags) per text run; the flags give the font
     * for the next run and whether a line break follows this one.
     */
    public int[] lineData = null;
    /**
     * Count of ints used in lineData, three per run, not a count of lines.
     */
    public int lineCount = 0;

    /**
     * Returns to the unmeasured state: visibleLines -1 makes the next paint repeat the first pass,
     * and topIndex -1 makes renderItems draw no rows.
     */
    private synchronized void reset() {
        this.focusIndex = -1;
        this.itemIds = null;
        this.visibleLines = -1;
        this.popupOpen = false;
        this.scrollPosition = 0;
        this.topIndex = -1;
    }

    /**
     * Counts the items from index on that are at least partly inside the view, the first one
     * crossing the bottom included. Example: heights 30,30,30,30, viewHeight 100, scrollPosition
     * 0, index 0: running bottoms 30, 60, 90 fit, the fourth reaches 120 and is counted, so 4 is
     * returned.
     */
    private int countItemsFrom(final int index) {
        // An empty form has no rows to count.
        if (this.itemHeights.length == 0) return 0;
        int offset;
        // offset is the item's top in view coordinates; an item already reaching the bottom counts
        // as the only visible one.
        if ((offset = this.heightBefore(index) + this.scrollPosition) + this.itemHeights[index] < this.viewHeight && index != this.itemHeights.length) {
            int visibleCount = 1;
            int runningHeight = this.heightBefore(index) + this.itemHeights[index] + this.scrollPosition;
            for (int i = index + 1; i < this.itemHeights.length; ++i) {
                // The item that crosses the bottom edge is still partly shown, so it is counted
                // before the loop stops.
                if (runningHeight + this.itemHeights[i] >= this.viewHeight) {
                    ++visibleCount;
                    break;
                }
                runningHeight += this.itemHeights[i];
                ++visibleCount;
            }
            return visibleCount;
        }
        // The starting item alone fills or passes the view.
        return 1;
    }

    @Override
    public final synchronized void paint(final Graphics g) {
        try {
            // Nothing is drawn until loadItem has filled itemIds.
            if (this.itemIds == null) return;
            // A stored topIndex with no scroll yet aligns the view so that item's top sits at the
            // top edge; heightBefore gives its offset.
            if (this.scrollPosition == 0 && this.topIndex != -1) {
                this.scrollPosition = -this.heightBefore(this.topIndex);
            }
            // Rows can be drawn partly outside the screen, so the clip is reset to the whole
            // screen first.
            g.setClip(0, 0, ScrollList.screenWidth, ScrollList.screenHeight);
            final int fontHeight = UiFonts.getLineHeight();
            // visibleLines == -1 marks that the layout has not been measured yet; reset() sets it
            // again. The first pass measures every item height and gives contentHeight.
            if (this.visibleLines == -1) {
                // A row is one and a half font lines, e.g. a 12 px font gives 18.
                this.lineHeight = fontHeight + fontHeight / 2;
                // The view is what is left below the banner and title of the main canvas.
                this.viewHeight = ScrollList.screenHeight - (MIDPMoblet.getInstance().getCanvas().getBannerHeight() + MIDPMoblet.getInstance().getCanvas().getTitleHeight());
                // visibleLines becomes the number of full lines that fit in the view, for example
                // 200 px view / 18 px line = 11.
                this.visibleLines = Math.abs(this.viewHeight / this.lineHeight);
                // The measuring pass draws from item 0 with scrollPosition as it is, and its
                // returned bottom edge becomes contentHeight, which the text area's down key
                // compares with the view.
                this.contentHeight = this.renderItems(g, true);
            }
            // The second pass draws over the first, now with the row heights the first pass
            // stored.
            this.renderItems(g, false);
            this.paintScrollBar(g);
        } catch (final Throwable e) {
            // Any failure while painting is printed and the frame is left as drawn so far, so one
            // bad item cannot break the paint call.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Draws either the form rows or the text area and returns the bottom edge of what it drew, in
     * view pixels. Each row's measured height is stored back into itemHeights, so later scroll
     * maths uses the heights from the most recent paint.
     */
    private int renderItems(final Graphics g, final boolean calculateHeight) {
        int endIndex;
        int startIndex;
        if (calculateHeight) {
            startIndex = 0;
            endIndex = this.countItemsFrom(0) - 1;
        } else {
            // In normal painting only the items from the scrolled-to topIndex down to the
            // bottom of the view are drawn.
            startIndex = this.topIndex;
            endIndex = this.topIndex + this.countItemsFrom(startIndex) - 1;
        }
        // The background is cleared before either kind of content is drawn.
        this.paintBackground(g);
        this.scrollStep = UiFonts.getLineHeight() + 1;
        int yPos;
        if (!this.itemTitle.equals("textarea")) {
            // Without a top item the form has no rows to draw, so 0 is returned after the
            // background.
            if (this.topIndex == -1) {
                return 0;
            }
            g.setFont(UiFonts.boldFont);
            yPos = 0;
            for (int i = startIndex; i <= endIndex; ++i) {
                // Each row's y comes from the summed heights above it plus the scroll offset, not
                // from the previous row's end.
                yPos = this.heightBefore(i) + this.scrollPosition;
                String value = null;
                boolean isEditable = false;
                // Guards against countItemsFrom reaching past the ids when itemHeights is longer
                // than itemIds.
                if (i >= this.itemIds.length) {
                    return yPos;
                }
                final int item = this.itemIds[i];
                final String elementName = this.source.getName(item);
                final String label = this.source.getAttribute("label");
                String icon = this.source.getAttribute("icon");
                final String activeIcon = this.source.getAttribute("activeicon");
                final int width = MIDPMoblet.getInstance().getCanvas().getWidth();
                final boolean isHighlighted;
                // The focused row switches to its activeicon when one is set.
                if ((isHighlighted = (this.focusIndex == i)) && activeIcon != null) {
                    icon = activeIcon;
                }
                AnimatedImage iconImage = null;
                if (icon != null) {
                    iconImage = AnimatedImage.load(icon);
                }
                // A choice shows the label of its selected child; when no child is marked
                // selected, the first child is marked selected in the document during painting, so
                // later reads see it.
                if (elementName.equals("choiceitem")) {
                    isEditable = true;
                    final int[] children = this.source.getChildren(item);
                    int selectedChoice = -1;
                    for (int j = 0; j < children.length; ++j) {
                        final int selected;
                        final String selectedValue = this.source.getAttribute(selected = children[j], "selected");
                        if (selectedValue != null && selectedValue.equals("true")) {
                            selectedChoice = selected;
                            break;
                        }
                    }
                    if (selectedChoice == -1 && children.length > 0) {
                        selectedChoice = children[0];
                        this.source.setAttribute(selectedChoice, "selected", "true");
                    }
                    if (selectedChoice != -1) {
                        value = this.source.getAttribute(selectedChoice, "label");
                    }
                } else {
                    if (elementName.equals("textitem")) {
                        value = this.source.getAttribute(item, "value");
                    }
                    else {
                        if (elementName.equals("actionitem")) {
                            // Action rows show ">" as the value, hinting that selecting them moves
                            // on.
                            value = ">";
                        } else if (elementName.equals("option")) {
                            if(!this.popupOpen)
                                value = ">";
                        }
                        else if (elementName.equals("textinputitem")) {
                            isEditable = true;
                            value = this.source.getAttribute(item, "value");
                            final String constraints = this.source.getAttribute(item, "constraint");
                            // Password values are masked with one "*" per character, e.g. "abc"
                            // becomes "***".
                            if (constraints != null && constraints.indexOf("password") != -1 && value != null) {
                                final int valueLength = value.length();
                                value = "";
                                for (int j = 0; j < valueLength; ++j) {
                                    value = value + "*";
                                }
                            }
                        } else if (elementName.equals("datepickeritem") || elementName.equals("currencyinputitem")) {
                            isEditable = true;
                            value = this.source.getAttribute(item, "value");
                        }
                    }
                }
                try {
                    if (elementName.equals("textitem")) {
                        // Text items pass their last height, which is 0 before the first measure,
                        // so paintTextItem measures the label then.
                        this.itemHeights[i] = this.paintTextItem(g, this.itemHeights[i], label, value, iconImage, isHighlighted, isEditable, yPos, width - this.scrollBarWidth);
                    }
                    else {
                        // Other rows leave room for the scroll bar only when needsScrolling says
                        // one is shown.
                        final int rowWidth = this.needsScrolling() ? (width - this.scrollBarWidth) : width;
                        this.itemHeights[i] = this.paintItemRow(elementName, g, label, value, iconImage, isHighlighted, isEditable, yPos, rowWidth);
                    }
                    yPos += this.itemHeights[i];
                }
                catch (Exception e) {e.printStackTrace();}
            }
            return yPos;
        }
        yPos = 0;
        int lineOffset;
        // The text starts a quarter line down, and scrolling up past the top is capped so the text
        // never starts lower than that.
        if ((lineOffset = this.scrollStep / 4 + this.scrollPosition) > this.scrollStep / 4) {
            lineOffset = this.scrollStep / 4;
        }
        final int textValueHeight = this.paintWrappedText(g, ScrollList.screenWidth - this.scrollBarWidth, lineOffset, this.itemIndex, this.source);
        // Half a line of margin is added to the height of the wrapped text.
        yPos += this.scrollStep / 2 + textValueHeight;
        return yPos;
    }

    /**
     * Loads the item into the list, then records where it sits in the document so handleKey can
     * save topIndex under it.
     */
    @Override
    public final synchronized void loadItem(final int index, final Document source) {
        super.loadItem(index, source);
        // seek moves the document's shared cursor, so the read of cursor is kept under the
        // document's lock.
        synchronized (source) {
            source.seek(index);
            this.topItemId = source.cursor;
        }
        // Clearing these makes the text area parse and measure its content again on the next
        // paint.
        this.contentHeight = 0;
        this.textBuffer = null;
        this.lineCount = 0;
    }

    /**
     * Handles one key for the form, or passes it to handleTextAreaKey for text areas; nothing
     * happens while MainCanvas reports busy. itemIndex is the document id of the focused row, not
     * its position in the list.
     */
    public final void handleKey(final int key) {
        if (MainCanvas.isBusy()) return;
        final int itemIndex = this.getFocusedItem();
        if (this.itemTitle.equals("textarea")) {
            this.handleTextAreaKey(key);
            return;
        }
        switch (key) {
            // Key 210 moves focus up and key 211 moves it down.
            case 210: {
                this.moveFocusUp();
                break;
            }
            case 211: {
                this.moveFocusDown();
                break;
            }
            // Done/back group: an open editor is closed and its text saved to "value", except with
            // key 512, which drops the text.
            case 13:
            case 212:
            case 512:
            case 1024: {
                if (this.editor != null) {
                    MIDPMoblet.getInstance().getDisplay().setCurrent(MIDPMoblet.getInstance().getCanvas());
                    if (key != 512) {
                        final String newValue = this.editor.getString();
                        this.source.setAttribute(itemIndex, "value", newValue);
                    }
                }
                this.resetScrollState();
                // At history depth 1 there is no earlier screen, so the Back handling stops here
                // once the editor is closed.
                if (MIDPMoblet.getInstance().getCanvas().historyDepth == 1) {
                    this.editor = null;
                    break;
                }
                // The focused row is marked selected, and topIndex is stored on the item unless an
                // option popup is closing, so the form can reopen at the same scroll.
                if (this.itemIds.length > 0 && itemIndex != -1) {
                    final String elementName;
                    if ((elementName = this.source.getName(itemIndex)).equals("actionitem") || elementName.equals("choiceitem") || elementName.equals("textinputitem") || elementName.equals("datepickeritem") || elementName.equals("textitem") || (elementName.equals("option") && !this.popupOpen)) {
                        this.selectItem(this.itemIds[this.focusIndex]);
                    }
                    if (!elementName.equals("option") || !this.popupOpen) {
                        this.source.setAttribute(this.topItemId, "topItem", new Integer(this.topIndex).toString());
                    }
                }
                // When the key only closed the editor, editor is still set here, so the form stays
                // and no BackAction is scheduled.
                if (this.editor == null) {
                    this.reset();
                    ActionRunner.scheduleTask(new BackAction());
                }
                this.editor = null;
                break;
            }
            // Select group: marks the focused row selected and acts on its kind.
            case 213:
            case 16:
            case 64:
            case 256: {
                // A form with no focusable item has nothing to select.
                if (itemIndex == -1) {
                    break;
                }
                this.resetScrollState();
                ScrollList.resetMarqueeOffset();
                final String elementName = this.source.getName(itemIndex);
                // The scroll is saved before any navigation so coming back restores it.
                this.source.setAttribute(this.topItemId, "topItem", new Integer(this.topIndex).toString());
                final int focusedItem = this.itemIds[this.focusIndex];
                this.selectItem(focusedItem);
                if (elementName.equals("choiceitem")) {
                    final int[] children;
                    final int numChildren;
                    // More than three children opens them as a popup list that replaces this
                    // form's items; the focus is busy until the NavigationAction runs.
                    if ((numChildren = (children = this.source.getChildren(itemIndex)).length) > 3) {
                        this.reset();
                        this.popupOpen = true;
                        this.loadItem(itemIndex, this.source);
                        MainCanvas.setBusy(true);
                        ActionRunner.scheduleTask(new NavigationAction(this, 1));
                        break;
                    }
                    // Three or fewer children cycle in place: the selected child is cleared and
                    // the next one is marked, wrapping to the first. Example with A, B, C: B
                    // selected gives C, C selected gives A.
                    for (int i = 0; i < numChildren; ++i) {
                        final String selectedValue = this.source.getAttribute(children[i], "selected");
                        boolean isSelected = false;
                        if (selectedValue != null && selectedValue.equals("true")) {
                            isSelected = true;
                        }
                        if (!isSelected) {
                            if (i == numChildren - 1) {
                                this.source.setAttribute(children[1], "selected", "true");
                                MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                            }
                        }
                        else {
                            this.source.setAttribute(children[i], "selected", "false");
                            if (++i == numChildren) {
                                i = 0;
                            }
                            this.source.setAttribute(children[i], "selected", "true");
                            MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                            break;
                        }
                    }
                }
                else if (elementName.equals("actionitem")) {
                    // "wipe" picks the transition: "right" is 2, "none" is 0, anything else or no
                    // attribute is 1.
                    int wipeStyle = 1;
                    final String wipe;
                    if ((wipe = this.source.getAttribute(itemIndex, "wipe")) != null) {
                        if (wipe.equals("right")) {
                            wipeStyle = 2;
                        } else if (wipe.equals("none")) {
                            wipeStyle = 0;
                        } else {
                            wipeStyle = 1;
                        }
                    }
                    MainCanvas.setBusy(true);
                    ActionRunner.scheduleTask(new NavigationAction(itemIndex, this.source, wipeStyle));
                } else if (elementName.equals("option")) {
                  // In a popup, selectItem above has already marked the chosen option, so closing
                  // the popup with BackAction is enough.
                  if(popupOpen) {
                    MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                    ActionRunner.scheduleTask(new BackAction());
                  }
                  else {
                    int wipeStyle = 1;

                    String wipe;

                    if ( (wipe = source.getAttribute(itemIndex, "wipe")) != null)
                      if (wipe.equals("right"))
                        wipeStyle = 2;
                      else if (wipe.equals("none"))
                        wipeStyle = 0;
                      else
                        wipeStyle = 1;

                    MainCanvas.setBusy(true);

                    // Outside a popup an option navigates like an action item, with its own wipe
                    // attribute.
                    ActionRunner.scheduleTask(new NavigationAction(focusedItem, source, wipeStyle));
                  }
                }
                else if (elementName.equals("textinputitem")) {
                    this.openTextBox(itemIndex);
                } else if (elementName.equals("datepickeritem")) {
                    final CalendarPanel cp;
                    (cp = new CalendarPanel("" + this.source.getAttribute(itemIndex, "value"))).loadItem(itemIndex, this.source);
                    MainCanvas.setBusy(true);
                    ActionRunner.scheduleTask(new NavigationAction(cp, 1));
                    break;
                }
                break;
            }
            // Key 128 empties a currency field.
            case 128: {
                if (this.source.getName(itemIndex).equals("currencyinputitem")) {
                    this.source.setAttribute(itemIndex, "value", "");
                    MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                    break;
                }
                break;
            }
            default: {
                if (itemIndex != -1) {
                    if (this.source.getName(itemIndex).equals("currencyinputitem")) {
                        // Digit keys append to a currency value; "length" caps the number of
                        // digits, and a missing or non-numeric length leaves the cap at 10000.
                        if (key <= Canvas.KEY_NUM9 && key >= Canvas.KEY_NUM0) {
                            int digitCount = 10000;
                            final String length;
                            if (((length = this.source.getAttribute(itemIndex, "length")) != null) && (!length.equals(""))) {
                                try {
                                    digitCount = Integer.parseInt(length);
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            final int value = key - Canvas.KEY_NUM0;
                            String currentValue;
                            if ((currentValue = this.source.getAttribute(itemIndex, "value")) == null) {
                                currentValue = "";
                            }
                            // A leading zero is ignored, so the stored digits never start with 0.
                            if (value == 0 && currentValue.equals("")) {
                                break;
                            }
                            if (currentValue.length() < digitCount) {
                                // The value holds cents as plain digits, e.g. "12" plus key 5
                                // gives "125", shown as $1.25.
                                final String newValue = currentValue.concat(new Integer(value).toString());
                                this.source.setAttribute(itemIndex, "value", newValue);
                                MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                                break;
                            }
                            break;
                        }
                        else if (key == 8) {
                            final String currentValue;
                            if (((currentValue = this.source.getAttribute(itemIndex, "value")) != null) && (!currentValue.equals(""))) {
                                final String newValue = currentValue.substring(0, currentValue.length() - 1);
                                this.source.setAttribute(itemIndex, "value", newValue);
                                MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * If the focused item extends below the view, scrolls one step so tall items can be read;
     * otherwise moves focus to the next focusable item, moving topIndex down by one item when
     * isItemVisible reports the target as off screen.
     */
    private void moveFocusDown() {
        int oldFocus;
        if (this.focusIndex == -1) return;
        ScrollList.resetMarqueeOffset();
        // Item bottom in content pixels compared with the view bottom, which is -scrollPosition +
        // viewHeight.
        if (this.heightBefore(oldFocus = this.focusIndex) + this.itemHeights[oldFocus] > -this.scrollPosition + this.viewHeight) {
            this.scrollPosition -= this.scrollStep;
        }
        else {
            final int nextFocusable;
            if ((nextFocusable = this.nextFocusable()) < this.itemIds.length) {
                if (!this.isItemVisible(nextFocusable)) {
                    // Aligns the new topIndex item to the top edge.
                    this.scrollPosition = -this.heightBefore(++this.topIndex);
                }
                if (this.selectable[nextFocusable] && this.isItemVisible(nextFocusable)) {
                    this.focusIndex = nextFocusable;
                }
                // If the first try did not move focus, the search runs again with the new topIndex
                // and scroll.
                if (this.focusIndex == oldFocus) {
                    final int retryFocusable;
                    if ((retryFocusable = this.nextFocusable()) < this.selectable.length && this.selectable[retryFocusable]) {
                        if (this.isItemVisible(retryFocusable)) {
                            this.focusIndex = retryFocusable;
                        }
                    }
                }
            }
        }
        MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
    }

    /**
     * Returns the index of the next selectable item after the focus, or the first item that
     * isItemVisible reports as hidden, whichever comes first; returns itemIds.length when the walk
     * runs off the end, and the focus itself when it is on the last item.
     */
    private int nextFocusable() {
        int i;
        if ((i = this.focusIndex) == this.itemIds.length - 1) {
            return this.focusIndex;
        }
        else {
            // Focus above topIndex starts the search at topIndex rather than just below the focus.
            if (i < this.topIndex) {
                i = this.topIndex;
            } else {
                i = i + 1;
            }

            while (i < this.itemIds.length) {
                if (this.selectable[i]) {
                    break;
                }

                if (!this.isItemVisible(i)) {
                    break;
                }
                ++i;
            }
        }

        return i;
    }

    /**
     * If the top item is partly scrolled off, scrolls up toward its top edge; otherwise moves
     * focus to an earlier selectable item and, when that item lies above topIndex, moves topIndex
     * back by one item.
     */
    private void moveFocusUp() {
        int previousItem;
        if (this.focusIndex == -1) return;
        ScrollList.resetMarqueeOffset();
        if (this.heightBefore(this.topIndex) < -this.scrollPosition) {
            final int difference;
            // Scrolls by the smaller of one step and the distance left to the top item's edge.
            // Example: top item at 100, scrollPosition -130, step 17: difference 30 gives -113,
            // then difference 13 gives -100.
            this.scrollPosition += (difference = -this.scrollPosition - this.heightBefore(this.topIndex)) < this.scrollStep ? difference : this.scrollStep;
            if (this.scrollPosition > 0) {
                this.scrollPosition = 0;
            }
        }
        else {
            if ((previousItem = this.focusIndex) == 0) {
                return;
            }
            // A visible focused item is left behind by one step; the loop then walks up to the
            // nearest item isItemVisible accepts, stopping at topIndex.
            if (this.isItemVisible(previousItem)) {
                --previousItem;
            }
            while (previousItem > this.topIndex) {
                if (this.isItemVisible(previousItem)) {
                    break;
                }
                --previousItem;
            }
            // Passes over unselectable items while they are visible, stopping at item 0.
            while (!this.selectable[previousItem]) {
                if (!this.isItemVisible(previousItem)) {
                    break;
                }
                if (previousItem <= 0) {
                    break;
                }
                --previousItem;
            }
            if (previousItem >= 0) {
                if (previousItem < this.topIndex || !this.selectable[this.focusIndex]) {
                    // Backs topIndex up one item and scrolls by its height; an item taller than
                    // the view scrolls by the view height rounded down to whole steps, e.g. view
                    // 200 and step 17 give 187.
                    this.scrollPosition += ((this.viewHeight < this.itemHeights[--this.topIndex]) ? (this.viewHeight / this.scrollStep * this.scrollStep) : this.itemHeights[this.topIndex]);
                    if (this.scrollPosition > 0) {
                        this.scrollPosition = 0;
                    }
                }
                if (this.selectable[previousItem]) {
                    this.focusIndex = previousItem;
                }
            }
        }
        MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
    }

    /**
     * Sums the heights of all items before index, which is that item's top in content pixels;
     * adding scrollPosition turns it into a view position, and index 0 gives 0.
     */
    private int heightBefore(final int index) {
        int total = 0;
        for (int i = 0; i < index; ++i) {
            total += this.itemHeights[i];
        }
        return total;
    }

    /**
     * Opens a full-screen TextBox for a textinputitem, built from its value, label, "length" (100
     * when missing or not a number) and "constraint" attributes. Each constraint word is found by
     * substring match, so "numeric password" sets both; MainCanvas gets the done and cancel
     * commands.
     */
    private TextBox openTextBox(int index) {
        String contents = this.source.getAttribute(index, "value");
        String title = this.source.getAttribute(index, "label");
        final String constraints = this.source.getAttribute(index, "constraint");
        final String lengthString = this.source.getAttribute(index, "length");
        if (contents == null) {
            contents = "";
        }
        if (title == null) {
            title = "";
        }
        int allowedChars = 100;
        if (lengthString != null) {
            try {
                allowedChars = Integer.parseInt(lengthString);
            } catch (NumberFormatException nfe) {
            }
        }
        int constraintMask = 0;
        if (constraints != null) {
            if (constraints.indexOf("numeric") != -1) {
                // Long numeric fields use the phone number constraint on devices with the
                // nine-digit limit.
                if (allowedChars > 9 && MIDPMoblet.getInstance().isNineDigitLimit()) {
                    constraintMask = TextField.PHONENUMBER;
                } else {
                    constraintMask = TextField.NUMERIC;
                }
            }
            if (constraints.indexOf("password") != -1) {
                // Passwords use the password flag and always start empty.
                constraintMask |= TextField.PASSWORD;
                contents = "";
            }
            if (constraints.indexOf("url") != -1) {
                constraintMask |= TextField.URL;
            }
            if (constraints.indexOf("phonenumber") != -1) {
                constraintMask |= TextField.PHONENUMBER;
            }
            if (constraints.indexOf("email") != -1) {
                constraintMask |= TextField.EMAILADDR;
            }
        }
        final TextBox editBox;
        (editBox = new TextBox(title, contents, allowedChars, constraintMask)).addCommand(MainCanvas.doneCommand);
        editBox.addCommand(MainCanvas.cancelCommand);
        editBox.setCommandListener(MainCanvas.getInstance());
        MIDPMoblet.getInstance().getDisplay().setCurrent(editBox);
        this.editor = editBox;
        return editBox;
    }

    /**
     * Scrolls the text area by one step per key and sends it back on 212 or 1024; moving up stops
     * once scrollPosition is no longer negative, and moving down stops once the content bottom is
     * inside the view.
     */
    private void handleTextAreaKey(final int key) {
        switch (key) {
            case 210: {
                if (this.scrollPosition < 0) {
                    this.scrollPosition += this.scrollStep;
                    MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                    break;
                }
                break;
            }
            case 211: {
                final MainCanvas canvas;
                // Visible height is the canvas height less banner and title, as for viewHeight.
                final int visibleHeight = (canvas = MIDPMoblet.getInstance().getCanvas()).getHeight() - canvas.getBannerHeight() - canvas.getTitleHeight();
                if (this.scrollPosition + this.contentHeight > visibleHeight) {
                    this.scrollPosition -= this.scrollStep;
                    MIDPMoblet.getInstance().getCanvas().scheduleRepaint(0);
                    break;
                }
                break;
            }
            case 212:
            case 1024: {
                ActionRunner.scheduleTask(new BackAction());
                break;
            }
        }
    }

    /**
     * Height of a label row: one and a half lines of the current font, or, when wrapping is
     * allowed and the label is wider than width, the height UiFonts.drawWrappedText returns for it
     * plus half a line. The plain font is left set on g afterwards.
     */
    private static int labelHeight(final Graphics g, final int width, final String label, final boolean canWrap) {
        final int fontHeight = g.getFont().getHeight();
        int lineHeight = fontHeight + fontHeight / 2;
        if (label != null && label.length() > 0 && canWrap) {
            g.setFont(UiFonts.plainFont);
            if (g.getFont().stringWidth(label) > width) {
                lineHeight = UiFonts.drawWrappedText(g, label.toCharArray(), 0, 0, width, false, Graphics.LEFT | Graphics.TOP) + fontHeight / 2;
            }
        }
        return lineHeight;
    }

    /**
     * Returns a value by the focused item's kind: 528 in a popup, 128 for currency, 64 for choice,
     * text input or date picker and 16 for action or option when isTripleMenus is true, else 0.
     * These numbers are also key codes handleKey accepts (528 is 512|16).
     */
    public final int getInteractionFlags() {
        if (this.popupOpen) {
            return 528;
        }
        final int itemIndex;
        if ((itemIndex = this.getFocusedItem()) != -1) {
            final String elementName = this.source.getName(itemIndex);
            int n = -1;
            if (elementName.equals("choiceitem")) {
                n = 1;
            }
            if (elementName.equals("actionitem")) {
                n = 5;
            }
            if (elementName.equals("textinputitem")) {
                n = 6;
            }
            if (elementName.equals("datepickeritem")) {
                n = 7;
            }
            if (elementName.equals("option")) {
                n = 8;
            }
            if (elementName.equals("currencyinputitem")) {
                n = 9;
            }
            switch (n) {
                case 5: {
                    break;
                }
                // Choice, text input and date picker share one case through fall-through.
                case 1: {}
                case 6: {}
                case 7: {
                    if (MIDPMoblet.getInstance().isTripleMenus()) {
                        return 64;
                    }
                    break;
                }
                case 8: {
                    break;
                }
                case 9: {
                    return 128;
                }
                default: {
                    return 0;
                }
            }
            // Action and option rows reach here by break and get 16 only with triple menus.
            if (MIDPMoblet.getInstance().isTripleMenus()) {
                return 16;
            }
        }
        return 0;
    }

    /**
     * Height of a row before drawing: label height, possibly wrapped, when there is neither icon
     * nor value, else one and a half lines. The pixel result is stored in a variable named lines.
     */
    private int measureItem(final Graphics g, final String label, final String value, final AnimatedImage icon, final int labelWidth, final boolean canWrap) {
        int lines;
        if (icon == null && value == null) {
            lines = labelHeight(g, labelWidth, label, canWrap);
        }
        else {
            lines = g.getFont().getHeight();
            lines += lines / 2;
        }
        return lines;
    }

    /**
     * Draws a text item row and returns its height; height is the stored height, and 0 means
     * measure it. Label and value share the row: the narrower side keeps its width and the other
     * gets the rest, and when both exceed half the room each gets half and the value is cut with
     * "...".
     */
    private int paintTextItem(final Graphics g, final int height, final String label, String value, final AnimatedImage icon, final boolean isHighlighted, final boolean isEditable, final int y, int width) {
        final int lines = g.getFont().getHeight();
        int newHeight = lines + lines / 2;
        int offset = lines / 4 + y;
        boolean canWrap = false;
        String wrap;
        // The wrap attribute is read without an item id.
        if ((wrap = this.source.getAttribute("wrap")) != null) {
            canWrap = wrap.equals("true");
        }
        final int rightPadding = 5;
        width -= rightPadding;
        int labelWidth = 0;
        if (label != null && !label.equals("")) {
            labelWidth = g.getFont().stringWidth(label);
        }
        final int valueWidth;
        if (isEditable) {
            // Editable values are measured with their brackets, as they will be drawn as
            // "[value]".
            valueWidth = g.getFont().stringWidth((value != null) ? value : " ") + g.getFont().stringWidth("[]");
        }
        else {
            valueWidth = UiFonts.boldFont.stringWidth((value != null) ? value : " ") + 5;
        }
        // Example: width 115 after padding leaves 111 and a half of 55; label 90 and value 30 do
        // not fit, the value is under half, so the label gets 55 + 25 = 80.
        if (labelWidth + valueWidth > width - 4) {
            final int halfWidth;
            if (valueWidth < (halfWidth = (width - 4) / 2)) {
                labelWidth = halfWidth + (halfWidth - valueWidth);
                if (isEditable) {
                    value = ((value != null) ? ("[" + value + "]") : "[ ]");
                }
            }
            else if (labelWidth < halfWidth) {
                value = truncateLabel(g, value, halfWidth + (halfWidth - labelWidth), isEditable);
            }
            else {
                labelWidth = halfWidth;
                value = truncateLabel(g, value, halfWidth, isEditable);
            }
        }
        else if (isEditable) {
            value = ((value != null) ? ("[" + value + "]") : "[ ]");
        }
        if (label != null) {
            final int h;
            // A measured height that is taller than one line, e.g. from a wrapped label, replaces
            // the single-line height.
            if ((h = ((height == 0) ? this.measureItem(g, label, value, icon, labelWidth, canWrap) : height)) > newHeight) {
                newHeight = h;
            }
        }
        if (isHighlighted) {
            g.setColor(this.theme.getColor("activebackground"));
            // The highlight spans the full row, scroll bar and right padding included.
            UiFonts.fillGradientRect(g, 0, y, width + this.scrollBarWidth + rightPadding, newHeight, true);
        }
        if (isEditable) {
            g.setFont(UiFonts.boldFont);
        }
        g.setColor(this.theme.getColor(isHighlighted ? "activeforeground" : "foreground"));
        final boolean shouldScroll;
        // drawText returns true only while marquee text moves, so a repaint 300 ms later animates
        // it, unless scrollReset is set or a dialog is open.
        if ((shouldScroll = this.drawText(g, 4, offset, labelWidth, label, isHighlighted, canWrap)) && !this.scrollReset && !MIDPMoblet.getInstance().getCanvas().hasDialogs()) {
            MIDPMoblet.getInstance().getCanvas().scheduleRepaint(300);
        }
        if (value != null) {
            // The value is right-aligned at the padded right edge.
            g.drawString(value, width, offset, Graphics.RIGHT | Graphics.TOP);
        }
        return newHeight;
    }

    /**
     * Draws a non-text row and returns its height. An icon taller than one line makes the row the
     * icon height plus half a line, with text centred on it: font 12 and icon 30 give height 36
     * and text at y + 12.
     */
    private int paintItemRow(final String elementName, final Graphics g, final String label, String value, AnimatedImage icon, final boolean isHighlighted, final boolean isEditable, final int y, final int width) {
        final int lines = g.getFont().getHeight();
        int newHeight = lines + lines / 2;
        int iconHeight = 0;
        int offset = lines / 4 + y;
        if (icon != null && (iconHeight = icon.getFrameHeight()) > newHeight) {
            offset = (newHeight = iconHeight + lines / 2) / 2 - lines / 2 + y;
        }
        if (isHighlighted) {
            g.setColor(this.theme.getColor("activebackground"));
            UiFonts.fillGradientRect(g, 0, y, width + this.scrollBarWidth, newHeight, true);
        }
        final int rightPadding = 5;
        final int valueRight = width - rightPadding;
        int labelX = 4;
        if (icon != null) {
            // The label starts after the icon width plus 4 pixels of gap.
            labelX += paintIcon(g, icon, labelX, y + (newHeight - iconHeight) / 2) + 4;
        }
        int labelWidth = 0;
        if (label != null && !label.equals("")) {
            labelWidth = g.getFont().stringWidth(label);
        }
        int valueWidth = 0;
        // Currency values are drawn in their own box without brackets, so they are measured in
        // bold without the bracket width.
        if (isEditable && !elementName.equals("currencyinputitem")) {
            valueWidth = g.getFont().stringWidth((value != null) ? value : " ") + g.getFont().stringWidth("[]");
        }
        else {
            valueWidth = UiFonts.boldFont.stringWidth((value != null) ? value : " ") + 5;
        }
        // Same split of room between label and value as in paintTextItem, here measured from the
        // label's start to the padded right edge.
        if (labelWidth + valueWidth > valueRight - labelX) {
            final int halfWidth;
            if (valueWidth < (halfWidth = (valueRight - labelX) / 2)) {
                labelWidth = halfWidth + (halfWidth - valueWidth);
                if (isEditable && !elementName.equals("currencyinputitem")) {
                    value = ((value != null) ? ("[" + value + "]") : "[ ]");
                }
            }
            else if (labelWidth < halfWidth) {
                value = truncateLabel(g, value, halfWidth + (halfWidth - labelWidth), isEditable);
            }
            else {
                labelWidth = halfWidth;
                value = truncateLabel(g, value, halfWidth, isEditable);
            }
        }
        else if (isEditable && !elementName.equals("currencyinputitem")) {
            value = ((value != null) ? ("[" + value + "]") : "[ ]");
        }
        if (isEditable) {
            g.setFont(UiFonts.boldFont);
        }
        g.setColor(this.theme.getColor(isHighlighted ? "activeforeground" : "foreground"));
        final boolean shouldScroll = this.drawText(g, labelX, offset, labelWidth, label, isHighlighted, false);
        // Currency digits are cents: "" gives $0.00, "5" gives $0.05, "42" gives $0.42, and longer
        // values put the last two digits after the point.
        if (elementName.equals("currencyinputitem")) {
            String newValue;
            if (value != null) {
                switch (value.length()) {
                    case 0: {
                        newValue = "$0.00";
                        break;
                    }
                    case 1: {
                        newValue = "$0.0" + value;
                        break;
                    }
                    case 2: {
                        newValue = "$0." + value;
                        break;
                    }
                    default: {
                        final String cents = value.substring(value.length() - 2);
                        String formattedValue = value.substring(0, value.length() - 2);
                        // Insert a thousands separator every three digits of the whole part
                        final char[] oldChars;
                        // Array length adds one comma per full group of three after the first
                        // digit, e.g. 5 digits get 1 comma.
                        final char[] newChars = new char[(oldChars = formattedValue.toCharArray()).length + (oldChars.length - 1) / 3];
                        final int increment = (oldChars.length - 1) / 3;
                        int commaCount = 0;
                        // Digits are copied right to left, each shifted by the commas still to its
                        // left; a comma is written after every third digit from the right except
                        // before the first. "12345" becomes "12,345", so "1234567" shows as
                        // $12,345.67.
                        for (int i = oldChars.length - 1; i >= 0; --i) {
                            newChars[i + increment - commaCount] = oldChars[i];
                            if ((oldChars.length - i) % 3 == 0 && i != 0) {
                                ++commaCount;
                                newChars[i + increment - commaCount] = ',';
                            }
                        }
                        formattedValue = new String(newChars);
                        newValue = "$" + formattedValue + "." + cents;
                        break;
                    }
                }
            }
            else {
                newValue = "$0.00";
            }
            // The amount is drawn in black on a white box just wider than the text, right-aligned
            // 4 pixels inside the value edge.
            g.setColor(255, 255, 255);
            final int textWidth = g.getFont().stringWidth(newValue);
            g.fillRect(valueRight - textWidth - 5, offset, textWidth + 2, this.lineHeight - 5);
            g.setColor(0, 0, 0);
            g.drawString(newValue, valueRight - 4, offset, Graphics.RIGHT | Graphics.TOP);
        }
        else if (value != null) {
            // Editable values are drawn in the plain font, then bold is restored.
            if (isEditable) {
                g.setFont(UiFonts.plainFont);
            }
            g.drawString(value, width - rightPadding, offset, Graphics.RIGHT | Graphics.TOP);
            if (isEditable) {
                g.setFont(UiFonts.boldFont);
            }
        }
        if (shouldScroll && !this.scrollReset && !MIDPMoblet.getInstance().getCanvas().hasDialogs()) {
            MIDPMoblet.getInstance().getCanvas().scheduleRepaint(300);
        }
        return newHeight;
    }

    /**
     * Shortens text so it plus "..." fits width, wrapping it as "[text...]" when editable; the
     * loop drops one character at a time from the end and always drops at least one. null stays
     * null.
     */
    private static String truncateLabel(final Graphics g, final String label, final int width, final boolean isEditable) {
        if (label == null) return null;
        String truncationSuffix;
        if (isEditable) {
            truncationSuffix = "[...]";
        }
        else {
            truncationSuffix = "...";
        }
        final int textWidth = g.getFont().stringWidth(truncationSuffix);
        int truncationIndex;
        // Example: width 60, suffix 12 wide: characters are removed until the prefix is at most 48
        // pixels wide.
        for (truncationIndex = label.length(); g.getFont().stringWidth(label.substring(0, --truncationIndex)) > width - textWidth;) {}
        final String output;
        if (isEditable) {
            output = "[" + label.substring(0, truncationIndex) + "...]";
        }
        else {
            output = label.substring(0, truncationIndex) + "...";
        }
        return output;
    }

    /**
     * Draws a label in maxWidth and returns true only when the text was drawn as a moving marquee.
     * Wrapped text uses the plain font and is centred when it fits; unwrapped text that is too
     * wide is cut and ends in "...".
     */
    private boolean drawText(final Graphics g, final int x, int y, final int maxWidth, final String text, final boolean isHighlighted, final boolean useWrapping) {
        if (text != null && text.length() > 0) {
            if (useWrapping) {
                g.setFont(UiFonts.plainFont);
                if (g.getFont().stringWidth(text) > maxWidth) {
                    UiFonts.drawWrappedText(g, text.toCharArray(), x, y, maxWidth, true, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    final char[] buffer;
                    g.drawChars(buffer = text.toCharArray(), 0, buffer.length, maxWidth / 2 + x, y, Graphics.HCENTER | Graphics.TOP);
                }
            }
            else {
                final int textWidth = g.getFont().stringWidth(text);
                // Only a highlighted label that overflows gets a marquee, and only during
                // MainCanvas painting.
                if (isHighlighted && textWidth > maxWidth && MainCanvas.painting) {
                    drawMarqueeText(g, text, x, y, maxWidth, false);
                    return true;
                }
                if (textWidth > maxWidth) {
                    // The clip is saved and restored so that only this label is cut off and later
                    // drawing keeps the full clip.
                    final int originalClipX = g.getClipX();
                    final int originalClipY = g.getClipY();
                    final int originalClipWidth = g.getClipWidth();
                    final int originalClipHeight = g.getClipHeight();
                    final int ellipsisWidth = g.getFont().stringWidth("...");
                    g.setClip(x, y, maxWidth - ellipsisWidth, g.getFont().getHeight());
                    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
                    g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                    // The dots sit in the space the clip kept free, 2 pixels past the cut.
                    g.drawString("...", x + maxWidth - ellipsisWidth + 2, y, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        return false;
    }

    /**
     * Draws the first frame of an icon with its top-left corner at x, y and returns its width, or
     * 0 when there is no icon or drawing throws. Translating there and back lets the icon draw at
     * 0, 0.
     */
    private static int paintIcon(final Graphics g, final AnimatedImage icon, final int x, final int y) {
        try {
            if (icon == null) return 0;
            final int width = icon.getFrameWidth();
            g.translate(x, y);
            icon.draw(g, 0);
            g.translate(-x, -y);
            return width;
        } catch (final RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Document id of the focused row, or -1 when the list is empty or nothing has focus.
     */
    private int getFocusedItem() {
        if (this.itemIds != null && this.itemIds.length != 0 && this.focusIndex != -1) {
            return this.itemIds[this.focusIndex];
        }
        return -1;
    }

    /**
     * Keeps one "selected" item among this list's items: the first one marked is cleared before
     * item is marked.
     */
    private void selectItem(final int item) {
        final int previous;
        if ((previous = this.findSelectedItem()) != -1) {
            this.source.setAttribute(previous, "selected", "false");
        }
        this.source.setAttribute(item, "selected", "true");
    }

    /**
     * First item of this list whose "selected" attribute is "true", or -1 if none.
     */
    private int findSelectedItem() {
        for (int i = 0; i < this.itemIds.length; ++i) {
            final int item = this.itemIds[i];
            final String selected;
            if ((selected = this.source.getAttribute(item, "selected")) != null && selected.equals("true")) {
                return item;
            }
        }
        return -1;
    }

    /**
     * Parses the text area's content into textBuffer and lineData when textBuffer is null, then
     * draws it word-wrapped between x 4 and rightMargin starting at y, and returns (lines + 2)
     * default font lines as its height. Style applies one font at a time: bold, else italic, else
     * underlined, else plain.
     */
    private int paintWrappedText(final Graphics g, final int rightMargin, int y, final int itemIndex, Document source) {
        if (this.textBuffer == null) {
            this.textBuffer = new char[500];
            if (this.lineData == null) {
                this.lineData = new int[200];
            }
            synchronized (source) {
                source.seek(itemIndex);
                final Item sourceItem;
                int index = itemIndex;
                // A "source" item redirects the text to another document, at the node its first
                // resolved result points to when that is a NodeRef.
                if ((sourceItem = source.getItem("source")) != null) {
                    final Object[] result;
                    if ((result = sourceItem.resolve(source)) != null && result.length >= 1 && result[0] != null && result[0] instanceof NodeRef) {
                        index = ((NodeRef)result[0]).index;
                    }

                    source = sourceItem.document;
                }

                source.seek(index);
                // lineData holds runs of (start, length, style flags); flags: 1 bold, 2 italic, 4 underline, 8 center, 16 line break
                int styleFlags = 0;
                int contentEnd = 0;
                final int initialPosition = source.position();
                boolean hasText = false;
                boolean previousBrokenLine = false;
                int position;
                // Reads events until the closing tag at the starting position, or until the
                // position falls below it. Type 2 is treated as an opening tag, 3 as closing, 4 as
                // text. Example "Hi<b>Yo</b>": "Hi" stores (0,2,0), <b> rewrites its flags to 1,
                // "Yo" stores (2,2,1), </b> rewrites them to 0.
                do {
                    boolean addedText = false;
                    boolean isBold = (styleFlags & 1) / 1 == 1;
                    boolean isItalic = (styleFlags & 2) / 2 == 1;
                    boolean isUnderlined = (styleFlags & 4) / 4 == 1;
                    boolean isCentered = (styleFlags & 8) / 8 == 1;
                    boolean newLine = (styleFlags & 16) / 16 == 1;
                    final int type = source.next();
                    if ((position = source.position()) == initialPosition && type == 3) {
                        break;
                    }
                    switch (type) {
                        case 4: {
                            hasText = true;
                            final char[] chars = source.getText().toCharArray();
                            // Room is made first for the start and length here and then for the
                            // flags added after the switch.
                            this.lineData = ensureIntCapacity(this.lineData, this.lineCount + 2);
                            this.lineData[this.lineCount++] = contentEnd;
                            this.lineData[this.lineCount++] = chars.length;
                            this.textBuffer = ensureCharCapacity(this.textBuffer, contentEnd + chars.length);
                            System.arraycopy(chars, 0, this.textBuffer, contentEnd, chars.length);
                            contentEnd += chars.length;
                            addedText = true;
                            previousBrokenLine = false;
                            break;
                        }
                        case 3: {
                            final String name;
                            if ((name = source.getName()).equals("br")) {
                                newLine = true;
                                previousBrokenLine = true;
                                break;
                            }
                            else if (name.equals("b")) {
                                isBold = false;
                            }
                            else if (name.equals("i")) {
                                isItalic = false;
                            }
                            else if (name.equals("u")) {
                                isUnderlined = false;
                            }
                            else if (name.equals("center")) {
                                isCentered = false;
                            }
                            break;
                        }
                        case 2: {
                            final String name;
                            if ((name = source.getName()).equals("br")) {
                                newLine = true;
                                // A second break in a row stores an empty run that only breaks the
                                // line, so blank lines stay.
                                if (previousBrokenLine) {
                                    this.lineData = ensureIntCapacity(this.lineData, this.lineCount + 3);
                                    this.lineData[this.lineCount++] = 0;
                                    this.lineData[this.lineCount++] = 0;
                                    // The sum includes 16, so masking with 0x10 keeps only the
                                    // line break bit.
                                    styleFlags = ((isBold ? 1 : 0) + (isItalic ? 2 : 0) + (isUnderlined ? 4 : 0) + (isCentered ? 8 : 0) + 16) & 0x10;
                                    this.lineData[this.lineCount++] = styleFlags;
                                    previousBrokenLine = false;
                                    // continue skips the flag update below and goes straight to
                                    // the loop test.
                                    continue;
                                }
                                break;
                            }
                            else if (name.equals("b")) {
                                isBold = true;
                                if (previousBrokenLine) {
                                    previousBrokenLine = false;
                                    newLine = true;
                                    break;
                                }
                                break;
                            }
                            else if (name.equals("i")) {
                                isItalic = true;
                                if (previousBrokenLine) {
                                    previousBrokenLine = false;
                                    newLine = true;
                                    break;
                                }
                                break;
                            }
                            else if (name.equals("u")) {
                                isUnderlined = true;
                                if (previousBrokenLine) {
                                    previousBrokenLine = false;
                                    newLine = true;
                                    break;
                                }
                                break;
                            }
                            else {
                                if (name.equals("center")) {
                                    isCentered = true;
                                    if (previousBrokenLine) {
                                        previousBrokenLine = false;
                                        newLine = true;
                                    }
                                }
                                break;
                            }
                        }
                        default:
                            break;
                    }
                    styleFlags = ((isBold ? 1 : 0) + (isItalic ? 2 : 0) + (isUnderlined ? 4 : 0) + (isCentered ? 8 : 0) + (newLine ? 16 : 0));
                    // A tag adds no run; its new state overwrites the flags of the previous run,
                    // or an empty run is stored when no text has come yet.
                    if (!addedText) {
                        if (previousBrokenLine) {
                            this.lineData[this.lineCount - 1] = styleFlags;
                        }
                        else if (hasText) {
                            this.lineData[this.lineCount - 1] = styleFlags;
                        }
                        else {
                            this.lineData = ensureIntCapacity(this.lineData, this.lineCount + 3);
                            this.lineData[this.lineCount++] = 0;
                            this.lineData[this.lineCount++] = 0;
                            this.lineData[this.lineCount++] = styleFlags;
                        }
                    }
                    else {
                        this.lineData = ensureIntCapacity(this.lineData, this.lineCount + 1);
                        this.lineData[this.lineCount++] = styleFlags;
                    }
                    if (newLine) {
                        styleFlags = (((isBold ? 1 : 0) + (isItalic ? 2 : 0) + (isUnderlined ? 4 : 0) + (isCentered ? 8 : 0) + 0) & 0x10);
                    }
                } while (position >= initialPosition);
            }
        }
        int totalLines = 0;
        final Font originalFont = g.getFont();
        g.setFont(UiFonts.plainFont);
        if (this.textBuffer != null) {
            final int defaultLineHeight = Font.getDefaultFont().getHeight();
            g.setColor(this.theme.getColor("background"));
            g.fillRect(0, 0, rightMargin - 8, this.firstVisible);
            g.setColor(this.theme.getColor("foreground"));
            int j = 0;
            int lineChars = 0;
            int segmentOffset = 0;
            int startX = 4;
            boolean lineBreak = false;
            boolean isCentered = false;
            // Each run is drawn with the font and centring set by the previous run's flags, then
            // applies its own flags for the next run.
            while (j < this.lineCount) {
                final int segmentStart = this.lineData[j++];
                final int segmentLength = this.lineData[j++];
                final int options = this.lineData[j++];
                // The run is drawn in pieces until all its characters are placed; segmentOffset
                // marks how much is done.
                for (int segmentChars = segmentLength; segmentChars > 0; segmentChars = segmentLength - segmentOffset) {
                    int drawStart = segmentStart + segmentOffset;
                    int drawCount = segmentChars;
                    int charWidth = g.getFont().charsWidth(this.textBuffer, segmentStart + segmentOffset, segmentChars);
                    if (startX + charWidth > rightMargin) {
                        // Find the longest prefix ending at a word break that still fits on the line
                        int fitChars = 0;
                        while (true) {
                            int breakAt = -1;
                            // Searches from the current fit for the next break character; the
                            // break point is just after it.
                            for (int k = fitChars; k <= segmentChars; ++k) {
                                final char c = this.textBuffer[segmentStart + segmentOffset + k];
                                for (int index = 0; index < this.wordBreaks.length; ++index) {
                                    if (c == this.wordBreaks[index]) {
                                        breakAt = k + 1;
                                        break;
                                    }
                                }
                                if (breakAt > -1) {
                                    break;
                                }
                            }
                            if (breakAt > -1) {
                                final int breakWidth = g.getFont().charsWidth(this.textBuffer, segmentStart + segmentOffset, breakAt);
                                // A fitting break extends the fit and the search goes on for a
                                // longer one.
                                if (startX + breakWidth < rightMargin) {
                                    charWidth = breakWidth;
                                    fitChars = breakAt;
                                    continue;
                                }
                            }
                            if (fitChars == 0) {
                                // Nothing fits but the line already has text, so the whole rest
                                // moves to the next line.
                                if (lineChars > 0) {
                                    segmentChars = 0;
                                    lineBreak = true;
                                    break;
                                }
                                // At line start with no break that fits, the piece is shortened
                                // one character at a time until it fits, breaking inside a word.
                                do {
                                    if (--segmentChars > 0) {
                                        drawStart = segmentStart + segmentOffset;
                                        drawCount = segmentChars;
                                        charWidth = g.getFont().charsWidth(this.textBuffer, drawStart, drawCount);
                                    }
                                    else {
                                        drawStart = 0;
                                        drawCount = 0;
                                        charWidth = 0;
                                    }
                                } while (startX + charWidth > rightMargin);
                                lineBreak = true;
                                break;
                            }
                            // Draws up to the last fitting break and continues the run on the next
                            // line. Example: "hello world again" with only "hello world " fitting
                            // is drawn as that, then "again".
                            segmentChars = fitChars;
                            drawStart = segmentStart + segmentOffset;
                            drawCount = segmentChars;
                            lineBreak = true;
                            break;
                        }
                    }
                    if (startX + charWidth <= rightMargin && drawCount != 0) {
                        // A centred line is drawn in the middle of the room left on it.
                        if (isCentered) {
                            // A centred piece starts halfway through the space left on the line.
                            startX += (rightMargin - startX - charWidth) / 2;
                        }
                        g.drawChars(this.textBuffer, drawStart, drawCount, startX, y, Graphics.LEFT | Graphics.TOP);
                        startX += charWidth;
                    }
                    segmentOffset += segmentChars;
                    lineChars += segmentChars;
                    if (lineBreak) {
                        // Line height comes from the default font, whatever font is set.
                        y += defaultLineHeight;
                        ++totalLines;
                        lineChars = 0;
                        startX = 4;
                        lineBreak = false;
                    }
                }
                segmentOffset = 0;
                final boolean isBold = (options & 1) / 1 == 1;
                final boolean isItalic = (options & 2) / 2 == 1;
                final boolean isUnderlined = (options & 4) / 4 == 1;
                isCentered = (options & 8) / 8 == 1;
                final boolean newLine = (options & 16) / 16 == 1;
                if (isBold) {
                    g.setFont(UiFonts.boldFont);
                }
                else if (isItalic) {
                    g.setFont(UiFonts.italicFont);
                }
                else if (isUnderlined) {
                    g.setFont(UiFonts.underlinedFont);
                }
                else if (!isBold && !isItalic && !isUnderlined) {
                    g.setFont(UiFonts.plainFont);
                }
                // A run flagged with a line break ends its line after it is drawn.
                if (newLine) {
                    y += defaultLineHeight;
                    ++totalLines;
                    lineChars = 0;
                    startX = 4;
                }
            }
        }
        // Two extra lines are added to the counted lines as margin.
        final int totalHeight = (totalLines + 2) * Font.getDefaultFont().getHeight();
        g.setFont(originalFont);
        return totalHeight;
    }

    /**
     * Returns array unchanged when it is longer than requiredCapacity, else a copy sized twice the
     * need, so one free slot always remains. Example: length 200, need 200 gives 400.
     */
    private static int[] ensureIntCapacity(int[] array, final int requiredCapacity) {
        if (array.length <= requiredCapacity) {
            final int[] newArray = new int[requiredCapacity * 2];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
        }
        return array;
    }

    /**
     * Same growth rule as ensureIntCapacity for the text buffer: a length of 500 needing 500
     * becomes 1000.
     */
    private static char[] ensureCharCapacity(char[] array, final int requiredCapacity) {
        if (array.length <= requiredCapacity) {
            final char[] newArray = new char[requiredCapacity * 2];
            System.arraycopy(array, 0, newArray, 0, array.length);
            array = newArray;
        }
        return array;
    }
}
