/*
 * Base for list screens built from one Document node. loadItem reads that node's visible children
 * into itemIds and their selectable flags, and picks the focused and top items from the "selected"
 * and "topItem" attributes. isItemVisible and paintScrollBar work from itemHeights, contentHeight
 * and scrollPosition. Subclasses supply paint, which can use the helpers here for the background,
 * a proportional scroll bar and scrolling marquee text. The marquee offsets are static and shared
 * by every list, stepping 4 pixels at most once per 300 ms per list.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Graphics;

public abstract class ScrollList {

    public int itemIndex = -1;
    public String itemTitle = null;
    public Document source = null;
    public int[] itemIds;
    public boolean[] selectable;
    public int[] itemHeights;
    /**
     * Read once when the class loads, so later canvas size changes are not reflected here.
     */
    public static final int screenWidth = MIDPMoblet.getInstance().getCanvas().getWidth();
    public static final int screenHeight = MIDPMoblet.getInstance().getCanvas().getHeight();
    public Style theme;
    /**
     * Index into itemIds of the first item drawn; -1 while the list has no items.
     */
    public int topIndex;
    public int visibleLines;
    /**
     * Index into itemIds of the focused item; -1 means no item has focus.
     */
    public int focusIndex;
    /**
     * -1 means not yet computed; loadItem resets it.
     */
    public int contentHeight;
    public static int marqueeOffset;
    public static int selectedMarqueeOffset;
    private long lastScrollTime;
    public boolean scrollReset;
    public int scrollPosition;
    public int scrollBarWidth;

    public ScrollList() {
        this.theme = Style.getStyle();
        MIDPMoblet.getInstance().getStore();
        this.topIndex = -1;
        this.visibleLines = -1;
        this.focusIndex = -1;
        this.contentHeight = -1;
        this.lastScrollTime = 0L;
        this.scrollReset = false;
        this.scrollPosition = 0;
        this.scrollBarWidth = 4;
    }

    public static void resetMarqueeOffset() {
        ScrollList.marqueeOffset = 0;
    }

    public final void resetScrollState() {
        ScrollList.selectedMarqueeOffset = 0;
        this.scrollReset = false;
    }

    public final void paintBackground(final Graphics g) {
        g.setClip(0, 0, ScrollList.screenWidth, ScrollList.screenHeight);
        g.setColor(this.theme.getColor("background"));
        g.fillRect(0, 0, ScrollList.screenWidth, ScrollList.screenHeight);
    }

    /**
     * Also true for an empty list; a contentHeight of -1 alone never makes this true.
     */
    public final boolean needsScrolling() {
        final MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
        final int availableHeight = canvas.getHeight() - (canvas.getBannerHeight() + canvas.getTitleHeight());
        return this.contentHeight > availableHeight || this.itemIds.length == 0;
    }

    public final void paintScrollBar(final Graphics g) {
        if (!this.needsScrolling()) {
            return;
        }
        final MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
        g.setClip(0, -1, canvas.getWidth(), canvas.getHeight());
        final int availableHeight = canvas.getHeight() - (canvas.getBannerHeight() + canvas.getTitleHeight());
        // Together with needsScrolling, the bar is drawn only when contentHeight exceeds the
        // available height, which also keeps the division below from dividing by zero.
        if (this.itemIds.length == 0 && this.contentHeight <= availableHeight) {
            return;
        }
        final int trackHeight = availableHeight;
        final int barX = canvas.getWidth() - this.scrollBarWidth;
        final int visiblePercent = (trackHeight - 2) * 100 / this.contentHeight;
        final int thumbHeight = visiblePercent * (trackHeight - 2) / 100;
        final int thumbWidth = this.scrollBarWidth;
        // The thumb moves down as scrollPosition goes negative. With track 202, contentHeight 400
        // and scrollPosition -98: visiblePercent 50, thumbHeight 100, travel 102, scrollPercent
        // -9800/196 = -50, thumbY = 51.
        int scrollPercent = this.scrollPosition * 100 / Math.max(1, this.contentHeight - trackHeight - 2);
        if (scrollPercent > 100) {
            scrollPercent = 100;
        }
        final int travel = trackHeight - thumbHeight;
        int thumbY = -(travel * scrollPercent) / 100;
        if (thumbY > travel) {
            thumbY = travel;
        }
        g.setColor(this.theme.getColor("scrollbarbackground"));
        g.fillRect(barX, 0, this.scrollBarWidth, trackHeight);
        g.setColor(this.theme.getColor("scrollbarforeground"));
        UiFonts.fillGradientRect(g, barX, 0 + thumbY, thumbWidth, thumbHeight, false);
        g.setColor(this.theme.getColor("scrollbarborder"));
        g.drawRect(barX, -1, this.scrollBarWidth, trackHeight);
    }

    /**
     * Synchronized so two loads on one list never mix their arrays. Example of the topItem rule:
     * with visibleLines 5, focus 3 and a saved topItem of 0, 0+5 > 3, so the top moves to 3. An
     * unparsable topItem leaves the top at 0.
     */
    public synchronized void loadItem(final int itemIndex, final Document source) {
        this.itemIndex = itemIndex;
        this.source = source;
        this.itemTitle = source.getName(itemIndex);
        this.theme = source.getTheme();
        this.contentHeight = -1;
        this.itemIds = null;
        this.itemHeights = null;
        this.loadItems(source, itemIndex);
        if (this.itemIds != null && this.itemIds.length > 0) {
            this.topIndex = 0;
            if (this.focusIndex != -1) {
                // The document has one shared cursor, so seek and the attribute read must
                // happen under its lock.
                synchronized (source) {
                    source.seek(itemIndex);
                    final String attribute = source.getAttribute("topItem");
                    if (attribute != null) {
                        try {
                            this.topIndex = Integer.parseInt(attribute);
                            if (this.topIndex + this.visibleLines > this.focusIndex) {
                                this.topIndex = this.focusIndex;
                            }
                        }
                        catch (NumberFormatException ex) {}
                    }
                }
            }
            // No child had selected="true", so focus goes to the first selectable item, or stays
            // -1 if none is selectable.
            if (this.focusIndex == -1) {
                // focus the first selectable item
                this.focusIndex = 0;
                do {
                    if (this.selectable[this.focusIndex]) {
                        System.gc();
                        return;
                    }
                } while (++this.focusIndex != this.selectable.length);
                this.focusIndex = -1;
            }
        }
        System.gc();
    }

    public boolean allowsFocus() {
        return true;
    }

    public boolean allowsWrap() {
        return true;
    }

    public abstract void paint(final Graphics g);

    /**
     * Example: x 10, text width 100 and offset 0 give shifted 30, a period of 110+26 = 136 and
     * scroll 30, so the copies start at x 10 and x 140. Falling offsets move the text left. Once
     * the offset drops below -30 the remainder turns negative, and the copies keep sliding left.
     */
    public final void drawMarqueeText(final Graphics g, final String text, final int x, final int y, final int width, final boolean selected) {
        final int stringWidth = g.getFont().stringWidth(text);
        final int baseOffset = selected ? ScrollList.selectedMarqueeOffset : ScrollList.marqueeOffset;
        final int shifted = baseOffset + 30;
        final int textEnd = x + stringWidth;
        final int gap = 30 - 4;
        final int scroll = shifted % (textEnd + gap);
        final int height = MIDPMoblet.getInstance().getCanvas().getHeight();
        g.setClip(x, 0, width, height);
        // the text is drawn twice so that it wraps around while scrolling
        g.drawString(text, x + scroll - 30, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + scroll + stringWidth, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, MIDPMoblet.getInstance().getCanvas().getWidth(), height);
        // lastScrollTime is per list but the offsets are static, so each list that draws marquee
        // text can step them on its own timer.
        if (System.currentTimeMillis() - this.lastScrollTime >= 300L) {
            this.lastScrollTime = System.currentTimeMillis();
            ScrollList.selectedMarqueeOffset -= 4;
            ScrollList.marqueeOffset -= 4;
        }
    }

    /**
     * Counts items from topIndex whose running height stays below the available height. An item
     * that only partly fits counts as not visible, except the top item. With 100 pixels and
     * heights 40, 40, 40, items 0 and 1 are visible. With all heights 0 every later item counts as
     * visible.
     */
    public final boolean isItemVisible(final int i) {
        if (i < this.topIndex) {
            return false;
        }
        final MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
        final int availableHeight = canvas.getHeight() - (canvas.getBannerHeight() + canvas.getTitleHeight());
        int lastVisible = 0;
        int total = this.itemHeights[this.topIndex];
        int index = this.topIndex;
        if (total < availableHeight) {
            for (; total < availableHeight; total += this.itemHeights[++index]) {
                lastVisible = index;
                if (index >= this.itemHeights.length - 1) {
                    break;
                }
            }
        }
        else {
            lastVisible = this.topIndex;
        }
        return lastVisible + 1 > i;
    }

    /**
     * Two passes, each holding the document lock for its own cursor moves. The first keeps only
     * visible children and takes the first child marked selected="true" as both focus and top. The
     * second marks each kept child selectable unless its attribute is "false".
     */
    private void loadItems(final Document document, final int current) {
        this.topIndex = -1;
        this.focusIndex = -1;
        int count = 0;
        int[] childIds;
        synchronized (document) {
            document.seek(current);
            childIds = document.getChildren();
            this.itemIds = new int[childIds.length];
            this.itemHeights = new int[childIds.length];
            for (int i = 0; i < childIds.length; ++i) {
                final int childId = childIds[i];
                document.seek(childId);
                if (document.isVisible()) {
                    this.itemHeights[count] = 0;
                    this.itemIds[count++] = childId;
                    if (this.focusIndex == -1) {
                        document.seek(childId);
                        final String attribute = document.getAttribute("selected");
                        if (attribute != null && attribute.equals("true")) {
                            // count-1 is the position among visible children only: the third
                            // visible child gives 2, whatever its place among all children.
                            this.focusIndex = count - 1;
                            this.topIndex = count - 1;
                        }
                    }
                }
            }
        }
        // Trims itemIds when some children were hidden. itemHeights keeps its full length, with
        // only its first count entries set.
        if (count < childIds.length) {
            final int[] itemIds = new int[count];
            System.arraycopy(this.itemIds, 0, itemIds, 0, count);
            this.itemIds = itemIds;
        }
        this.selectable = new boolean[this.itemIds.length];
        synchronized (document) {
            for (int j = 0; j < this.itemIds.length; ++j) {
                document.seek(this.itemIds[j]);
                final String selectableValue = document.getAttribute("selectable");
                boolean isSelectable = true;
                if (selectableValue != null && selectableValue.equals("false")) {
                    isSelectable = false;
                }
                this.selectable[j] = isSelectable;
            }
        }
    }
}
