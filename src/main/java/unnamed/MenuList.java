/*
 * Provides one screen object that works in four modes chosen by its constructor: a scrolling form
 * of Attribute rows built per menu type, a popup list anchored to the screen bottom whose rows are
 * child MenuList objects, a boxed multi-line message beside a picture, and a splash or progress
 * view animated by a worker thread. Most instance fields mean different things in each mode, so
 * only the methods of the mode that built the object may be mixed. Static helpers cover cached
 * images and sprites, bevelled drawing, text wrapping and truncation, URL joining and resolving,
 * tag tokenizing and record store persistence.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Implements Runnable only for the splash view: run repaints the owner on a timer until worker no
 * longer names the running thread.
 */
public final class MenuList
implements Runnable
{
    /**
     * Form: index of the last row in the window, where bottom-up drawing starts. Text box: picture
     * height. Splash: top y of the box.
     */
    private int scrollIndex;
    /**
     * Form: index of the focused row. Menu: the widest the popup may grow. Text box: first line
     * shown. Splash: how many 16-pixel icons fit across the box.
     */
    private int firstVisible;
    /**
     * Form: the menu type given to buildLayout. Menu: tallest row area in pixels, always a whole
     * number of rows. Text box: last line shown. Splash: x of the first icon.
     */
    public int lastIndex;
    /**
     * Form: first row drawn in top-down mode. Menu: last visible row. Text box: height of the text
     * area in pixels. Splash: box width.
     */
    private int extent;
    /**
     * Form: height of a checkbox row. Menu: current popup width. Text box: picture width.
     */
    private int itemWidth;
    /**
     * Form: height of a section label, link or image caption row. Menu: number of rows shown at
     * once. Text box: header height. Splash: box height.
     */
    public int itemHeight;
    /**
     * Form: height of a button. Menu: height of the header bar. Text box: box width. Splash: title
     * height plus 6.
     */
    private int barHeight;
    /**
     * Form: width available to wrapped text. Text box: fixed 12, the inset of the scroll arrows
     * from the right of the text.
     */
    private int textWidth;
    /**
     * Form: height of a field or drop-down box. Splash: vertical centre of the box. The text box
     * constructors set it to -1.
     */
    public int lineHeight;
    /**
     * Form: width of field boxes. Menu: selected row. Text box: box width. Splash: the style that
     * picks size, colours and timing.
     */
    public int selectedIndex;
    /**
     * Form: capacity of the arrays drawForm uses to defer drop-downs, set only by the menu types
     * that add drop-downs and zero for the rest. Menu and text box: pixel height of one row.
     * Splash: left x of the box.
     */
    private int rowHeight;
    /**
     * Form: top of the row area and length of the title gradient. Menu: first visible row. Text
     * box: style, where 2 picks the alternate colours and picture. Splash: animation frame
     * counter.
     */
    public int topY;
    /**
     * Client asked for repaints; only the splash constructor sets it, so setCaption with style 5
     * and run need that mode.
     */
    private Client owner;
    /**
     * Form: height of the picture shown in a type-16 row. Menu: current pixel height of the row
     * area. Menu row: the extra value passed in.
     */
    public int imageHeight;
    /**
     * Menu row: adds the arrow sprite at the right. Splash style 5: the status strip has been
     * painted since the last caption change.
     */
    public boolean drawn;
    /**
     * Form: image for type-16 rows. Text box: image drawn left of the text, defaulting to resource
     * 136 or 137.
     */
    private Image picture;
    /**
     * The only thread run keeps looping for; volatile so the null written by stopThread is seen by
     * the running thread.
     */
    private volatile Thread worker;
    /**
     * Rows: Attribute objects in form mode, child MenuList objects in menu mode, String lines in
     * text box mode. Accessors cast to the type of their mode, so a mismatch throws
     * ClassCastException.
     */
    public Vector items;
    /**
     * One colour per pixel row of the title bar, read by drawForm for y from 0 to topY - 1.
     */
    private int[] titleGradient;
    /**
     * Per-pixel-row colours of the button drawn most recently, rebuilt on each drawHeaderItem
     * call.
     */
    private int[] gradientRow;
    /**
     * Sheet of 12-pixel icons from resource 129, loaded on the first drawSprite call and dropped
     * by clearImages.
     */
    private static Image spriteSheet;
    /**
     * Decoded images kept by getCachedImage, one per resource id, until clearImages drops them; a
     * load that gave null is tried again on the next request.
     */
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image arrowImage;
    private static Image borderImage;
    private static Image separatorImage;
    private static Image panelImage;
    private static Image placeholderImage;
    private static Image loadingImage;
    private static Image checkImage;
    /**
     * Menu row: text drawn at the left, truncated to whatever width the icon, arrow, value or hint
     * leave.
     */
    public String label;
    /**
     * Title of the form, splash or text box, truncated by setCaption in splash mode; on menu rows
     * an extra stored text that drawMenu does not show.
     */
    public String caption;
    /**
     * Menu: header text. Menu row: hint drawn in a 12-pixel box when value is null. Form: text
     * used by menu types 30 and 60 and replaced by updateEntries.
     */
    public String footer;
    /**
     * Menu row kind; kind 2 draws both the label and the value in resource colour 30.
     */
    public byte kind;
    /**
     * Menu row: text drawn right-aligned; when non-null, even empty, it takes the place of the
     * hint box.
     */
    public String value;
    /**
     * Menu row: draws a line in resource colour 32 along the bottom of the row.
     */
    public boolean underlined;
    /**
     * Form: nonzero lays rows out upward from scrollIndex against the bottom edge, zero lays them
     * downward from extent. Menu row: sprite for the left icon, -1 for none. Text box: most lines
     * shown at once.
     */
    public int bottomUp;
    /**
     * Space position saved between rounds of parseAttributes, each round resuming from it; static,
     * so every call shares it.
     */
    private static int parseIndex = -1;
    
    /**
     * Stores picture, value and footer before buildLayout because menu types 30 and 60 read the
     * picture and footer fields while they create rows.
     */
    public MenuList(String title, int menuType, String text, Vector choices, Image picture, String value, String footer) {
        this.picture = picture;
        this.footer = footer;
        this.value = value;
        buildLayout(title, menuType, text, choices);
    }
    /**
     * Builds the row list for menuType, then measures how much fits below the title and gives
     * focus to the first row that accepts input. The switch only appends rows; every size used
     * later comes from the metrics set before it.
     */
    private void buildLayout(String title, int menuType, String text, Vector choices) {
        items = new Vector();
        // Text wraps 3 pixels in from each side; field boxes are a further 20 pixels narrower.
        textWidth = Client.screenWidth - 6;
        selectedIndex = textWidth - 20;
        // topY is the title bar height plus 6, and also the number of gradient colours computed
        // below.
        topY = Client.titleHeight + 6;
        // One font-derived height serves fields, labels and checkbox rows; buttons take 2 pixels
        // more.
        int metric = Client.screenGraphics.getFont().getHeight() + 2;
        itemWidth = metric;
        lineHeight = metric;
        itemHeight = metric;
        barHeight = Client.screenGraphics.getFont().getHeight() + 4;
        caption = title;
        lastIndex = menuType;
        // Gradient from resource colour 62 to 63 with one entry per title pixel row.
        titleGradient = gradientColors(getResourceInt(62), getResourceInt(63), topY);
        switch (menuType) {
            case 1: {
                // This case adds two drop-downs, so drawForm needs two slots to defer them.
                rowHeight = 2;
                items.addElement(new Attribute(false, null, 2, getLocalizedString(188)));
                Vector optionList = new Vector();
                // The first drop-down lists only options at level 2, built from each option's key
                // and count.
                if (Client.options != null && !Client.options.isEmpty()) {
                    Enumeration optEnum = Client.options.elements();
                    while (optEnum.hasMoreElements()) {
                        Attribute option = (Attribute)optEnum.nextElement();
                        if (option.level == 2) {
                            optionList.addElement(new Attribute(option.key, String.valueOf(option.count), false));
                        }
                    }
                }
                addSubmenu(0, optionList, 0, getLocalizedString(188));
                items.addElement(new Attribute(false, null, 2, getLocalizedString(328)));
                items.addElement(new Attribute(false, text, 0, getLocalizedString(328)));
                items.addElement(new Attribute(false, null, 2, getLocalizedString(17)));
                addSubmenu(0, buildItems(choices), 0, getLocalizedString(134));
                // Type 4 rows are 3-pixel spacers and type 5 rows are buttons.
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(10)));
                break;
            }
            case 9: {
                // addSection adds a label, a field holding the value and a spacer, so each name
                // below becomes an empty field captioned by that name.
                addSection(getLocalizedString(104), null);
                addSection(getLocalizedString(197), null);
                addTextLines(getLocalizedString(199));
                items.addElement(new Attribute(false, null, 9, getLocalizedString(199)));
                // A null or empty name list adds no fields.
                String[] names = Client.getItemNames();
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        addSection(names[i], null);
                    }
                }
                items.addElement(new Attribute(false, null, 5, getLocalizedString(322)));
                break;
            }
            case 13: {
                // Fields prefilled with Session.onLabel and Session.offLabel.
                addSection(getLocalizedString(285), Session.onLabel);
                addSection(getLocalizedString(233), Session.offLabel);
                // Checkbox states follow Client.mode: mode 2 checks the first, mode 1 the second.
                addWrappedText(getLocalizedString(306), Client.mode == 2, getLocalizedString(306));
                addWrappedText(getLocalizedString(148), Client.mode == 1, getLocalizedString(148));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(82)));
                break;
            }
            case 14: {
                addTextLines(getLocalizedString(355));
                items.addElement(new Attribute(false, null, 4, null));
                // A type-9 field prefilled with Client.savedName.
                items.addElement(new Attribute(true, Client.savedName, 9, getLocalizedString(199)));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(88)));
                break;
            }
            case 15: {
                addSection(getLocalizedString(328), null);
                items.addElement(new Attribute(false, null, 2, getLocalizedString(227)));
                items.addElement(new Attribute(false, null, 1, getLocalizedString(227)));
                // Each checkbox is checked when its config int, 8, 5 or 7, equals 1.
                addWrappedText(getLocalizedString(252), Config.config.getInt((short) 8).intValue() == 1, getLocalizedString(252));
                addWrappedText(getLocalizedString(27), Config.config.getInt((short) 5).intValue() == 1, getLocalizedString(27));
                addWrappedText(getLocalizedString(184), Config.config.getInt((short) 7).intValue() == 1, getLocalizedString(184));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(183)));
                items.addElement(new Attribute(false, null, 4, null));
                // Type 10 rows are links, each preceded by a spacer.
                items.addElement(new Attribute(false, null, 10, getLocalizedString(127)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(247)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(86)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(56)));
                break;
            }
            case 23: {
                addTextLines(getLocalizedString(161));
                addTextLines(getLocalizedString(199));
                items.addElement(new Attribute(false, null, 9, getLocalizedString(199)));
                // Field prefilled with config string 1.
                addSection(getLocalizedString(357), Config.config.getString((short) 1));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(156)));
                break;
            }
            case 30: {
                // Image row whose string 407 has %a replaced by 2 and %b by 3.
                addFormatted("2", "3");
                // With text given the section is a label plus a second label showing the text;
                // without it an empty field is added.
                if (text != null) {
                    items.addElement(new Attribute(false, null, 2, getLocalizedString(328)));
                    items.addElement(new Attribute(false, text, 2, text));
                    items.addElement(new Attribute(false, null, 4, null));
                } else {
                    addSection(getLocalizedString(328), null);
                }
                items.addElement(new Attribute(false, null, 2, getLocalizedString(227)));
                items.addElement(new Attribute(false, null, 1, getLocalizedString(227)));
                // The label for the next field gets an asterisk appended.
                items.addElement(new Attribute(false, null, 2, new StringBuffer().append(getLocalizedString(199)).append("*").toString()));
                // Field prefilled with the footer passed to the constructor.
                items.addElement(new Attribute(true, footer, 9, getLocalizedString(199)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 2, getLocalizedString(116)));
                // Type 16 shows the picture below a half-width field.
                items.addElement(new Attribute(false, null, 16, getLocalizedString(268)));
                // imageHeight must be known before the layout pass below, which charges a type-16
                // row lineHeight + 3 + imageHeight pixels; without a picture only the field is
                // charged.
                if (picture != null) {
                    imageHeight = picture.getHeight();
                } else {
                    imageHeight = 0;
                }
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 4, null));
                // Checkbox that starts checked, with source text TC.
                addWrappedText(getLocalizedString(150), true, "TC");
                items.addElement(new Attribute(false, null, 10, getLocalizedString(307)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(304)));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(145)));
                addTextLines(getLocalizedString(229));
                break;
            }
            case 36: {
                int endIdx;
                // Splits text at newlines: each non-empty line is wrapped into labels and each
                // empty line becomes a spacer. Example: a, newline, newline, b gives label a, a
                // spacer, then label b; a trailing newline adds nothing.
                for (int startIdx = 0; startIdx < text.length(); startIdx = endIdx + 1) {
                    endIdx = text.indexOf("\n", startIdx);
                    if (endIdx == -1) {
                        addTextLines(text.substring(startIdx, text.length()));
                        break;
                    }
                    if (text.substring(startIdx, endIdx) != null && text.substring(startIdx, endIdx).length() != 0) {
                        addTextLines(text.substring(startIdx, endIdx));
                    } else {
                        items.addElement(new Attribute(false, null, 4, null));
                    }
                }
                break;
            }
            case 40: {
                addTextLines(getLocalizedString(310));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(true, Client.savedName, 9, getLocalizedString(199)));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(88)));
                break;
            }
            case 41: {
                addFormatted("3", "3");
                items.addElement(new Attribute(false, null, 4, null));
                addSection(getLocalizedString(387), null);
                items.addElement(new Attribute(false, null, 5, getLocalizedString(412)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(262)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 10, getLocalizedString(410)));
                break;
            }
            case 43: {
                // Picture row with image 122 and alignment 17, top and horizontal centre, which
                // drawPicture places at the middle of the screen.
                Attribute attribute = new Attribute(false, null, 15, "");
                attribute.image = getCachedImage(122);
                attribute.align = 17;
                items.addElement(attribute);
                addTextLines(getLocalizedString(408));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(183)));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(248)));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(56)));
                break;
            }
            case 49: {
                addTextLines(getLocalizedString(341));
                break;
            }
            case 52: {
                items.addElement(new Attribute(false, null, 2, getLocalizedString(228)));
                items.addElement(new Attribute(false, null, 9, getLocalizedString(199)));
                // One drop-down follows in this case.
                rowHeight = 1;
                addSection(getLocalizedString(212), null);
                items.addElement(new Attribute(false, null, 2, getLocalizedString(17)));
                addSubmenu(0, buildItems(choices), 0, getLocalizedString(134));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(10)));
                break;
            }
            case 54: {
                addTextLines(getLocalizedString(414));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(306)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(148)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(189)));
                break;
            }
            case 57: {
                items.addElement(new Attribute(false, null, 2, getLocalizedString(197)));
                items.addElement(new Attribute(false, text, 0, getLocalizedString(328)));
                rowHeight = 1;
                items.addElement(new Attribute(false, null, 2, getLocalizedString(17)));
                addSubmenu(0, buildItems(choices), 0, getLocalizedString(134));
                // Unchecked checkbox with text from string 290 and source string 289.
                addWrappedText(getLocalizedString(290), false, getLocalizedString(289));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(10)));
                break;
            }
            case 60: {
                // The footer is wrapped into labels above a picture field and a button.
                addTextLines(footer);
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 16, getLocalizedString(268)));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 4, null));
                items.addElement(new Attribute(false, null, 5, getLocalizedString(281)));
                break;
            }
            case 62: {
                addFormatted("1", "3");
                // Only when choices are given is a label added here and each choice, shown by its
                // toString, added as a link.
                if (choices != null) {
                    items.addElement(new Attribute(false, null, 2, getLocalizedString(392)));
                }
                items.addElement(new Attribute(false, null, 2, getLocalizedString(394)));
                if (text == null) {
                    addSection(getLocalizedString(328), null);
                } else {
                    addSection(getLocalizedString(328), text);
                }
                if (choices != null) {
                    int sizeIdx = 0;
                    items.addElement(new Attribute(false, null, 2, getLocalizedString(393)));
                    while (sizeIdx < choices.size()) {
                        items.addElement(new Attribute(false, null, 10, choices.elementAt(sizeIdx).toString()));
                        ++sizeIdx;
                    }
                }
                items.addElement(new Attribute(false, null, 5, getLocalizedString(391)));
                break;
            }
            default:
                break;
        }
        // Subtracts row heights from the space below the title until it goes negative. scrollIndex
        // ends as the first row that overflows or, when everything fits, the last row. Example:
        // 100 pixels and rows of 40 leave 60, 20, then -20, so scrollIndex is 2.
        int itemIndex = 0;
        extent = 0;
        int space = Client.screenHeight - topY;
        while (itemIndex < items.size()) {
            space = layoutRowHeight(itemIndex, space);
            if (space < 0) break;
            ++itemIndex;
        }
        if (space >= 0) {
            --itemIndex;
        }
        scrollIndex = itemIndex;
        int selectIndex = 0;
        // Type 15 forms make no focus call; types 36 and 49 focus row extent, which is 0 after the
        // pass; type 40 focuses its first button; the others focus the first row of a focusable
        // type.
        switch (lastIndex) {
            case 15: {
                return;
            }
            case 36: 
            case 49: {
                selectIndex = extent;
                break;
            }
            case 40: {
                // Case 40 always adds a button, so this search ends on it.
                while (getItemType(selectIndex) != 5) {
                    ++selectIndex;
                }
                break;
            }
            default: {
                // skip non-selectable rows up to the first focusable one
                while (getItemType(selectIndex) != 5 && getItemType(selectIndex) != 0 && getItemType(selectIndex) != 1
                        && getItemType(selectIndex) != 12 && getItemType(selectIndex) != 9 && getItemType(selectIndex) != 16
                        && getItemType(selectIndex) != 3 && getItemType(selectIndex) != 10 && selectIndex < this.items.size()) {
                    ++selectIndex;
                }
                break;
            }
        }
        this.scrollToItem(selectIndex);
    }
    /**
     * Moves focus to the next row that accepts input and scrolls the form so it is visible. An
     * open drop-down consumes the key instead, moving its own selection. Locks this, like the row
     * accessors it calls.
     */
    public void selectNext() {
        synchronized (this) {
            if (this.getFirstVisible() < this.getSize() - 1) {
                // An open drop-down is a type-12 row with underlined set; its sub-selection moves
                // down and stops on the last option.
                if (this.getItemType(this.getFirstVisible()) == 12) {
                    Attribute attribute = (Attribute)this.items.elementAt(this.getFirstVisible());
                    if (attribute.type == 12 && attribute.underlined) {
                        attribute.selectedSub++;
                        if (attribute.selectedSub > attribute.subItems.size() - 1) {
                            attribute.selectedSub--;
                        }
                        return;
                    }
                }
                int i;
                // Scans forward for the next field (types 0, 1, 3, 9, 16), button, link or
                // drop-down, or a type-6 row with its wrapped flag set; every other row is passed
                // over.
                for (i = this.getFirstVisible() + 1; i <= this.getSize() - 1 && this.getItemType(i) != 0 && this.getItemType(i) != 9
                        && this.getItemType(i) != 12 && this.getItemType(i) != 16 && this.getItemType(i) != 1
                        && this.getItemType(i) != 3 && this.getItemType(i) != 5 && this.getItemType(i) != 10
                        && (this.getItemType(i) != 6 || this.getItemType(i) == 6 && !this.isItemWrapped(i)); i++) {
                }
                // Past the end the last row is taken whatever its type.
                if (i > this.getSize() - 1) {
                    i = this.getSize() - 1;
                }
                if (i > this.getSize() - 1) {
                    return;
                }
                // The new row is at or below the window end, so the window is rebuilt to end on
                // it.
                if (i >= this.scrollIndex) {
                    this.scrollToItem(i);
                    // A focused type-6 row is followed by any type-6 rows without the wrapped
                    // flag, and the window end moves past them so they show with it.
                    if (this.getItemType(i) == 6) {
                        while (i + 1 <= this.getSize() - 1 && this.getItemType(i + 1) == 6 && !this.isItemWrapped(i + 1)) {
                            ++i;
                        }
                    }
                    this.scrollIndex = i;
                    // Lays rows out upward from the new end until the height below the title is
                    // used up; extent becomes the first row that fits. A full screen switches to
                    // bottom-up drawing, spare space to top-down from extent.
                    int space = Client.screenHeight - this.topY;
                    int idx = this.scrollIndex;
                    while (idx >= 0) {
                        if ((space = this.layoutRowHeight(idx, space)) < 0) break;
                        --idx;
                    }
                    if (space <= 0) {
                        this.extent = idx + 1;
                        this.bottomUp = 1;
                        return;
                    }
                    this.extent = idx + 1;
                    this.bottomUp = 0;
                    return;
                }
                // The target lies inside the window: an open drop-down keeps the key, any other
                // row simply hands focus on.
                Attribute attribute = (Attribute)this.items.elementAt(this.getFirstVisible());
                if (attribute.type == 12 && attribute.underlined) {
                    attribute.selectedSub++;
                    if (attribute.selectedSub > attribute.subItems.size() - 1) {
                        attribute.selectedSub--;
                    }
                } else {
                    this.scrollToItem(i);
                }
            } else if (this.getFirstVisible() < this.items.size()) {
                Attribute attribute = (Attribute)this.items.elementAt(this.getFirstVisible());
                if (attribute.type == 12 && attribute.underlined) {
                    attribute.selectedSub++;
                    if (attribute.selectedSub > attribute.subItems.size() - 1) {
                        attribute.selectedSub--;
                    }
                }
                if (this.getFirstVisible() > this.scrollIndex) {
                    this.extent += this.getFirstVisible() - this.scrollIndex;
                    this.scrollIndex = this.getFirstVisible();
                    this.bottomUp = 1;
                }
                return;
            }
        }
    }
    /**
     * Moves focus to the previous row that accepts input or, when the focused drop-down is open,
     * moves its selection up, stopping at the first option.
     */
    public void selectPrevious() {
        synchronized (this) {
            if (this.getFirstVisible() > 0) {
                int i;
                // Walks back over spacers, labels, type-15 pictures and type-6 rows without the
                // wrapped flag; row 0 stops the walk whatever its type.
                for (i = this.getFirstVisible() - 1; i > 0 && (this.getItemType(i) == 4 || this.getItemType(i) == 2
                        || this.getItemType(i) == 15 || this.getItemType(i) == 6 && !this.isItemWrapped(i)); i--) {
                }
                Attribute attribute = (Attribute)this.items.elementAt(this.getFirstVisible());
                if (attribute.type == 12 && attribute.underlined) {
                    attribute.selectedSub--;
                    if (attribute.selectedSub < 0) {
                        attribute.selectedSub = 0;
                    }
                } else if (i > 0) {
                    this.scrollToItem(i);
                    // Labels and spacers right above the new focus are counted in, so its caption
                    // scrolls into view with it.
                    while (i - 1 >= 0 && (this.getItemType(i - 1) == 4 || this.getItemType(i - 1) == 2)) {
                        --i;
                    }
                    // If they reach above the window start, the window restarts there and its end
                    // is found by laying rows out downward; drawing becomes top-down.
                    if (i <= this.extent) {
                        this.extent = i;
                        int space = Client.screenHeight - this.topY;
                        int idx = this.extent;
                        while (idx < this.getSize()) {
                            if ((space = this.layoutRowHeight(idx, space)) < 0) break;
                            ++idx;
                        }
                        this.scrollIndex = idx;
                        this.bottomUp = 0;
                        return;
                    }
                } else if (this.extent > 0) {
                    --this.extent;
                    --this.scrollIndex;
                    this.bottomUp = 0;
                }
            }
        }
    }
    
    /**
     * Checks from row 0 whether every row fits below the title. When they do, a window not
     * starting at row 0 slides up one row and drawing switches to top-down; when they do not,
     * nothing changes.
     */
    public void relayout() {
        synchronized (this) {
            if (this.extent >= 0) {
                int space = Client.screenHeight - this.topY;
                int idx = 0;
                while (idx < this.getSize()) {
                    if ((space = this.layoutRowHeight(idx, space)) < 0) break;
                    ++idx;
                }
                if (space >= 0) {
                    if (this.extent > 0) {
                        --this.scrollIndex;
                        --this.extent;
                    }
                    this.bottomUp = 0;
                }
                return;
            }
        }
    }
    
    /**
     * Returns a popup to its start: selection 0, window from row 0 (row 1 when extent was
     * negative), and the window end recomputed by clampScroll.
     */
    public void resetScroll() {
        synchronized (this) {
            this.topY = 0;
            synchronized (this) {
                if (this.extent >= 0) {
                    if (this.topY > 0) {
                        this.topY = 0;
                        --this.extent;
                    }
                } else {
                    ++this.topY;
                    this.extent = 0;
                }
                this.selectedIndex = 0;
            }
            this.clampScroll();
        }
    }
    /**
     * Pages a popup down. With fewer items than rows shown, the last item is selected. Otherwise a
     * selection away from the second-last visible row, with neither it nor the window end at the
     * list end, moves to the last visible row while the window slides down one. Else the window
     * restarts just past its old end with the selection on the row before the new end, and a
     * window that would pass the list end is pulled back to end on the last item, which is
     * selected.
     */
    public void pageDown() {
        synchronized (this.items) {
            if (this.items.size() >= this.itemHeight) {
                if (this.selectedIndex != this.extent - 1 && this.selectedIndex != this.items.size() - 1 && this.extent != this.items.size() - 1) {
                    this.selectedIndex = this.extent;
                    ++this.topY;
                    this.clampScroll();
                } else {
                    this.topY = this.extent + 1;
                    this.clampScroll();
                    this.selectedIndex = this.extent - 1;
                    if (this.topY + this.itemHeight > this.items.size()) {
                        this.extent = this.items.size() - 1;
                        this.topY = this.extent - this.itemHeight + 1;
                        this.selectedIndex = this.items.size() - 1;
                        return;
                    }
                }
                return;
            }
            this.selectedIndex = this.items.size() - 1;
        }
    }
    /**
     * Pages a popup up. With fewer items than rows shown, row 0 is selected. Otherwise a selection
     * away from the second visible row and from row 0, with the window not at the top, moves to
     * the top visible row while the window slides up one. Else the window is rebuilt to end on the
     * old top row with the selection on its second row; a window that would start above row 0 is
     * reset to the first page with row 0 selected.
     */
    public void pageUp() {
        synchronized (this.items) {
            if (this.items.size() >= this.itemHeight) {
                if (this.selectedIndex != this.topY + 1 && this.selectedIndex != 0 && this.topY != 0) {
                    this.selectedIndex = this.topY;
                    --this.topY;
                    this.clampScroll();
                } else {
                    this.extent = this.topY;
                    this.topY = this.extent - this.itemHeight + 1;
                    this.selectedIndex = this.topY + 1;
                    if (this.topY < 0) {
                        this.topY = 0;
                        this.extent = this.itemHeight - 1;
                        this.selectedIndex = 0;
                        return;
                    }
                }
                return;
            }
            this.selectedIndex = 0;
        }
    }
    /**
     * Moves the popup selection up one. From row 0 it wraps to the last item and shows the final
     * page. On the second visible row with the window not at the top, the window scrolls up one
     * first, keeping the selection one row below the top; a selection on the top visible row does
     * not move.
     */
    public void cursorUp() {
        synchronized (this.items) {
            if (this.items.size() > 1) {
                if (this.selectedIndex != 0) {
                    if (this.selectedIndex <= this.topY + 1) {
                        if (this.selectedIndex != this.topY + 1) return;
                        if (this.topY != 0) {
                            --this.topY;
                            --this.extent;
                        }
                    }
                    --this.selectedIndex;
                } else {
                    // Example: 20 items with 7 rows shown make the window rows 13 to 19, with row
                    // 19 selected.
                    this.extent = this.items.size() - 1;
                    this.selectedIndex = this.extent;
                    if (this.items.size() <= this.itemHeight) {
                        this.topY = 0;
                    } else {
                        this.topY = this.extent - this.itemHeight + 1;
                    }
                }
            }
        }
    }
    /**
     * Moves the popup selection down one. Inside the window it just moves; on the last visible row
     * the window also slides down one unless it already ends on the last item; from the last item
     * it wraps to row 0.
     */
    public void cursorDown() {
        synchronized (this.items) {
            if (this.items.size() > 1) {
                if (this.selectedIndex != this.items.size() - 1) {
                    if (this.selectedIndex < this.extent - 1) {
                        ++this.selectedIndex;
                    } else if (this.selectedIndex == this.extent - 1) {
                        if (this.extent != this.items.size() - 1) {
                            ++this.topY;
                            ++this.selectedIndex;
                            ++this.extent;
                        } else {
                            ++this.selectedIndex;
                        }
                    }
                } else {
                    // Wrapping to row 0 resets the window to the first page.
                    this.topY = 0;
                    this.selectedIndex = 0;
                    this.clampScroll();
                }
            }
        }
    }
    
    /**
     * Rewrites record store 40 from Client.cacheTable, one record per entry holding the key then
     * the value as UTF strings. Any failure after the store opens stops writing and keeps the
     * records added so far. Holds the cacheTable lock for the whole rewrite.
     */
    public static void saveRecords() {
        synchronized (Client.cacheTable) {
            RecordStore recordStore = null;
            try {
                // Records below are only appended, so the old store is deleted first; a missing
                // store throws and that is ignored.
                RecordStore.deleteRecordStore("40");
            }
            catch (Exception exception) {
            }
            try {
                recordStore = RecordStore.openRecordStore("40", true);
                Enumeration keys = Client.cacheTable.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    dataOutputStream.writeUTF(key.toString());
                    dataOutputStream.writeUTF(Client.cacheTable.get(key).toString());
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                }
            }
            catch (Exception exception) {
            }
            Client.closeStore(recordStore);
        }
    }
    
    /**
     * Appends a popup row labelled caption with name stored as its caption and no icon; a null
     * caption instead draws a separator under the last row. Each added row grows the popup through
     * addRowHeightInternal.
     */
    public void addEntry(String caption, String name) {
        synchronized (this.items) {
            if (caption != null) {
                this.items.addElement(new MenuList(caption, name, false));
                this.addRowHeightInternal(-1, caption, null, false, null);
            } else {
                ((MenuList)this.items.lastElement()).underlined = true;
            }
        }
    }
    
    /**
     * Appends a row with label at the left and the third argument drawn right-aligned as its
     * value; the second argument is stored as the row caption. The row has kind 1 and no icon.
     */
    public void addPair(String label, String value, String caption) {
        synchronized (this.items) {
            this.items.addElement(new MenuList(-1, label, (byte)1, caption, -1, value, false));
            this.addRowHeightInternal(-1, label, null, false, null);
        }
    }
    
    /**
     * The boolean becomes the row's underlined flag, so true draws a separator line under the row.
     */
    public void addCheckEntry(String label, String caption, boolean checked) {
        synchronized (this.items) {
            this.items.addElement(new MenuList(label, caption, checked));
            this.addRowHeightInternal(-1, label, null, false, null);
        }
    }
    
    /**
     * Appends a row with no icon whose name becomes the hint drawn in a box and whose drawn flag
     * adds the arrow sprite; extra is kept as the row's extra value. The width check counts the
     * arrow and the hint.
     */
    public void addTypedEntry(int typeId, String label, byte kindNum, String style, int extra, boolean drawn, String name, boolean underlined) {
        synchronized (this.items) {
            this.items.addElement(new MenuList(-1, label, kindNum, null, extra, name, drawn, underlined));
            this.addRowHeightInternal(-1, label, null, drawn, name);
        }
    }
    
    /**
     * Appends rather than replaces: itemIndex becomes the row's icon sprite, value the label, name
     * the right-aligned value, typeId the extra value and label the hint, and the underlined
     * argument turns on the arrow sprite.
     */
    public void setTypedEntry(int itemIndex, String value, byte kindNum, String name, int typeId, boolean underlined, String label) {
        synchronized (this.items) {
            this.items.addElement(new MenuList(itemIndex, value, kindNum, name, typeId, null, label, underlined));
            this.addRowHeightInternal(itemIndex, value, name, underlined, label);
        }
    }
    
    /**
     * Swaps the row at slotIndex: typeId becomes its icon sprite, value its label, name its
     * right-aligned value and style its extra value. Only the width is checked because the row
     * count does not change.
     */
    public void replaceEntry(int slotIndex, int typeId, String value, byte kindNum, String name, int style, String label, boolean underlined) {
        synchronized (this.items) {
            this.items.setElementAt(new MenuList(typeId, value, (byte)1, name, style, null, false), slotIndex);
            this.updateWidth(typeId, value, name, false, null);
        }
    }
    
    /**
     * Inserts a plain row at index whose value is an empty string, which drawMenu prefers over any
     * hint, so no hint box is drawn; suffix is stored as its caption.
     */
    public void insertEntryAt(int index, int typeId, String label, byte kindNum, String value, String suffix, boolean checked, String detail, boolean underlined) {
        synchronized (this.items) {
            this.items.insertElementAt(new MenuList(-1, label, (byte)1, "", -1, suffix, false), index);
            this.addRowHeightInternal(-1, label, null, false, null);
        }
    }
    
    /**
     * Selects, in the first drop-down row, the option whose key equals optKey; with no drop-down
     * or no match the selection is left as it was.
     */
    public void selectOption(String optKey) {
        synchronized (this.items) {
            int idx;
            for (idx = 0; idx < this.items.size() && this.getItemType(idx) != 12; ++idx) {
            }
            if (idx < this.items.size()) {
                Attribute attribute = (Attribute)this.items.elementAt(idx);
                Vector subItems = attribute.subItems;
                int i = 0;
                while (i < subItems.size()) {
                    if (((Attribute)subItems.elementAt(i)).key.equals(optKey)) {
                        attribute.selectedSub = i;
                        return;
                    }
                    ++i;
                }
            }
        }
    }
    
    /**
     * Grows the popup width to fit one row, never past the maximum in firstVisible. Width is 4
     * pixels plus the label, 16 more with an icon, 20 more for the arrow, plus the value width and
     * 8, or the hint width and 20. Example: an icon row with a 50-pixel label and a 30-pixel value
     * needs 20 + 50 + 30 + 8 = 108.
     */
    private void updateWidth(int typeId, String label, String caption, boolean warning, String detail) {
        // Once the width has reached the maximum, later rows leave it there.
        if (itemWidth < firstVisible) {
            int width;
            if (typeId != -1) {
                width = 20 + Client.smallFont.stringWidth(label);
            } else {
                width = 4 + Client.smallFont.stringWidth(label);
            }
            if (warning) {
                width += 20;
            }
            if (caption == null) {
                if (detail != null) {
                    width += Client.smallFont.stringWidth(detail) + 8 + 12;
                }
            } else {
                width += Client.smallFont.stringWidth(caption) + 8;
            }
            if (width > firstVisible) {
                itemWidth = firstVisible;
                return;
            }
            if (width > itemWidth) {
                itemWidth = width;
            }
        }
    }
    
    /**
     * Adds checkbox text as rows: the first line is a type-6 row carrying checked and source,
     * continuation lines are labels. Lines are limited to textWidth minus 23.
     */
    private synchronized void addWrappedText(String text, boolean checked, String source) {
        // Configured language zh-CN uses width-based breaking through wrapByWidth; the others
        // break between words.
        if (!Config.config.getString((short) 6).equals("zh-CN")) {
            int numTerms = 0;
            String temp = "";
            int position = 0;
            boolean first = true;
            // Counts space-separated words as one more than the number of spaces, so a b c gives
            // 3; empty text gives 0 and adds no rows.
            if (text.length() > 0) {
                do {
                    ++numTerms;
                } while ((position = text.indexOf(" ", position) + 1) > 0);
            }
            int startIndex = 0;
            for (int i = 0; i < numTerms; ++i) {
                String line;
                if (i < numTerms - 1) {
                    // Each word but the last ends at the next space; the last runs to the end of
                    // the text.
                    line = text.substring(startIndex, text.indexOf(" ", startIndex));
                    startIndex = text.indexOf(" ", startIndex) + 1;
                } else {
                    line = text.substring(startIndex, text.length());
                }
                // The word joins the current line when the line, a space and the word still fit.
                if (temp.length() > 0 && Client.screenGraphics.getFont().stringWidth(new StringBuffer().append(temp).append(" ").append(line).toString()) <= this.textWidth - 19 - 4) {
                    line = temp.concat(new StringBuffer().append(" ").append(line).toString());
                } else if (temp.length() == 0 && Client.screenGraphics.getFont().stringWidth(line) <= this.textWidth - 19 - 4) {
                    line = temp.concat(line);
                } else {
                    if (first) {
                        this.items.addElement(new Attribute(first, checked, source, 6, temp));
                    } else {
                        this.items.addElement(new Attribute(false, null, 2, temp));
                    }
                    first = false;
                }
                // At the last word the remaining line is emitted as the first row or as a label.
                if (i + 1 == numTerms) {
                    if (first) {
                        this.items.addElement(new Attribute(first, checked, source, 6, line));
                        // When nothing was emitted before, the single row should hold the whole
                        // text; any tail beyond that row's length is added as a label.
                        if (!line.trim().equals(text.trim())) {
                            this.items.addElement(new Attribute(false, null, 2, text.substring(line.length())));
                        }
                        return;
                    }
                    first = false;
                    this.items.addElement(new Attribute(false, null, 2, line));
                }
                temp = line;
            }
        } else {
            // The first wrapped line carries the checkbox state and source; the rest are labels.
            Vector lineList = MenuList.wrapByWidth(text, Client.screenGraphics.getFont(), this.textWidth - 19 - 4);
            for (int i = 0; i < lineList.size(); ++i) {
                if (i == 0) {
                    this.items.addElement(new Attribute(true, checked, source, 6, lineList.elementAt(i).toString()));
                    continue;
                }
                this.items.addElement(new Attribute(false, null, 2, lineList.elementAt(i).toString()));
            }
        }
    }
    
    /**
     * Word-wraps body into label rows no wider than textWidth; in the word path a null or empty
     * body adds nothing. Example with room for 10 characters: aa bb cccc dd gives the lines aa bb
     * cccc and dd.
     */
    private synchronized void addTextLines(String body) {
        int lineCount = 0;
        int lineStart = 0;
        String prevSeg = "";
        if (body != null && body.length() > 0) {
            do {
                ++lineCount;
            } while ((lineStart = body.indexOf(" ", lineStart) + 1) > 0);
        }
        lineStart = 0;
        if (!Config.config.getString((short) 6).equals("zh-CN")) {
            for (int i = 0; i < lineCount; ++i) {
                String chunk;
                if (i < lineCount - 1) {
                    chunk = body.substring(lineStart, body.indexOf(" ", lineStart));
                    lineStart = body.indexOf(" ", lineStart) + 1;
                } else {
                    chunk = body.substring(lineStart, body.length());
                }
                if (prevSeg.length() > 0 && Client.screenGraphics.getFont().stringWidth(new StringBuffer().append(prevSeg).append(" ").append(chunk).toString()) <= this.textWidth) {
                    chunk = prevSeg.concat(new StringBuffer().append(" ").append(chunk).toString());
                } else if (prevSeg.length() == 0 && Client.screenGraphics.getFont().stringWidth(chunk) <= this.textWidth) {
                    chunk = prevSeg.concat(chunk);
                } else if (prevSeg.length() > 0) {
                    // A word that does not fit ends the current line; an over-wide word alone
                    // still becomes a line of its own.
                    this.items.addElement(new Attribute(false, null, 2, prevSeg));
                }
                prevSeg = chunk;
                if (i + 1 != lineCount) continue;
                this.items.addElement(new Attribute(false, null, 2, prevSeg));
            }
        } else {
            Vector lineList = MenuList.wrapByWidth(body, Client.screenGraphics.getFont(), this.textWidth);
            for (int i = 0; i < lineList.size(); ++i) {
                this.items.addElement(new Attribute(false, null, 2, lineList.elementAt(i).toString()));
            }
        }
    }
    
    /**
     * Wraps text into lines for the text box, appends them, and resizes the text area to the
     * visible lines. Newlines force breaks and long lines break after the nearest space or
     * punctuation. Null text changes nothing.
     */
    public void appendText(String text) {
        synchronized (this.items) {
            if (text != null) {
                Font font = Client.screenGraphics.getFont();
                // Lines get the box width minus the picture width and the 12-pixel arrow inset.
                int maxWidth = this.selectedIndex - (this.itemWidth + this.textWidth);
                Vector lines = new Vector();
                int cut = 1;
                try {
                    while (true) {
                        // Each width search starts from the previous line's length; the first
                        // starts at 1.
                        int guess = cut;
                        if (text.equals("")) {
                            break;
                        }
                        cut = text.indexOf("\n");
                        // A newline ends the line there, unless the text before it is already too
                        // wide, in which case the width search runs instead.
                        if (cut > 0 && font.stringWidth(text.substring(0, cut - 1)) >= maxWidth) {
                            cut = -1;
                        }
                        search: {
                            if (cut == -1) {
                                // find the longest prefix that still fits
                                if (guess <= text.length()) {
                                    int step;
                                    if (font.stringWidth(text.substring(0, guess)) <= maxWidth) {
                                        step = 1;
                                    } else {
                                        step = -1;
                                    }
                                    // Steps one character at a time toward the longest prefix that
                                    // fits while one more character would not, stopping at the end
                                    // of the text.
                                    if (guess < text.length()) {
                                        do {
                                            if (font.stringWidth(text.substring(0, guess)) <= maxWidth
                                                    && font.stringWidth(text.substring(0, guess + 1)) > maxWidth) {
                                                break;
                                            }
                                            guess += step;
                                        } while (guess != text.length());
                                    }
                                } else {
                                    guess = text.length();
                                }
                                // then step back to the last word break
                                if (!" ,.;?!".equals("")) {
                                    // The break moves back to just after the nearest space or mark
                                    // in the set, which stays on the line; with no such mark the
                                    // line is cut at the width limit.
                                    if (guess < text.length()) {
                                        cut = guess;
                                        do {
                                            if (" ,.;?!".indexOf(text.substring(cut - 1, cut)) != -1) {
                                                break search;
                                            }
                                        } while (--cut != 0);
                                        cut = guess;
                                    } else {
                                        cut = guess;
                                    }
                                } else {
                                    cut = guess;
                                }
                            }
                        }
                        // A newline at the very start gives an empty line, and that newline is
                        // then dropped.
                        lines.addElement(text.substring(0, cut));
                        if (cut != text.length()) {
                            text = text.substring(cut);
                            // The newline that ended the line is not carried into the next one.
                            if (text.substring(0, 1).equals("\n")) {
                                text = text.substring(1);
                            }
                            continue;
                        }
                        text = "";
                    }
                } catch (Exception exception) {
                }
                // Lines found before any exception are still added.
                for (int i = 0; i < lines.size(); i++) {
                    this.items.addElement(lines.elementAt(i));
                }
                // Sizes the text area: all lines when they fit, else the most that can show.
                // Example: rowHeight 20 and room for 5 lines, 3 lines give an extent of 60 with
                // lastIndex 2, while 8 lines give 100 with lastIndex 4.
                if (this.items.size() <= this.bottomUp) {
                    this.extent = this.items.size() * this.rowHeight;
                    this.lastIndex = this.items.size() - 1;
                } else {
                    this.extent = this.bottomUp * this.rowHeight;
                    this.lastIndex = this.bottomUp - 1;
                }
                // The text area is never shorter than the picture plus 4 pixels.
                if (this.extent < this.scrollIndex + 4) {
                    this.extent = this.scrollIndex + 4;
                }
            }
        }
    }
    
    /**
     * Drops every cached static image, the sprite sheet included, so the next request decodes
     * again from resources.
     */
    public static void clearImages() {
        spriteSheet = null;
        arrowImage = null;
        backgroundImage = null;
        logoImage = null;
        checkImage = null;
        borderImage = null;
        separatorImage = null;
        panelImage = null;
        placeholderImage = null;
        loadingImage = null;
    }
    /**
     * Sizes the splash box from the style in selectedIndex and places a row of 16-pixel icons
     * centred in it. Example with a 176-pixel screen and style 0: width 154, left edge 11, 9
     * icons, first icon at x 16.
     */
    private void initLayout() {
        this.topY = 1;
        this.drawn = false;
        this.barHeight = Client.titleHeight + 6;
        // Styles 1, 2 and 4 take nearly the whole screen below the top bar.
        if (this.selectedIndex == 2 || this.selectedIndex == 1 || this.selectedIndex == 4) {
            this.extent = Client.screenWidth - 4;
            this.itemHeight = Client.screenHeight - Client.topBarOffset - 4;
        } else if (this.selectedIndex == 5) {
            this.topY = 28;
            this.extent = Client.screenWidth;
            this.itemHeight = Client.titleHeight + 6;
        } else {
            this.extent = Client.screenWidth / 8 * 7;
            this.itemHeight = Client.contentHeight / 16 * 15;
        }
        // The left edge centres the box horizontally; the top below centres it in the content
        // area.
        this.rowHeight = Client.screenWidth / 2 - this.extent / 2;
        this.scrollIndex = Client.topBarOffset + Client.contentHeight / 2 - this.itemHeight / 2;
        this.lineHeight = this.scrollIndex + this.itemHeight / 2;
        // Icons need 10 pixels of margin and 16 pixels each; the leftover width is split evenly to
        // place the first icon.
        this.firstVisible = (this.extent - 10) / 16;
        this.lastIndex = this.rowHeight + (this.extent - this.firstVisible * 16) / 2;
    }
    /**
     * Sets up a text box: picture size, header height, line spacing, box width, and how many lines
     * fit in 14/16 of the content height minus one. Example: content 160 and rowHeight 20 give 140
     * / 20 - 1 = 6 lines.
     */
    private void initMetrics() {
        if (this.picture == null) {
            // Style 2 defaults to image 137, the others to 136; both ids fall back to a 1x1 image,
            // so the size calls below get an image.
            this.picture = this.topY == 2 ? MenuList.getCachedImage(137) : MenuList.getCachedImage(136);
        }
        this.scrollIndex = this.picture.getHeight();
        this.itemWidth = this.picture.getWidth();
        this.itemHeight = Client.titleHeight + Client.smallFont.getHeight();
        this.rowHeight = Client.titleHeight + 6;
        this.textWidth = 12;
        this.barHeight = Client.screenWidth - 15;
        this.bottomUp = Client.contentHeight / 16 * 14 / this.rowHeight - 1;
        this.items = new Vector();
        this.selectedIndex = this.barHeight;
    }
    /**
     * Returns the image for a resource id, decoded from Client.resources. Ids 74, 126, 130 to 133,
     * 136, 137 and 140 are kept in static fields; any other id is decoded on every call. Missing
     * data or a failed decode give null, except for ids 136 and 137, which fall back to a 1x1
     * image.
     */
    public static Image getCachedImage(int imageId) {
        switch (imageId) {
            case 140: {
                if (panelImage != null) {
                    return panelImage;
                }
                break;
            }
            case 137: {
                if (loadingImage != null) {
                    return loadingImage;
                }
                break;
            }
            case 136: {
                if (placeholderImage != null) {
                    return placeholderImage;
                }
                break;
            }
            case 133: {
                if (separatorImage != null) {
                    return separatorImage;
                }
                break;
            }
            case 132: {
                if (checkImage != null) {
                    return checkImage;
                }
                break;
            }
            case 131: {
                if (arrowImage != null) {
                    return arrowImage;
                }
                break;
            }
            case 130: {
                if (borderImage != null) {
                    return borderImage;
                }
                break;
            }
            case 126: {
                if (backgroundImage != null) {
                    return backgroundImage;
                }
                break;
            }
            case 74: {
                if (logoImage != null) {
                    return logoImage;
                }
                break;
            }
        }
        Image image = null;
        byte[] buffer = Client.resources.getBytes((short)imageId);
        if (buffer != null) {
            try {
                image = Image.createImage(buffer, 0, buffer.length);
            }
            catch (Exception e) {
                image = null;
                e.printStackTrace();
            }
        }
        switch (imageId) {
            case 74: {
                logoImage = image;
                break;
            }
            case 126: {
                backgroundImage = image;
                break;
            }
            case 130: {
                borderImage = image;
                break;
            }
            case 131: {
                arrowImage = image;
                break;
            }
            case 133: {
                separatorImage = image;
                break;
            }
            case 132: {
                checkImage = image;
                break;
            }
            case 136: {
                if (image == null) {
                    image = Image.createImage(1, 1);
                }
                placeholderImage = image;
                break;
            }
            case 137: {
                if (image == null) {
                    image = Image.createImage(1, 1);
                }
                loadingImage = image;
                break;
            }
            case 140: {
                panelImage = image;
                break;
            }
        }
        return image;
    }
    /**
     * Menu constructor: sizes the popup from the screen and adds no rows yet. Example: content
     * height 160 and rowHeight 20 give 160 / 16 * 14 = 140 pixels, 7 rows, and a maximum height of
     * exactly 140. setFooter then sets the header and the starting width.
     */
    public MenuList(int menuId, String value) {
        this.barHeight = Client.titleHeight + 6;
        this.rowHeight = Client.titleHeight + 6;
        this.firstVisible = Client.screenWidth / 4 * 3;
        this.lastIndex = Client.contentHeight / 16 * 14;
        this.itemHeight = this.lastIndex / this.rowHeight;
        this.lastIndex = this.itemHeight * this.rowHeight;
        this.items = new Vector();
        this.bottomUp = menuId;
        this.setFooter(value);
    }
    /**
     * Menu row constructor: menuId becomes the icon sprite and typeId the extra value; caption is
     * kept but drawMenu does not draw it.
     */
    public MenuList(int menuId, String label, byte kindNum, String value, int typeId, String caption, boolean drawn) {
        this.bottomUp = menuId;
        this.label = label;
        this.kind = kindNum;
        this.value = value;
        this.imageHeight = typeId;
        this.caption = caption;
        this.drawn = drawn;
    }
    /**
     * Menu row constructor like the one above, but the seventh argument becomes the hint and
     * caption stays unset.
     */
    public MenuList(int menuId, String label, byte kindNum, String value, int typeId, String caption, String footer, boolean drawn) {
        this.bottomUp = menuId;
        this.label = label;
        this.kind = kindNum;
        this.value = value;
        this.imageHeight = typeId;
        this.footer = footer;
        this.drawn = drawn;
    }
    /**
     * Menu row constructor that stores by position: the first argument is the icon sprite, the
     * second the label, the fourth the right-aligned value, the fifth the extra value and the
     * sixth the hint.
     */
    public MenuList(int menuType, String value, byte kindNum, String footer, int imageHeight, String caption, boolean drawn, boolean underlined) {
        this.bottomUp = menuType;
        this.label = value;
        this.kind = kindNum;
        this.value = footer;
        this.imageHeight = imageHeight;
        this.footer = caption;
        this.underlined = underlined;
        this.drawn = drawn;
    }
    /**
     * Menu row with no icon and extra value -1; the third argument draws a separator under the
     * row.
     */
    public MenuList(String value, String footer, boolean underlined) {
        this.bottomUp = -1;
        this.label = value;
        this.imageHeight = -1;
        this.caption = footer;
        this.underlined = underlined;
    }
    /**
     * Text box with the given picture, or the default for its style when null; topY holds the
     * style.
     */
    public MenuList(int topY, String caption, Image picture) {
        this.lineHeight = -1;
        this.topY = topY;
        this.caption = caption;
        this.picture = picture;
        this.initMetrics();
    }
    /**
     * Text box with the default picture for its style.
     */
    public MenuList(int topY, String caption, boolean bottomUp) {
        this.lineHeight = -1;
        this.topY = topY;
        this.caption = caption;
        this.initMetrics();
    }
    /**
     * Splash constructor; initLayout must run before setCaption because the caption is truncated
     * to a width derived from extent.
     */
    public MenuList(Client owner, int style, String caption) {
        this.owner = owner;
        this.caption = caption;
        this.selectedIndex = style;
        this.initLayout();
        this.setCaption(caption);
    }
    /**
     * Form without picture, value or footer.
     */
    public MenuList(String caption, int menuId, String text, Vector items) {
        this.buildLayout(caption, menuId, text, items);
    }

    /**
     * Tiles image 130 at a 6-pixel pitch from (x, y), wrapping to a new row once a column passes
     * width and stopping once a row passes height, so one extra tile may overhang each edge;
     * drawScreen sets a clip before calling it. Resetting column to -1 lets the increment bring it
     * to 0, and a row holds at most 100 tiles.
     */
    public static void drawBackgroundTiles(Graphics g, int x, int y, int width, int height) {
        Image image = MenuList.getCachedImage(130);
        int row = 0;
        int column = 0;
        while (column < 100) {
            g.drawImage(image, column * 6 + x, row * 6 + y, 20);
            if (column * 6 > width) {
                column = -1;
                ++row;
            }
            if (row * 6 > height) break;
            ++column;
        }
    }
    /**
     * Tiles image 133 across an 8-pixel strip clipped to width, then adds sprite 70 at the top
     * centre for direction 0 or sprite 71 4 pixels higher for direction 1; other directions add no
     * sprite. The clip is left set for the caller to reset.
     */
    public static void drawScrollArrows(Graphics g, int x, int y, int width, int height, int direction) {
        int column = 0;
        g.setClip(x, y, width, 8);
        Image image = MenuList.getCachedImage(133);
        int row = 0;
        while (column < 1000) {
            g.drawImage(image, column * image.getWidth() + x, row * image.getHeight() + y, 20);
            if (column * image.getWidth() > width) {
                ++row;
                column = -1;
            }
            if (row * image.getHeight() > 8) break;
            ++column;
        }
        if (direction != 0) {
            if (direction == 1) {
                MenuList.drawSprite(g, 71, x + width / 2 - 6, y - 4, 20);
            }
            return;
        }
        MenuList.drawSprite(g, 70, x + width / 2 - 6, y, 20);
    }
    /**
     * With iconId at most 1, draws the sprite numbered iconSize. Larger ids are looked up with
     * Client.findAttribute; sizes outside 1 to 99 become 99, and sizes 99, 1, 4 and 3 pick the
     * full, small, medium and large image. Any other size, or a missing image, draws nothing.
     */
    public static void drawIconById(Graphics g, int iconId, int iconSize, int x, int y, int flags) {
        if (iconId <= 1) {
            MenuList.drawSprite(g, iconSize, x, y, 20);
            return;
        }
        Attribute attribute = Client.findAttribute(iconId);
        if (attribute != null) {
            if (iconSize <= 0 || iconSize > 99) {
                iconSize = 99;
            }
            if (iconSize == 99 && attribute.image != null) {
                g.drawImage(attribute.image, x, y, 20);
            } else if (iconSize == 1 && attribute.imageSmall != null) {
                g.drawImage(attribute.imageSmall, x, y, 20);
            } else if (iconSize == 4 && attribute.imageMedium != null) {
                g.drawImage(attribute.imageMedium, x, y, 20);
            } else if (iconSize == 3 && attribute.imageLarge != null) {
                g.drawImage(attribute.imageLarge, x, y, 20);
            }
        }
    }
    /**
     * Returns layout metric 6, which is resource int 112 or 0, whatever size is passed.
     */
    public static int defaultSize(int size) {
        return MenuList.getLayoutMetric(6, null);
    }
    /**
     * Interpolates each ARGB channel linearly in fixed point with 8 fractional bits, the first
     * entry being startColor. Example: black to 0xFF0000 in 3 steps gives a red step of (255 << 8)
     * / 2 = 32640 and the colours 0x000000, 0x7F0000 and 0xFF0000. A startColor of -1 or zero
     * steps return null; one step fills the array but also returns null.
     */
    public static int[] gradientColors(int startColor, int endColor, int steps) {
        int[] colors = new int[steps];
        if (startColor != -1 && steps != 0) {
            if (steps != 1) {
                int alpha = startColor >>> 24;
                int alphaStep = ((endColor >>> 24) - alpha << 8) / (steps - 1);
                int alphaAcc = alpha << 8;
                int red = startColor >>> 16 & 0xff;
                int redAcc = red << 8;
                int redStep = ((endColor >>> 16 & 0xff) - red << 8) / (steps - 1);
                int green = startColor >>> 8 & 0xff;
                int greenAcc = green << 8;
                int greenStep = ((endColor >>> 8 & 0xff) - green << 8) / (steps - 1);
                int blue = startColor & 0xff;
                int blueAcc = blue << 8;
                int blueStep = ((endColor & 0xff) - blue << 8) / (steps - 1);
                int i = 1;
                colors[0] = startColor;
                while (i < steps) {
                    greenAcc += greenStep;
                    alphaAcc += alphaStep;
                    blueAcc += blueStep;
                    redAcc += redStep;
                    // Shifting each accumulator back by 8 bits moves it into its channel: alpha <<
                    // 16 lands in the top byte, red << 8 in the second.
                    colors[i] = alphaAcc << 16 & ~0xffffff | redAcc << 8 & 0xff0000 | greenAcc & 0xff00 | blueAcc >>> 8;
                    ++i;
                }
                return colors;
            }
            colors[0] = startColor;
        }
        return null;
    }
    /**
     * Unsynchronized row count; getSize below locks this.
     */
    public int getEntryCount() {
        return this.items.size();
    }
    public synchronized int getSize() {
        return this.items.size();
    }
    /**
     * Writes the table to record store allemo; false only when the store is full.
     */
    public static synchronized boolean saveCache(Hashtable cache) {
        return MenuList.writeCacheRecords(cache);
    }
    public synchronized int getFirstVisible() {
        return this.firstVisible;
    }
    public String getFooter() {
        return this.footer;
    }
    /**
     * Writes edited values back into the form: picture rows get the new picture and footer, the
     * field whose text is string 328 gets text and the one with string 227 gets password. An empty
     * text field always becomes the remembered empty row; an empty password only when none was
     * remembered before it. Each button then takes focus when nothing is empty, or focus jumps to
     * the empty field; with several buttons the last one decides.
     */
    public synchronized void updateEntries(String text, String password, Image picture, String imageName, String footer) {
        int emptyIndex = -1;
        for (int index = 0; index < this.getSize(); ++index) {
            if (this.getItemType(index) == 16) {
                this.picture = picture;
                this.footer = footer;
                this.items.setElementAt(new Attribute(false, null, this.getItemType(index), MenuList.getLocalizedString(268)), index);
                continue;
            }
            if (this.getItemType(index) == 0 || this.getItemType(index) == 1) {
                if (this.getItemText(index).equals(MenuList.getLocalizedString(328))) {
                    this.items.setElementAt(new Attribute(false, text, 0, MenuList.getLocalizedString(328)), index);
                    if (text == null) {
                        emptyIndex = index;
                        continue;
                    }
                    if (text.trim().length() != 0) continue;
                    emptyIndex = index;
                    continue;
                }
                if (this.getItemText(index).equals(MenuList.getLocalizedString(227))) {
                    this.items.setElementAt(new Attribute(false, password, 1, MenuList.getLocalizedString(227)), index);
                    if (password == null || password.length() == 0) {
                        if (emptyIndex == -1) {
                            emptyIndex = index;
                        }
                    }
                }
                continue;
            }
            if (this.getItemType(index) != 5) continue;
            // An empty field at row 1 is handled apart: focus goes to row 1, and a window starting
            // at row 1 moves to row 0.
            if (emptyIndex != 1) {
                if (emptyIndex == -1) {
                    // A button below the window end becomes the end of a bottom-up window.
                    if (index > this.scrollIndex) {
                        this.bottomUp = 1;
                        this.scrollIndex = index;
                    }
                    this.firstVisible = index;
                    continue;
                }
                this.scrollToItem(emptyIndex);
                continue;
            }
            if (this.extent == 1) {
                this.extent = 0;
            }
            this.firstVisible = 1;
        }
    }
    /**
     * Appends a label, a field holding value with the label's text as its caption, and a spacer;
     * updateEntries finds fields by that caption text.
     */
    private void addSection(String title, String value) {
        this.items.addElement(new Attribute(false, null, 2, title));
        this.items.addElement(new Attribute(false, value, 0, title));
        this.items.addElement(new Attribute(false, null, 4, null));
    }
    
    /**
     * Builds a request url: a url not starting with http is joined onto Client.baseUrl, then the
     * first %s is replaced by arg when given. Returns null while Client.baseUrl is unset.
     */
    public static String buildUrl(String url, String arg) {
        if (Client.baseUrl != null) {
            if (!url.startsWith("http")) {
                url = MenuList.joinUrl(url, Client.baseUrl);
            }
            if (arg != null) {
                return MenuList.replacePlaceholder(url, arg, "%s");
            }
            return url;
        }
        return null;
    }
    
    /**
     * Menu-mode accessors: each casts the row to MenuList and returns one field, bottomUp being
     * the icon sprite and imageHeight the extra value.
     */
    private int getItemId(int index) {
        return ((MenuList)this.items.elementAt(index)).bottomUp;
    }
    public int getItemExtra(int index) {
        return ((MenuList)this.items.elementAt(index)).imageHeight;
    }
    public String getItemLabel(int index) {
        return ((MenuList)this.items.elementAt(index)).label;
    }
    public String getItemValue(int index) {
        return ((MenuList)this.items.elementAt(index)).value;
    }
    /**
     * The hint drawn in a box when the row has no value.
     */
    private String getItemHint(int index) {
        return ((MenuList)this.items.elementAt(index)).footer;
    }
    public String getItemCaption(int index) {
        return ((MenuList)this.items.elementAt(index)).caption;
    }
    /**
     * Form-mode accessors cast the row to Attribute and lock this like the navigation methods.
     */
    public synchronized String getItemText(int index) {
        return ((Attribute)this.items.elementAt(index)).text;
    }
    public synchronized String getItemDetail(int index) {
        return ((Attribute)this.items.elementAt(index)).detail;
    }
    private synchronized Image getItemImage(int index) {
        return ((Attribute)this.items.elementAt(index)).image;
    }
    public synchronized int getItemType(int index) {
        return ((Attribute)this.items.elementAt(index)).type;
    }
    public synchronized boolean isItemUnderlined(int index) {
        return ((Attribute)this.items.elementAt(index)).underlined;
    }
    public synchronized void setItemUnderlined(int index, boolean underlined) {
        ((Attribute)this.items.elementAt(index)).underlined = underlined;
    }
    /**
     * Sets the row's label field, not its text.
     */
    public synchronized void setItemName(int index, String name) {
        ((Attribute)this.items.elementAt(index)).label = name;
    }
    public synchronized void setItemDetail(int index, String detail) {
        ((Attribute)this.items.elementAt(index)).detail = detail;
    }
    /**
     * Puts back the drop-down selection stored by saveItemIndex.
     */
    public synchronized void restoreItemIndex(int index) {
        ((Attribute)this.items.elementAt(index)).selectedSub = ((Attribute)this.items.elementAt(index)).savedIndex;
    }
    public synchronized void saveItemIndex(int index) {
        ((Attribute)this.items.elementAt(index)).savedIndex = ((Attribute)this.items.elementAt(index)).selectedSub;
    }
    /**
     * The menu row's drawn flag, which shows the arrow sprite.
     */
    private boolean isItemActive(int index) {
        return ((MenuList)this.items.elementAt(index)).drawn;
    }
    /**
     * Type-6 rows with this flag can take focus and draw a checkbox.
     */
    private synchronized boolean isItemWrapped(int index) {
        return ((Attribute)this.items.elementAt(index)).wrapped;
    }
    /**
     * True only for menu rows of kind 2, which drawMenu colours with resource 30.
     */
    public boolean isItemHighlighted(int index) {
        if (((MenuList)this.items.elementAt(index)).kind != 2) {
            return false;
        }
        return true;
    }
    /**
     * Truncates the caption with an ellipsis to the box width less 24 pixels for style 5, or less
     * 48 for other styles. Style 5 also clears drawn so drawScreen repaints the strip, and asks
     * the owner for a repaint.
     */
    public void setCaption(String text) {
        if (this.selectedIndex == 5) {
            this.caption = MenuList.truncateWithEllipsis(text, this.extent - 12 - 12, Client.screenGraphics);
            this.drawn = false;
            this.owner.scheduleRepaint(Integer.MAX_VALUE);
            return;
        }
        this.caption = MenuList.truncateWithEllipsis(text, this.extent - 36 - 12, Client.screenGraphics);
    }
    /**
     * Sets the header text and widens the popup for it by 8 pixels plus its width in
     * Client.labelFont, capped at the maximum. Null becomes an empty header and changes no width.
     */
    public void setFooter(String text) {
        if (text != null) {
            this.footer = text;
            int width = 8 + Client.labelFont.stringWidth(text);
            if (this.itemWidth != this.firstVisible) {
                if (width > this.firstVisible) {
                    this.itemWidth = this.firstVisible;
                    return;
                }
                if (width > this.itemWidth) {
                    this.itemWidth = width;
                    return;
                }
            }
        } else {
            this.footer = "";
        }
    }
    /**
     * Advances a form's window by one row when the rows, estimated at itemHeight + 1 pixels each,
     * overflow the screen below the title, and switches to bottom-up drawing; a window already
     * ending on the last row only switches mode.
     */
    public void autoScroll() {
        synchronized (this) {
            if (this.scrollIndex <= this.getSize() - 1 && Client.screenHeight - this.topY - this.getSize() * (this.itemHeight + 1) < 0) {
                if (this.scrollIndex != this.getSize() - 1) {
                    ++this.scrollIndex;
                    ++this.extent;
                }
                this.bottomUp = 1;
            }
        }
    }
    /**
     * Moves focus to index and nudges the window: a row above the window start becomes the start
     * and the end moves up one; a row below the end becomes the end in bottom-up mode, with the
     * start moved down one. Focus is not set when index is a label or spacer that is the last row.
     */
    private synchronized void scrollToItem(int index) {
        if (index <= this.scrollIndex) {
            if (index < this.extent) {
                this.extent = index;
                --this.scrollIndex;
            }
        } else {
            ++this.extent;
            this.scrollIndex = index;
            this.bottomUp = 1;
        }
        if (this.getItemType(index) != 2 && this.getItemType(index) != 4 || index != this.getSize() - 1) {
            this.firstVisible = index;
        }
    }
    /**
     * True for null or zero-length text.
     */
    public static boolean isEmpty(String text) {
        if (text != null && text.length() != 0) {
            return false;
        }
        return true;
    }
    /**
     * Deletes every record store named by a value in Client.cacheTable, ignoring ones that fail,
     * empties the table and rewrites store 40 empty through saveRecords. Always returns true.
     */
    public static boolean clearRecords() {
        synchronized (Client.cacheTable) {
            Enumeration keys = Client.cacheTable.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                try {
                    RecordStore.deleteRecordStore(Client.cacheTable.get(key).toString());
                }
                catch (Exception exception) {
                }
            }
            Client.cacheTable.clear();
            MenuList.saveRecords();
        }
        return true;
    }
    /**
     * Returns the metric at index from attribute, or from Attribute.defaultAttribute() when
     * attribute is null. Index 6 reads resource int 112 instead, 0 when absent, and unlisted
     * indexes use the wide metric.
     */
    public static int getLayoutMetric(int index, Attribute attribute) {
        if (attribute == null) {
            attribute = Attribute.defaultAttribute();
        }
        switch (index) {
            case 0: {
                return attribute.getBaseMetric();
            }
            case 1: {
                return attribute.getLargeMetric();
            }
            case 2: {
                return attribute.getWideMetric();
            }
            case 3: {
                return attribute.getMediumMetric();
            }
            case 4: {
                return attribute.getDefaultMetric();
            }
            case 5: {
                return attribute.getSmallMetric();
            }
            case 6: {
                if (MenuList.hasResource(112)) {
                    return MenuList.getResourceInt(112);
                }
                return 0;
            }
            case 7: {
                return attribute.getExtraMetric();
            }
            default: {
                return attribute.getWideMetric();
            }
        }
    }
    /**
     * Like getLayoutMetric, but indexes 0, 1, 3 and 4 use the alternate getters, 2, 5 and 7 are
     * the same, and every other index, 6 included, reads resource int 112 or 0.
     */
    public static int getAltLayoutMetric(int index, Attribute attribute) {
        if (attribute == null) {
            attribute = Attribute.defaultAttribute();
        }
        switch (index) {
            case 0: {
                return attribute.getBaseAltMetric();
            }
            case 1: {
                return attribute.getLargeAltMetric();
            }
            case 2: {
                return attribute.getWideMetric();
            }
            case 3: {
                return attribute.getMediumAltMetric();
            }
            case 4: {
                return attribute.getDefaultAltMetric();
            }
            case 5: {
                return attribute.getSmallMetric();
            }
            case 7: {
                return attribute.getExtraMetric();
            }
            default: {
                if (MenuList.hasResource(112)) {
                    return MenuList.getResourceInt(112);
                }
                return 0;
            }
        }
    }
    /**
     * True only when the platform reports a media API version and its supports.video.capture
     * property is exactly true; any exception counts as no support.
     */
    public static boolean supportsVideoCapture() {
        try {
            if (System.getProperty("microedition.media.version") != null) {
                String videoCapture = System.getProperty("supports.video.capture") != null ? System.getProperty("supports.video.capture") : "";
                if ("true".equals(videoCapture)) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception exception) {
            return false;
        }
    }
    /**
     * True when the platform reports a FileConnection API version; any exception counts as no
     * support.
     */
    public static boolean supportsFileConnection() {
        try {
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                return false;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
    /**
     * Public entry to initLayout, recomputing the splash box from the current screen metrics.
     */
    public void initLayoutEntry() {
        this.initLayout();
    }
    /**
     * Starts a new animation thread; a previous one sees it is no longer worker and stops after
     * its current sleep.
     */
    public synchronized void startThread() {
        this.worker = new Thread(this);
        this.worker.start();
    }
    /**
     * Stops the animation by clearing worker; the thread exits when it next checks, after at most
     * one sleep.
     */
    public synchronized void stopThread() {
        this.worker = null;
    }
    /**
     * Requests a repaint every 200 ms, or every 500 ms for style 5, while this thread is still
     * worker. An interrupt or any other exception ends the loop.
     */
    public void run() {
        Thread thread = Thread.currentThread();
        try {
            while (thread == this.worker) {
                if (this.selectedIndex != 5) {
                    Thread.sleep(200);
                } else {
                    Thread.sleep(500);
                }
                this.owner.scheduleRepaint(16);
            }
        }
        catch (Exception exception) {
        }
    }
    /**
     * Recomputes the popup's last visible row from topY: the last item when everything fits, else
     * topY + itemHeight - 1. Example: 20 items, 7 rows shown and topY 5 give extent 11.
     */
    private void clampScroll() {
        if (this.items.size() <= this.itemHeight) {
            this.extent = this.items.size() - 1;
            return;
        }
        this.extent = this.topY + this.itemHeight - 1;
    }
    /**
     * Accounts for a row just added: the width check, then the height grows by one row until
     * itemHeight rows exist and stays at the maximum after that. The count includes the new row,
     * so callers add the row first.
     */
    private void addRowHeightInternal(int typeId, String label, String caption, boolean warning, String detail) {
        this.updateWidth(typeId, label, caption, warning, detail);
        if (this.items.size() <= this.itemHeight) {
            this.imageHeight += this.rowHeight;
            return;
        }
        this.imageHeight = this.lastIndex;
    }
    /**
     * Text box: slides the shown lines down one while the last one shown is not the last line;
     * returns whether it moved.
     */
    public boolean canScrollDown() {
        if (this.lastIndex != this.items.size() - 1) {
            ++this.firstVisible;
            ++this.lastIndex;
            return true;
        }
        return false;
    }
    /**
     * Text box: slides the shown lines up one unless the first line is already shown; returns
     * whether it moved.
     */
    public boolean canScrollUp() {
        if (this.firstVisible == 0) {
            return false;
        }
        --this.firstVisible;
        --this.lastIndex;
        return true;
    }
    /**
     * Menu: whether the selected row shows the arrow; false for an empty menu.
     */
    public boolean isSelectedActive() {
        if (this.items.size() != 0) {
            return this.isItemActive(this.selectedIndex);
        }
        return false;
    }
    
    /**
     * Resource int by id, 0 when the entry is missing.
     */
    public static int getResourceInt(int id) {
        if (Client.resources.getEntry((short)id) != null) {
            return Client.resources.getInt((short)id);
        }
        return 0;
    }
    /**
     * Localized string by id, null while Client.strings is unset.
     */
    public static String getLocalizedString(int id) {
        if (Client.strings != null) {
            return Client.strings.getString((short)id);
        }
        return null;
    }
    /**
     * Loads the sheet on first use, then cuts icon index out of it. Example: index 69 sits in
     * column 69 / 4 = 17 and row 69 % 4 = 1, so the region starts at x 204, y 12.
     */
    public static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
        if (spriteSheet == null) {
            spriteSheet = getCachedImage(129);
        }
        // the sprite sheet holds 12x12 icons, four per column
        g.drawRegion(spriteSheet, index / 4 * 12, index % 4 * 12, 12, 12, 0, x, y, anchor);
    }
    /**
     * A non-negative anchor places the picture on the screen's middle column using that anchor; a
     * negative one draws it top-left at x 6. Returns the height plus 2 as the space it takes.
     */
    private static int drawPicture(Graphics g, Image picture, int x, int y, int anchor) {
        if (anchor >= 0) {
            g.drawImage(picture, Client.screenWidth / 2, y, anchor);
        } else {
            g.drawImage(picture, 6, y, 20);
        }
        return picture.getHeight() + 2;
    }
    /**
     * Checkbox sprites 60 and 61 and radio sprites 62 and 63 by state; the arrows below are
     * sprites 68 for up and 69 for down.
     */
    public static void drawCheckBox(Graphics g, boolean checked, int x, int y) {
        MenuList.drawSprite(g, checked ? 61 : 60, x, y, 20);
    }
    public static void drawRadio(Graphics g, boolean checked, int x, int y) {
        MenuList.drawSprite(g, checked ? 63 : 62, x, y, 20);
    }
    public static void drawArrowDown(Graphics g, int x, int y) {
        MenuList.drawSprite(g, 69, x, y, 20);
    }
    public static void drawArrowUp(Graphics g, int x, int y) {
        MenuList.drawSprite(g, 68, x, y, 20);
    }
    /**
     * Appends a type-17 row: image 136 beside string 407 with %a and %b replaced;
     * replacePlaceholder changes only the first match of each.
     */
    private void addFormatted(String a1, String a2) {
        String value = MenuList.replacePlaceholder(MenuList.replacePlaceholder(MenuList.getLocalizedString(407), a1, "%a"), a2, "%b");
        Attribute attribute = new Attribute(false, null, 17, value);
        attribute.image = MenuList.getCachedImage(136);
        this.items.addElement(attribute);
    }
    /**
     * Appends a closed type-12 drop-down built from choices and title.
     */
    private synchronized void addSubmenu(int menuId, Vector choices, int selected, String title) {
        this.items.addElement(new Attribute(true, 12, 0, 0, choices, false, 0, title));
    }
    /**
     * Focus frame: two nested rectangles inset by 1 and 2 pixels in resource colour 51, then the
     * top edge redrawn in colour 50. Arguments go left, right, top, bottom.
     */
    public static void drawTitleBar(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setColor(getResourceInt(51));
        graphics.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        graphics.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        graphics.setColor(getResourceInt(50));
        graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
    }
    /**
     * Fills the area with resource colour 124, fills the part inset by 2 pixels with color, then
     * dots the four inner corners in colour 124 to round them. The inner clip stays set.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int border, int width, int height, Image image, int color, boolean selected) {
        graphics.setClip(0, y, width, height);
        graphics.setColor(getResourceInt(124));
        graphics.fillRect(0, y, width, height);
        graphics.setClip(2, y + 2, width - 4, height - 4);
        graphics.setColor(color);
        graphics.fillRect(2, y + 2, width - 4, height - 4);
        graphics.setColor(getResourceInt(124));
        graphics.drawLine(2, y + 2, 2, y + 2);
        graphics.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
        graphics.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
        graphics.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
    }
    /**
     * Fills a bordered region and optionally places a background image in it. The image is
     * resource 126 unless colored or noImage is set, and an image argument replaces it.
     */
    public static void drawBackdrop(Graphics graphics, int regionX, int regionY, int borderThickness, int width, int height, boolean colored, boolean noImage, int color, Image image, int anchor) {
        Image backgroundImage = null;
        if (!colored && !noImage) {
            backgroundImage = MenuList.getCachedImage(126);
        }
        if (image != null) {
            backgroundImage = image;
        }
        // The whole region is first filled with colour 124, which stays visible as a border of
        // borderThickness around the inner fill.
        graphics.setClip(regionX, regionY, width, height);
        graphics.setColor(getResourceInt(124));
        graphics.fillRect(regionX, regionY, width, height);
        graphics.setClip(regionX + borderThickness, regionY + borderThickness, width - borderThickness * 2, height - borderThickness * 2);
        // Inner fill: colour 43 with noImage, else colour 123, or color when colored.
        if (!noImage) {
            if (!colored) {
                graphics.setColor(getResourceInt(123));
            } else {
                graphics.setColor(color);
            }
        } else {
            graphics.setColor(getResourceInt(43));
        }
        graphics.fillRect(regionX + borderThickness, regionY + borderThickness, width - borderThickness * 2, height - borderThickness * 2);
        // Resource 127 nonzero tiles the image; otherwise resource 128 picks one of four corners.
        // A positive anchor argument overrides both.
        int tiled = getResourceInt(127);
        int imageAnchor = getResourceInt(128);
        if (backgroundImage != null) {
            if (anchor <= 0) {
                if (tiled != 0) {
                    try {
                        int repeat = 0;
                        // Row-by-row tiling as in drawBackgroundTiles, capped at 500 tiles per
                        // row.
                        for (int column = 0; column < 500; column++) {
                            graphics.drawImage(backgroundImage, regionX + borderThickness + column * backgroundImage.getWidth(), regionY + borderThickness + repeat * backgroundImage.getHeight(), 20);
                            if (column * backgroundImage.getWidth() > width - borderThickness * 2) {
                                column = -1;
                                repeat++;
                            }
                            if (repeat * backgroundImage.getHeight() > height - borderThickness * 2) break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else {
                    // Anchors 20, 24, 36 and 40 are the top-left, top-right, bottom-left and
                    // bottom-right corners of the inner area; other values draw nothing.
                    switch (imageAnchor) {
                        case 20:
                            graphics.drawImage(backgroundImage, regionX + borderThickness, regionY + borderThickness, imageAnchor);
                            break;
                        case 24:
                            graphics.drawImage(backgroundImage, regionX + width - borderThickness, regionY + borderThickness, imageAnchor);
                            break;
                        case 36:
                            graphics.drawImage(backgroundImage, regionX + borderThickness, regionY + height - borderThickness, imageAnchor);
                            break;
                        case 40:
                            graphics.drawImage(backgroundImage, regionX + width - borderThickness, regionY + height - borderThickness, imageAnchor);
                    }
                }
            } else {
                // Each listed anchor is drawn at the matching point of the inner area, 3 being its
                // centre; unlisted anchors draw nothing.
                switch (anchor) {
                    case 6:
                        graphics.drawImage(backgroundImage, regionX + borderThickness, regionY + (height >> 1), anchor);
                        break;
                    case 10:
                        graphics.drawImage(backgroundImage, regionX + width - borderThickness, regionY + (height >> 1), anchor);
                        break;
                    case 20:
                        graphics.drawImage(backgroundImage, regionX + borderThickness, regionY + borderThickness, anchor);
                        break;
                    case 24:
                        graphics.drawImage(backgroundImage, regionX + width - borderThickness, regionY + borderThickness, anchor);
                        break;
                    case 36:
                        graphics.drawImage(backgroundImage, regionX + borderThickness, regionY + height - borderThickness, anchor);
                        break;
                    case 33:
                        graphics.drawImage(backgroundImage, regionX + (width >> 1), regionY + height - borderThickness, anchor);
                        break;
                    case 40:
                        graphics.drawImage(backgroundImage, regionX + width - borderThickness, regionY + height - borderThickness, anchor);
                        break;
                    case 17:
                        graphics.drawImage(backgroundImage, regionX + (width >> 1), regionY + borderThickness, anchor);
                        break;
                    case 3:
                        graphics.drawImage(backgroundImage, regionX + (width >> 1), regionY + (height >> 1), anchor);
                }
            }
        }
    }
    /**
     * The same corner dots as drawPanel, for an area starting at x 0.
     */
    public static void drawCorners(Graphics g, int x, int y, int border, int width, int height) {
        g.setColor(getResourceInt(124));
        g.drawLine(2, y + 2, 2, y + 2);
        g.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
        g.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
        g.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
    }
    /**
     * Bevelled outline: lightColor on the left and top, darkColor on the right and bottom, with
     * each line stopping one pixel short so the corners stay open.
     */
    public static void drawBox(Graphics g, int left, int right, int top, int bottom, int lightColor, int darkColor) {
        g.setColor(lightColor);
        g.drawLine(left, bottom - 1, left, top + 1);
        g.drawLine(left + 1, top, right - 1, top);
        g.setColor(darkColor);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, left + 1, bottom);
    }
    /**
     * Fills rows top + 1 to bottom - 1, then outlines them with drawBox.
     */
    public static void fillBox(Graphics graphics, int left, int right, int top, int bottom, int fillColor, int lightColor, int darkColor) {
        graphics.setColor(fillColor);
        graphics.fillRect(left, top + 1, right - left, bottom - top - 1);
        MenuList.drawBox(graphics, left, right, top, bottom, lightColor, darkColor);
    }
    /**
     * 12-hour time with two-digit minutes, where hour 0 shows as 12. Example: hour 0, minute 5 in
     * the afternoon gives 12:05 PM.
     */
    public static String formatTime(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        if (hour == 0) {
            hour = 12;
        }
        return new StringBuffer().append(hour).append(":").append(minute >= 10 ? String.valueOf(minute) : new StringBuffer().append("0").append(minute).toString()).append(" ").append(calendar.get(Calendar.AM_PM) != 0 ? "PM" : "AM").toString();
    }
    /**
     * Reads one line, dropping carriage returns. Returns null only when the stream ends before any
     * character, so an empty line between others comes back as an empty string. A read error ends
     * the line with what was read.
     */
    private static synchronized String readLine(InputStreamReader inputStreamReader) {
        StringBuffer stringBuffer = new StringBuffer();
        int ch = -1;
        try {
            char c;
            while ((ch = inputStreamReader.read()) != -1 && (c = (char)ch) != '\n') {
                if (c == '\r') continue;
                stringBuffer.append(c);
            }
        }
        catch (Exception exception) {
        }
        if (stringBuffer.length() != 0) {
            return stringBuffer.toString();
        }
        if (ch == -1) {
            return null;
        }
        return "";
    }
    /**
     * Replaces each space with %20 and copies every other character, so a b becomes a%20b.
     */
    public static String encodeSpaces(String text) {
        StringBuffer stringBuffer = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            switch (c) {
                case ' ': {
                    stringBuffer.append("%20");
                    break;
                }
                default: {
                    stringBuffer.append(c);
                }
            }
            ++i;
        }
        return stringBuffer.toString();
    }
    /**
     * Passes regionY, width, height and noImage on to drawBackdrop with x 0, a 2-pixel border and
     * the default background image.
     */
    public static void drawBackground(Graphics graphics, int regionX, int regionY, int borderThickness, int width, int height, boolean colored, boolean noImage) {
        MenuList.drawBackdrop(graphics, 0, regionY, 2, width, height, false, noImage, 16777215, null, 0);
    }
    
    /**
     * Draws a field box from x 4, or x 16 with a + sign for type 9, to the field width, adds the
     * focus frame when selected, and writes the value truncated to fit.
     */
    private int drawTextItem(Graphics g, int type, String value, String label, int y, boolean selected) {
        if (type == 9) {
            MenuList.fillBox(g, 16, 4 + this.selectedIndex, y, y + this.lineHeight, getResourceInt(49), getResourceInt(52), getResourceInt(53));
            g.setColor(getResourceInt(48));
            g.drawString("+", 6, y + 2, 20);
        } else {
            MenuList.fillBox(g, 4, 4 + this.selectedIndex, y, y + this.lineHeight, getResourceInt(49), getResourceInt(52), getResourceInt(53));
        }
        if (selected) {
            if (type != 9) {
                MenuList.drawTitleBar(g, 4, 4 + this.selectedIndex, y, y + this.lineHeight);
            } else {
                MenuList.drawTitleBar(g, 16, 4 + this.selectedIndex, y, y + this.lineHeight);
            }
        }
        if (value != null && value.length() > 0) {
            g.setColor(getResourceInt(47));
            if (type == 1) {
                // password fields show one star per character
                int count = 0;
                StringBuffer stringBuffer = new StringBuffer();
                while (count < value.length()) {
                    ++count;
                    stringBuffer.append('*');
                }
                value = stringBuffer.toString();
            }
            // Type 3 shows the label in place of the value when one is set, and keeps room for
            // sprite 6 drawn at the right of the box.
            if (type == 3) {
                if (!MenuList.isEmpty(label)) {
                    value = label;
                }
                g.drawString(MenuList.truncateWithEllipsis(value, this.selectedIndex - 12 - 6, g), 6, y + this.lineHeight / 2 - Client.getFontHeight(g) / 2, 20);
            } else if (type != 9) {
                g.drawString(MenuList.truncateWithEllipsis(value, this.selectedIndex - 4, g), 6, y + this.lineHeight / 2 - Client.getFontHeight(g) / 2, 20);
            } else {
                g.drawString(MenuList.truncateWithEllipsis(value, this.selectedIndex - 12 - 4, g), 18, y + this.lineHeight / 2 - Client.getFontHeight(g) / 2, 20);
            }
        }
        if (type == 3) {
            MenuList.drawSprite(g, 6, 4 + this.selectedIndex - 12 - 2, y + this.lineHeight / 2 - 6 + 1, 20);
        }
        // Rows take lineHeight plus 2 pixels, the same as layoutRowHeight charges.
        return this.lineHeight + 2;
    }
    
    /**
     * Draws a drop-down box with the chosen option's label and, when open and focused, its option
     * list. boxWidth 0 means the field width in selectedIndex. Returns lineHeight + 2 whatever the
     * list covers, since the list overlays other rows.
     */
    private int drawDropDown(Graphics g, int x, int y, boolean selected, Vector options, int chosen, boolean open, int boxWidth) {
        int width;
        if (boxWidth != 0) {
            width = boxWidth;
        } else {
            width = this.selectedIndex;
        }
        int right = 4 + width;
        MenuList.fillBox(g, 4, right, y, y + this.lineHeight, getResourceInt(49), getResourceInt(52), getResourceInt(53));
        if (selected && !open) {
            MenuList.drawTitleBar(g, 4, 4 + this.selectedIndex, y, y + this.lineHeight);
        }
        if (!open || !selected) {
            MenuList.drawSprite(g, 69, right - 12, y, 20);
        }
        g.setFont(Client.smallFont);
        g.setColor(getResourceInt(47));
        if (chosen >= 0) {
            g.drawString(MenuList.truncateWithEllipsis(((Attribute)options.elementAt(chosen)).label, this.selectedIndex, g), 8, y + 2, 20);
        }
        if (open && selected) {
            // the open list goes upward in the lower half of the screen, downward otherwise
            int listTop = y + this.lineHeight;
            int visible;
            if (y > Client.screenHeight / 2) {
                visible = (y - Client.topBarOffset) / this.lineHeight;
                listTop = y - visible * this.lineHeight;
            } else {
                visible = (Client.screenHeight - this.lineHeight - y) / this.lineHeight;
            }
            int first = 0;
            int last;
            // Downward, a chosen option past the rows that fit scrolls the list so it is the last
            // shown: with 9 rows and option 12 chosen, rows 4 to 12 show.
            if (y <= Client.screenHeight / 2) {
                if (chosen + 1 > (Client.screenHeight - listTop) / this.lineHeight) {
                    first = chosen + 1 - visible;
                    if (first + visible - 1 > options.size() - 1) {
                        last = options.size() - 1;
                    } else {
                        last = first + visible - 1;
                    }
                } else if (visible - 1 > options.size() - 1) {
                    last = options.size() - 1;
                } else {
                    last = visible - 1;
                }
            } else {
                // Upward, the list starts up to visible - 1 rows before the chosen option and
                // spans visible rows, cut at the option count.
                visible--;
                if (chosen - visible < 0) {
                    first = 0;
                } else {
                    first = chosen - visible;
                }
                if (first + visible > options.size() - 1) {
                    last = options.size() - 1;
                } else {
                    last = first + visible;
                }
            }
            int rowY = listTop;
            int listHeight = this.lineHeight * (last - first + 1);
            int index = first;
            while (index <= last) {
                if (index == chosen) {
                    g.setColor(getResourceInt(55));
                } else {
                    g.setColor(getResourceInt(54));
                }
                int rowWidth;
                if (boxWidth != 0) {
                    rowWidth = boxWidth;
                } else {
                    rowWidth = this.selectedIndex;
                }
                g.fillRect(4, rowY, rowWidth, this.lineHeight);
                if (index != chosen) {
                    g.setColor(getResourceInt(57));
                } else {
                    g.setColor(getResourceInt(56));
                }
                g.drawString(MenuList.truncateWithEllipsis(((Attribute)options.elementAt(index)).label, this.selectedIndex - 4 - 12, g), 20, rowY + 2, 20);
                // Options flagged as separators get a dashed line under them: 3-pixel dashes every
                // 5 pixels, at most 100.
                if (((Attribute)options.elementAt(index)).separator) {
                    int count = 0;
                    for (int dashX = 4; count < 100 && dashX + 3 <= this.selectedIndex + 4; dashX += 5) {
                        count++;
                        g.setColor(getResourceInt(58));
                        g.drawLine(dashX, rowY + this.lineHeight - 1, dashX + 3, rowY + this.lineHeight - 1);
                    }
                }
                index++;
                rowY += this.lineHeight;
            }
            g.setColor(getResourceInt(55));
            int frameWidth;
            if (boxWidth != 0) {
                frameWidth = boxWidth;
            } else {
                frameWidth = this.selectedIndex;
            }
            g.drawRect(4, listTop, frameWidth, listHeight);
            // Arrows mark options hidden above or below the shown range.
            if (first > 0) {
                int arrowWidth;
                if (boxWidth != 0) {
                    arrowWidth = boxWidth;
                } else {
                    arrowWidth = this.selectedIndex;
                }
                int arrowX = arrowWidth - 10;
                int arrowY;
                if (y > Client.screenHeight / 2) {
                    arrowY = listTop + 2;
                } else {
                    arrowY = y + 18;
                }
                MenuList.drawArrowUp(g, arrowX, arrowY);
            }
            if (last < options.size() - 1) {
                if (boxWidth == 0) {
                    boxWidth = this.selectedIndex;
                }
                int arrowX = boxWidth - 10;
                int arrowY;
                if (y <= Client.screenHeight / 2) {
                    arrowY = listTop + listHeight - 12;
                } else {
                    arrowY = y - 12;
                }
                MenuList.drawArrowDown(g, arrowX, arrowY);
            }
        }
        return this.lineHeight + 2;
    }
    
    /**
     * Draws the text box centred on screen: a header of itemHeight holding the caption, then a
     * text area of extent pixels with the picture at the left and lines firstVisible to lastIndex
     * beside it, rowHeight apart. Style 2 in topY picks the alternate colour resources.
     */
    public void drawTextBox(Graphics g, int state) {
        synchronized (this.items) {
            int left = Client.screenWidth / 2 - this.selectedIndex / 2;
            // The box height is header plus text area, centred vertically.
            int top = Client.screenHeight / 2 - (this.extent + this.itemHeight) / 2;
            g.setClip(left - 1, top - 1, this.selectedIndex + 2, this.extent + this.itemHeight + 2);
            if (this.topY == 2) {
                g.setColor(getResourceInt(38));
            } else {
                g.setColor(getResourceInt(33));
            }
            g.drawLine(left, top, left + this.selectedIndex - 1, top);
            g.fillRect(left - 1, top + 1, this.selectedIndex + 2, this.extent + this.itemHeight - 1);
            g.drawLine(left, top + this.extent + this.itemHeight, left + this.selectedIndex - 1, top + this.extent + this.itemHeight);
            if (this.topY != 2) {
                g.setColor(getResourceInt(37));
            } else {
                g.setColor(getResourceInt(42));
            }
            g.fillRect(left, top + this.itemHeight, this.selectedIndex, this.extent);
            g.setFont(Client.smallFont);
            if (this.topY != 2) {
                g.setColor(getResourceInt(34));
            } else {
                g.setColor(getResourceInt(39));
            }
            String title = MenuList.truncateWithEllipsis(this.caption, this.selectedIndex - 12, g);
            int titleY = top + this.itemHeight / 2 - Client.smallFont.getHeight() / 2 + 1;
            g.drawString(title, left + this.selectedIndex / 2, titleY, 17);
            int imageY = Client.screenHeight / 2 - (this.extent + this.itemHeight) / 2 + this.itemHeight + 1;
            g.drawImage(this.picture, left + 5, imageY, 20);
            int textX = left + (this.itemWidth + 5);
            int textY = Client.screenHeight / 2 - (this.extent + this.itemHeight) / 2 + this.itemHeight;
            for (int line = this.firstVisible; line <= this.lastIndex; line++) {
                g.setFont(Client.smallFont);
                String text = this.items.elementAt(line).toString();
                if (this.topY != 2) {
                    g.setColor(getResourceInt(35));
                } else {
                    g.setColor(getResourceInt(40));
                }
                // A single line is centred in the text area.
                if (this.lastIndex == 0) {
                    textY = textY + this.extent / 2 - Client.smallFont.getHeight() / 2;
                }
                g.drawString(text, textX + 5, textY, 20);
                textY += this.rowHeight;
            }
            // Arrows show when lines are hidden above or below.
            if (this.firstVisible > 0) {
                MenuList.drawArrowUp(g, textX + this.selectedIndex - this.textWidth, Client.screenHeight / 2 - (this.extent + this.itemHeight) / 2 + this.itemHeight + 1);
            }
            if (this.lastIndex < this.items.size() - 1) {
                MenuList.drawArrowDown(g, textX + this.selectedIndex - this.textWidth, textY - this.textWidth);
            }
        }
    }
    
    /**
     * Draws the popup at x, bottomOffset pixels above the screen bottom: a header bar with footer,
     * then rows topY to extent. Each row reserves 16 pixels for an icon when its sprite is not -1,
     * 12 for the arrow when drawn is set, and the width of the right-aligned value or an 18-pixel
     * hint box; the label is truncated to what remains.
     */
    public void drawMenu(Graphics g, int x, int bottomOffset) {
        synchronized (this.items) {
            // The top is worked back from the bottom: row area, header and offset.
            int top = Client.screenHeight - this.imageHeight - this.barHeight - bottomOffset;
            g.setClip(x - 1, top - 1, this.itemWidth + 2, this.imageHeight + this.barHeight + 2);
            g.setColor(getResourceInt(31));
            g.drawLine(x, top, x + this.itemWidth - 1, top);
            g.fillRect(x - 1, top + 1, this.itemWidth + 2, this.imageHeight + this.barHeight - 2);
            g.drawLine(x, top + this.imageHeight + this.barHeight - 1, x + this.itemWidth - 1, top + this.imageHeight + this.barHeight - 1);
            g.drawLine(x, top + this.barHeight - 1, x + this.itemWidth - 1, top + this.barHeight - 1);
            g.setColor(getResourceInt(21));
            g.fillRect(x, top + 1, this.itemWidth, this.imageHeight + this.barHeight - 2);
            g.setFont(Client.labelFont);
            g.setColor(getResourceInt(22));
            g.drawString(MenuList.truncateWithEllipsis(this.footer, this.itemWidth - 8, g), x + 4, top + this.barHeight / 2 - g.getFont().getHeight() / 2, 20);
            int rowY = top + this.barHeight;
            int index = this.topY;
            while (index <= this.extent) {
                int used = 0;
                g.setFont(Client.smallFont);
                if (index != this.selectedIndex) {
                    g.setColor(getResourceInt(23));
                } else {
                    g.setColor(getResourceInt(24));
                }
                g.fillRect(x, rowY, this.itemWidth, this.rowHeight);
                if (this.getItemId(index) != -1) {
                    used = 16;
                    MenuList.drawSprite(g, this.getItemId(index), x + 4, rowY + this.rowHeight / 2 - 6, 20);
                }
                used += 4;
                int textX = x + used;
                int rightPad = 4;
                // The arrow also moves the value or hint 12 pixels left through rightPad.
                if (this.isItemActive(index)) {
                    used += 12;
                    MenuList.drawSprite(g, 59, x + this.itemWidth - 12, rowY + this.rowHeight / 2 - 6, 20);
                    rightPad = 16;
                }
                // A value, even an empty one, takes the place of the hint.
                if (this.getItemValue(index) != null) {
                    int valueWidth = g.getFont().stringWidth(this.getItemValue(index));
                    if (index != this.selectedIndex) {
                        g.setColor(getResourceInt(26));
                    } else {
                        g.setColor(getResourceInt(25));
                    }
                    if (this.isItemHighlighted(index)) {
                        g.setColor(getResourceInt(30));
                    }
                    used += valueWidth;
                    g.drawString(this.getItemValue(index), x + this.itemWidth - valueWidth - rightPad + 4,
                            rowY + this.rowHeight / 2 - g.getFont().getHeight() / 2, 20);
                } else if (this.getItemHint(index) != null) {
                    if (index == this.selectedIndex) {
                        g.setColor(getResourceInt(29));
                    } else {
                        g.setColor(getResourceInt(28));
                    }
                    // Hint box: a 12-pixel square with the hint text bottom-centred in it (anchor
                    // 33).
                    g.drawRect(x + this.itemWidth - 14 - rightPad + 4, rowY + this.rowHeight / 2 - 6, 12, 12);
                    g.drawString(this.getItemHint(index), x + this.itemWidth - 14 - rightPad + 4 + 6,
                            rowY + this.rowHeight / 2 + g.getFont().getHeight() / 2, 33);
                    used += 18;
                }
                String text = MenuList.truncateWithEllipsis(this.getItemLabel(index), this.itemWidth - used, g);
                if (!this.isItemHighlighted(index)) {
                    if (index == this.selectedIndex) {
                        g.setColor(getResourceInt(25));
                    } else {
                        g.setColor(getResourceInt(26));
                    }
                } else {
                    g.setColor(getResourceInt(30));
                }
                g.drawString(text, textX, rowY + this.rowHeight / 2 - g.getFont().getHeight() / 2, 20);
                if (((MenuList)this.items.elementAt(index)).underlined) {
                    g.setColor(getResourceInt(32));
                    g.drawLine(x, rowY + this.rowHeight - 1, x + this.itemWidth - 1, rowY + this.rowHeight - 1);
                }
                rowY += this.rowHeight;
                index++;
            }
        }
        // Scroll strips: a top one when rows are hidden above, a bottom one when rows are hidden
        // below.
        if (this.topY != 0) {
            MenuList.drawScrollArrows(g, x, Client.screenHeight - this.imageHeight - bottomOffset, this.itemWidth, 8, 0);
        }
        if (this.extent != this.items.size() - 1) {
            MenuList.drawScrollArrows(g, x, Client.screenHeight - 8 - bottomOffset, this.itemWidth, 8, 1);
        }
        // The full-screen clip is restored because drawScrollArrows leaves its own.
        g.setClip(0, 0, Client.screenWidth, Client.screenHeight);
        g.setColor(getResourceInt(31));
        g.drawLine(x, Client.screenHeight - bottomOffset - 1, x + this.itemWidth - 1, Client.screenHeight - bottomOffset - 1);
    }
    
    /**
     * Paints the form: backdrop, rows, deferred drop-downs and scroll arrows, then the title
     * gradient and caption over the top topY pixels. Rows either run down from extent while y
     * stays on screen or, in bottom-up mode, run up from scrollIndex starting at the screen bottom
     * less a button height and 4 pixels. Each row's draw method returns the height it used.
     */
    public synchronized void drawForm(Graphics g) {
        g.setFont(Client.smallFont);
        MenuList.drawBackground(g, 0, this.topY, 2, Client.screenWidth, Client.screenHeight - this.topY, false, false);
        g.setClip(2, this.topY + 2, Client.screenWidth - 4, Client.screenHeight - this.topY - 4);
        if (this.bottomUp != 0) {
            // lay the rows out from the bottom of the screen upward
            int y = Client.screenHeight - this.barHeight - 4;
            int dropCount = 0;
            int index = this.scrollIndex;
            // One slot per drop-down; slots still 0 mark the end of the used part.
            int[] dropIndexes = new int[this.rowHeight];
            int[] dropYs = new int[this.rowHeight];
            for (; y >= 0 && index >= 0; index--) {
                Attribute attribute = (Attribute)this.items.elementAt(index);
                // The focused row is the one at firstVisible.
                boolean selected = index == this.getFirstVisible();
                switch (attribute.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y -= this.drawTextItem(g, attribute.type, attribute.detail, attribute.label, y, selected);
                        break;
                    case 2:
                        y -= this.drawSectionLabel(g, attribute.text, y);
                        break;
                    case 4:
                        y -= 3;
                        break;
                    case 5:
                        y -= this.drawHeaderItem(g, attribute.text, 6, y, selected);
                        break;
                    case 6:
                        y -= this.drawCheckItem(g, attribute.text, 6, y, selected, attribute.wrapped, attribute.underlined);
                        break;
                    case 10:
                        y -= this.drawLinkItem(g, attribute.text, 6, y, selected);
                        break;
                    // Drop-downs only reserve their height here and are drawn after all the rows.
                    case 12:
                        dropYs[dropCount] = y;
                        y -= this.lineHeight + 2;
                        dropIndexes[dropCount] = index;
                        dropCount++;
                        break;
                    case 15: {
                        int top = y - 5 - attribute.image.getHeight();
                        y = top - MenuList.drawPicture(g, attribute.image, 6, top, attribute.align);
                        break;
                    }
                    case 16:
                        if (this.picture != null) {
                            int top = y - this.imageHeight;
                            this.drawPictureItem(g, attribute.detail, top, selected);
                            y = top - this.lineHeight;
                        }
                        break;
                    case 17:
                        if (attribute.image.getHeight() > this.itemHeight) {
                            y = y - 5 - attribute.image.getHeight();
                        }
                        y -= this.drawImageItem(g, attribute.text, y, attribute.image);
                        break;
                    default:
                        break;
                }
            }
            // drop-downs are drawn last, the open one on top of everything
            int openIndex = -1;
            for (int i = 0; i < dropIndexes.length; i++) {
                Attribute attribute = (Attribute)this.items.elementAt(dropIndexes[i]);
                if (dropIndexes[i] == 0) {
                    break;
                }
                if (dropIndexes[i] == this.getFirstVisible() && attribute.underlined) {
                    openIndex = i;
                } else {
                    this.drawDropDown(g, 4, dropYs[i], dropIndexes[i] == this.getFirstVisible(), attribute.subItems, attribute.selectedSub, attribute.underlined, attribute.width);
                }
            }
            if (openIndex != -1) {
                Attribute attribute = (Attribute)this.items.elementAt(dropIndexes[openIndex]);
                this.drawDropDown(g, 4, dropYs[openIndex], dropIndexes[openIndex] == this.getFirstVisible(), attribute.subItems, attribute.selectedSub, attribute.underlined, attribute.width);
            }
            // Bottom-up, y below 0 means rows ran past the top: the up arrow shows when extent is
            // not negative and the down arrow when the window does not end on the last row.
            if (y < 0) {
                if (this.extent >= 0) {
                    MenuList.drawSprite(g, 68, Client.screenWidth - 2 - 12, this.topY + 2, 20);
                }
                if (this.scrollIndex != this.getSize() - 1) {
                    MenuList.drawSprite(g, 69, Client.screenWidth - 2 - 12, Client.screenHeight - 2 - 12, 20);
                }
            }
        } else {
            // Top-down: rows from extent until y passes the screen bottom or the rows run out.
            int y = this.topY;
            int index = this.extent;
            int dropCount = 0;
            int[] dropIndexes = new int[this.rowHeight];
            int[] dropYs = new int[this.rowHeight];
            for (; y <= Client.screenHeight && index <= this.getSize() - 1; index++) {
                // Each row starts with a solid stroke.
                g.setStrokeStyle(Graphics.SOLID);
                Attribute attribute = (Attribute)this.items.elementAt(index);
                boolean selected = index == this.getFirstVisible();
                switch (attribute.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y += this.drawTextItem(g, attribute.type, attribute.detail, attribute.label, y, selected);
                        break;
                    case 2:
                        y += this.drawSectionLabel(g, attribute.text, y);
                        break;
                    case 4:
                        y += 3;
                        break;
                    case 5:
                        y += this.drawHeaderItem(g, attribute.text, 6, y, selected);
                        break;
                    case 6:
                        y += this.drawCheckItem(g, attribute.text, 6, y, selected, attribute.wrapped, attribute.underlined);
                        break;
                    case 10:
                        y += this.drawLinkItem(g, attribute.text, 6, y, selected);
                        break;
                    case 12:
                        dropYs[dropCount] = y;
                        y += this.lineHeight + 2;
                        dropIndexes[dropCount] = index;
                        dropCount++;
                        break;
                    case 15: {
                        int top = y + 5;
                        y = top + MenuList.drawPicture(g, attribute.image, 6, top, attribute.align);
                        break;
                    }
                    case 16:
                        if (this.picture != null) {
                            y += this.drawPictureItem(g, attribute.detail, y, selected);
                        }
                        break;
                    case 17: {
                        int top = y + 5;
                        y = top + this.drawImageItem(g, attribute.text, top, attribute.image);
                        break;
                    }
                    default:
                        break;
                }
            }
            int openIndex = -1;
            for (int i = 0; i < dropIndexes.length && dropIndexes[i] != 0; i++) {
                Attribute attribute = (Attribute)this.items.elementAt(dropIndexes[i]);
                if (dropIndexes[i] == this.getFirstVisible() && attribute.underlined) {
                    openIndex = i;
                } else {
                    this.drawDropDown(g, 4, dropYs[i], dropIndexes[i] == this.getFirstVisible(), attribute.subItems, attribute.selectedSub, attribute.underlined, attribute.width);
                }
            }
            if (openIndex != -1) {
                Attribute attribute = (Attribute)this.items.elementAt(dropIndexes[openIndex]);
                this.drawDropDown(g, 4, dropYs[openIndex], dropIndexes[openIndex] == this.getFirstVisible(), attribute.subItems, attribute.selectedSub, attribute.underlined, attribute.width);
            }
            // Up arrow when rows are hidden above; down arrow when the last row drawn ran past the
            // bottom.
            if (this.extent > 0) {
                MenuList.drawArrowUp(g, Client.screenWidth - 2 - 12, this.topY + 2);
            }
            if (y > Client.screenHeight) {
                MenuList.drawArrowDown(g, Client.screenWidth - 2 - 12, Client.screenHeight - 2 - 12);
            }
        }
        // The title gradient is drawn over the top topY pixels, one line per entry of
        // titleGradient, then the caption is centred at the top.
        int line = 0;
        g.setClip(0, 0, Client.screenWidth, this.topY);
        for (; line < this.topY; line++) {
            g.setColor(this.titleGradient[line]);
            g.drawLine(0, line, Client.screenWidth + 1, line);
        }
        g.setFont(Client.smallFont);
        g.setColor(getResourceInt(64));
        g.drawString(this.caption, Client.screenWidth / 2, 0, 17);
        MenuList.drawCorners(g, 0, this.topY, 2, Client.screenWidth, Client.screenHeight - this.topY);
    }
    
    /**
     * Paints the splash for its style. Style 5 repaints the bottom strip only when needed and
     * cycles the spinner at the right through sprites 28 to 31. Styles 2 and 3 draw a framed box
     * with the caption, image 131 and the icon row; styles 1 and 4 draw full-screen backdrops,
     * style 4 with image 122 above the caption. Any other style draws nothing.
     */
    public void drawScreen(Graphics g, boolean initial) {
        g.setFont(Client.smallFont);
        if (this.selectedIndex == 5) {
            // An initial paint draws the strip only once; every later paint redraws it.
            if (!initial || !this.drawn) {
                this.drawn = true;
                g.setClip(0, Client.screenHeight - this.itemHeight, Client.screenWidth, this.itemHeight);
                MenuList.drawBackgroundTiles(g, 0, Client.screenHeight - this.itemHeight, Client.screenWidth, this.itemHeight);
                g.setColor(0xFFFFFF);
                g.drawString(this.caption, 4, Client.screenHeight - this.itemHeight + 1, 20);
            }
            // Frames wrap back to 28 after 31.
            if (this.topY > 31) {
                this.topY = 28;
            }
            MenuList.drawSprite(g, this.topY, Client.screenWidth - 2 - 12, Client.screenHeight - Client.softkeyHeight / 2 - 6 - 1, 20);
            ++this.topY;
            g.setClip(0, 0, Client.screenWidth, Client.screenHeight);
        } else if (this.selectedIndex == 3 || this.selectedIndex == 2) {
            if (initial) {
                g.setClip(0, 0, Client.screenWidth, Client.screenHeight);
                MenuList.drawBackgroundTiles(g, 0, 0, Client.screenWidth, Client.screenHeight);
            }
            g.setClip(this.rowHeight - 1, this.scrollIndex - 1, this.extent + 2, this.itemHeight + 2);
            g.setColor(getResourceInt(44));
            g.drawLine(this.rowHeight, this.scrollIndex - 1, this.rowHeight + this.extent - 1, this.scrollIndex - 1);
            g.fillRect(this.rowHeight - 1, this.scrollIndex, this.extent + 2, this.itemHeight);
            g.drawLine(this.rowHeight, this.scrollIndex + this.itemHeight, this.rowHeight + this.extent - 1, this.scrollIndex + this.itemHeight);
            g.setColor(getResourceInt(45));
            g.fillRect(this.rowHeight, this.scrollIndex, this.extent, this.itemHeight);
            // Centres the caption while keeping 36 pixels for image 131 beside it.
            int textX = (Client.screenWidth - 4 - 36 - g.getFont().stringWidth(this.caption) - 4) / 2;
            g.setColor(getResourceInt(46));
            g.drawString(this.caption, textX + 4, this.lineHeight - 19 - this.barHeight / 2, 20);
            g.drawImage(MenuList.getCachedImage(131), textX + g.getFont().stringWidth(this.caption) + 6, this.lineHeight - 39, 20);
            this.drawAnimatedIcons(g, this.lineHeight);
        } else if (this.selectedIndex == 1 || this.selectedIndex == 4) {
            int iconY;
            if (this.selectedIndex == 4) {
                MenuList.drawBackground(g, 0, 0, 2, Client.screenWidth, Client.screenHeight, false, true);
                g.setClip(2, 2, Client.screenWidth - 4, Client.screenHeight - 4);
                Image image = MenuList.getCachedImage(122);
                int textY;
                // A tall image 122 goes at the top with the caption under it; a shorter one ends
                // at lineHeight, bottom-anchored (36), with the caption starting there.
                if (image.getHeight() > Client.screenHeight / 2 - 4) {
                    g.drawImage(image, Client.screenWidth / 2 - image.getWidth() / 2, 2, 20);
                    textY = 2 + image.getHeight();
                } else {
                    g.drawImage(image, Client.screenWidth / 2 - image.getWidth() / 2, this.lineHeight, 36);
                    textY = this.lineHeight;
                }
                int textX = (Client.screenWidth - 4 - g.getFont().stringWidth(this.caption) - 4) / 2 + 4;
                g.setColor(getResourceInt(46));
                g.drawString(this.caption, textX, textY, 20);
                iconY = textY + this.barHeight;
            } else {
                MenuList.drawBackground(g, 0, 0, 2, Client.screenWidth, Client.screenHeight, false, false);
                g.setClip(2, 2, Client.screenWidth - 4, Client.screenHeight - 4);
                int textX = (Client.screenWidth - 4 - 36 - g.getFont().stringWidth(this.caption) - 4) / 2;
                g.setColor(getResourceInt(46));
                g.drawString(this.caption, textX + 4, this.lineHeight - 19 - this.barHeight / 2, 20);
                g.drawImage(MenuList.getCachedImage(131), textX + g.getFont().stringWidth(this.caption) + 6, this.lineHeight - 39, 20);
                iconY = this.lineHeight;
            }
            this.drawAnimatedIcons(g, iconY);
            MenuList.drawCorners(g, 0, 0, 2, Client.screenWidth, Client.screenHeight);
        }
    }
    /**
     * Draws firstVisible icons: three consecutive ones, ending at topY, use sprites 65, 66 and 67
     * as a moving head, and the rest sprite 64. Example: 5 icons and topY 3 give 65, 66, 67, 64,
     * 64.
     */
    private void drawAnimatedIcons(Graphics g, int y) {
        for (int i = 1; i <= this.firstVisible; ++i) {
            if (this.topY - 2 == i || this.topY - 1 == i || this.topY == i) {
                MenuList.drawSprite(g, this.topY - 2 == i ? 65 : (this.topY - 1 == i ? 66 : 67), this.lastIndex + 16 * (i - 1), y, 20);
                continue;
            }
            MenuList.drawSprite(g, 64, this.lastIndex + 16 * (i - 1), y, 20);
        }
        // After drawing the head advances; once it has moved two places past the last icon it
        // restarts at 1.
        ++this.topY;
        if (this.topY - 2 > this.firstVisible) {
            this.topY = 1;
        }
    }
    /**
     * Builds drop-down options: string 218 first, then string 90, then one entry per Option built
     * from its title and position. The flag of the second entry is true only when options follow.
     */
    private static Vector buildItems(Vector options) {
        Vector entries = new Vector();
        entries.addElement(new Attribute(MenuList.getLocalizedString(218), null, false));
        if (options.size() > 0) {
            entries.addElement(new Attribute(MenuList.getLocalizedString(90), null, true));
            int i = 0;
            while (i < options.size()) {
                Option option = (Option)options.elementAt(i);
                entries.addElement(new Attribute(option.title, String.valueOf(option.position), false));
                ++i;
            }
        } else {
            entries.addElement(new Attribute(MenuList.getLocalizedString(90), null, false));
        }
        return entries;
    }
    /**
     * Integer division rounded up for a positive remainder: 7 and 2 give 4, 6 and 2 give 3; a zero
     * or negative remainder keeps plain division.
     */
    public static int ceilDiv(int dividend, int divisor) {
        if (dividend % divisor <= 0) {
            return dividend / divisor;
        }
        return dividend / divisor + 1;
    }
    /**
     * Subtracts from space the height row index takes, using the metrics the draw methods use.
     * Type-17 rows take the larger of the image height and itemHeight + 1. An unknown type returns
     * 0, not the unchanged space.
     */
    private int layoutRowHeight(int index, int space) {
        switch (this.getItemType(index)) {
            case 0: 
            case 1: 
            case 3: 
            case 9: 
            case 12: {
                return space - (this.lineHeight + 2);
            }
            case 2: 
            case 10: {
                return space - (this.itemHeight + 1);
            }
            case 4: {
                return space - 3;
            }
            case 5: {
                return space - (this.barHeight + 2);
            }
            case 6: {
                return space - (this.itemWidth + 2);
            }
            case 15: {
                return space - this.getItemImage(index).getHeight();
            }
            case 16: {
                return space - (this.lineHeight + 3 + this.imageHeight);
            }
            case 17: {
                int remaining = space - this.getItemImage(index).getHeight();
                if (remaining > space - (this.itemHeight + 1)) {
                    return remaining;
                }
                return space - (this.itemHeight + 1);
            }
            default: {
                return 0;
            }
        }
    }
    /**
     * Label text in resource colour 48, centred in itemHeight; returns itemHeight + 1.
     */
    private int drawSectionLabel(Graphics graphics, String text, int y) {
        graphics.setColor(getResourceInt(48));
        graphics.setFont(Client.smallFont);
        graphics.drawString(text, 4, y + this.itemHeight / 2 - Client.getFontHeight(graphics) / 2, 20);
        return this.itemHeight + 1;
    }
    /**
     * Draws a half-width field with its text above the picture, refreshes imageHeight from the
     * picture, and returns field, picture and 3 pixels of spacing.
     */
    private int drawPictureItem(Graphics g, String text, int y, boolean selected) {
        this.imageHeight = this.picture.getHeight();
        MenuList.fillBox(g, 4, (4 + this.selectedIndex) / 2, y + 1, y + 1 + this.lineHeight, getResourceInt(49), getResourceInt(52), getResourceInt(53));
        if (selected) {
            MenuList.drawTitleBar(g, 4, (4 + this.selectedIndex) / 2, y + 1, y + this.lineHeight);
        }
        if (text != null && text.length() > 0) {
            g.setColor(getResourceInt(47));
            g.drawString(MenuList.truncateWithEllipsis(text, this.selectedIndex - 4, g), 6, y + 1, 20);
        }
        g.drawImage(this.picture, 4, y + this.lineHeight + 3, 20);
        return this.lineHeight + this.imageHeight + 3;
    }
    /**
     * Draws image against the right edge less 4 pixels with text right-aligned to its left,
     * shifted by half the height difference between image and itemHeight. Returns the image height
     * plus 2 when it is taller than itemHeight, else itemHeight + 1.
     */
    private int drawImageItem(Graphics g, String text, int y, Image image) {
        int imageX = Client.screenWidth - 4 - image.getWidth();
        g.drawImage(image, imageX, y, 20);
        int right = imageX;
        g.setColor(getResourceInt(48));
        g.setFont(Client.smallFont);
        int textX = right - Client.screenGraphics.getFont().stringWidth(text);
        int textY = y + 5 + this.itemHeight / 2 - Client.getFontHeight(g) / 2;
        int offset = image.getHeight() > this.itemHeight ? (image.getHeight() - this.itemHeight) / 2 : (this.itemHeight - image.getHeight()) / 2;
        g.drawString(text, textX, textY + offset, 20);
        return image.getHeight() > this.itemHeight ? image.getHeight() + 2 : this.itemHeight + 1;
    }
    
    /**
     * Link text in an underlined small proportional font at x 7, on a colour-59 highlight when
     * focused; the font is set back to Client.smallFont afterwards.
     */
    private int drawLinkItem(Graphics graphics, String text, int x, int y, boolean selected) {
        if (selected) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            graphics.setColor(getResourceInt(59));
            graphics.fillRect(6, y + 2, graphics.getFont().stringWidth(text) + 3, this.itemHeight - 2);
            graphics.setColor(getResourceInt(60));
            graphics.drawString(text, 7, y + 3, 20);
        } else {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            graphics.setColor(getResourceInt(61));
            graphics.drawString(text, 7, y + 3, 20);
        }
        graphics.setFont(Client.smallFont);
        return this.itemHeight + 2;
    }
    /**
     * Sprites 0 and 1 draw the box unfocused and 2 and 3 focused, the odd one being checked; rows
     * without the wrapped flag only draw text, which starts at x 22 either way.
     */
    private int drawCheckItem(Graphics graphics, String text, int x, int y, boolean selected, boolean hasBox, boolean checked) {
        graphics.setColor(getResourceInt(48));
        if (hasBox) {
            if (selected) {
                MenuList.drawSprite(graphics, checked ? 3 : 2, 6, y + 2, 20);
            } else {
                MenuList.drawSprite(graphics, checked ? 1 : 0, 6, y + 2, 20);
            }
        }
        graphics.drawString(text, 22, y + this.itemWidth / 2 - Client.getFontHeight(graphics) / 2, 20);
        return this.itemWidth + 2;
    }
    /**
     * Button as wide as its text plus 16: bevelled box, vertical gradient from colour 18 to 19
     * over its inner rows, focus frame, and text at x 12 centred vertically. Returns barHeight +
     * 2.
     */
    private int drawHeaderItem(Graphics graphics, String text, int x, int y, boolean selected) {
        int right = 6 + graphics.getFont().stringWidth(text) + 10;
        int row = 0;
        int bottom = y + this.barHeight;
        MenuList.drawBox(graphics, 6, right, y, bottom, getResourceInt(52), getResourceInt(53));
        this.gradientRow = MenuList.gradientColors(getResourceInt(18), getResourceInt(19), bottom - y - 1);
        for (int line = y + 1; line <= bottom - 1; line++) {
            graphics.setColor(this.gradientRow[row]);
            ++row;
            graphics.drawLine(7, line, right - 1, line);
        }
        if (selected) {
            MenuList.drawTitleBar(graphics, 6, right, y, bottom);
        }
        graphics.setFont(Client.smallFont);
        graphics.setColor(getResourceInt(20));
        graphics.drawString(text, 12, y + (bottom - y - Client.getFontHeight(graphics)) / 2, 20);
        return this.barHeight + 2;
    }
    /**
     * Character-by-character break finder for the zh-CN path. Where the line still fits but one
     * more character would not, the line ends right there when the previous character lies in the
     * range the test checks; otherwise the break backs up to a space. Example with room for 5
     * characters: ab cdef gives ab with its space, then cdef.
     */
    private static Vector wrapByWidth(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            if (i >= text.length()) {
                lines.addElement(text.substring(start, i));
                break;
            }
            if (font.stringWidth(text.substring(start, i)) <= width && font.stringWidth(text.substring(start, i + 1)) > width) {
                if (text.charAt(i - 1) >= '\u4e00' && text.charAt(i - 1) <= 171941) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                } else {
                    while (text.charAt(i) != ' ' && text.charAt(i - 1) != ' ') {
                        --i;
                    }
                    // A space at the break is dropped and the next line starts after it; a space
                    // just before it stays on the line.
                    if (text.charAt(i) != ' ') {
                        if (text.charAt(i - 1) == ' ') {
                            lines.addElement(text.substring(start, i));
                            start = i;
                        }
                    } else {
                        lines.addElement(text.substring(start, i));
                        start = i + 1;
                        i = start;
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Returns how many leading characters of text fit in maxWidth: -1 for null text, 0 for a
     * non-positive width, the full length when it all fits. Otherwise the estimate maxWidth /
     * strWidth is 0 in integer division, so the search grows from an empty prefix until one more
     * character would overflow.
     */
    public static int fitLength(String text, int maxWidth, Graphics g) {
        if (text != null) {
            if (maxWidth > 0) {
                int strWidth = g.getFont().stringWidth(text);
                if (strWidth > maxWidth) {
                    int index = maxWidth / strWidth * text.length();
                    if (g.getFont().stringWidth(text.substring(0, index)) <= maxWidth) {
                        do {
                            index++;
                        } while (g.getFont().stringWidth(text.substring(0, index)) <= maxWidth);
                        return index - 1;
                    }
                    do {
                        index--;
                    } while (g.getFont().stringWidth(text.substring(0, index)) <= maxWidth);
                    return index + 1;
                }
                return text.length();
            }
            return 0;
        }
        return -1;
    }

    /**
     * Cuts text to fit maxWidth with three dots appended, reserving Client.charWidth, or
     * Client.boldCharWidth for bold fonts, for them. It starts from a proportional guess and steps
     * down or up. Example: 20 characters 200 pixels wide, a limit of 100 and a reserve of 10 give
     * a first guess of 9. Text that fits comes back unchanged; null stays null.
     */
    public static String truncateWithEllipsis(String text, int maxWidth, Graphics g) {
        if (text != null) {
            int fullWidth = g.getFont().stringWidth(text);
            if (fullWidth > maxWidth) {
                int charWidth;
                if (g.getFont().getStyle() == Font.STYLE_BOLD) {
                    charWidth = Client.boldCharWidth;
                } else {
                    charWidth = Client.charWidth;
                }
                int cutIndex = (maxWidth - charWidth) * text.length() / fullWidth;
                int len = text.length();
                // Stepping down stops at the first prefix that fits, and one character more than
                // it is kept.
                if (g.getFont().stringWidth(text.substring(0, cutIndex)) + charWidth > maxWidth) {
                    try {
                        while (--cutIndex > 0 && g.getFont().stringWidth(text.substring(0, cutIndex)) + charWidth > maxWidth) {
                        }
                    } catch (Exception exception) {
                    }
                    try {
                        return text.substring(0, cutIndex + 1).concat("...");
                    } catch (Exception exception) {
                        return text.concat("...");
                    }
                }
                // Stepping up stops at the first prefix that no longer fits and keeps the one
                // before it, the longest that fits; running past the end keeps the whole text.
                try {
                    do {
                        if (++cutIndex <= len) continue;
                        if (len <= text.length()) {
                            return text.substring(0, len).concat("...");
                        }
                        return text.concat("...");
                    } while (g.getFont().stringWidth(text.substring(0, cutIndex)) + charWidth <= maxWidth);
                } catch (Exception exception) {
                }
                try {
                    return text.substring(0, cutIndex - 1).concat("...");
                } catch (Exception exception) {
                    return text.concat("...");
                }
            }
            return text;
        }
        return null;
    }

    public static String joinUrl(String url, String baseUrl) {
        if (!url.startsWith("http")) {
            if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                baseUrl = new StringBuffer().append("http://").append(baseUrl).toString();
            }
            if (baseUrl.endsWith("/")) {
                if (url.startsWith("/")) {
                    return new StringBuffer().append(baseUrl).append(url.substring(1, url.length())).toString();
                }
                return new StringBuffer().append(baseUrl).append(url).toString();
            }
            if (!url.startsWith("/")) {
                baseUrl = new StringBuffer().append(baseUrl).append("/").append(url).toString();
            } else {
                baseUrl = new StringBuffer().append(baseUrl).append(url).toString();
            }
            return baseUrl;
        }
        return url;
    }

    /**
     * Splits reader text into tokens of plain text and whole tags, skipping blank lines and
     * trimming each line. Example: a line ab<i>cd gives ab and <i>, with cd carried on; a tag
     * split over lines <a and b> comes out as <a b>. Text still carried at the end becomes the
     * last token.
     */
    public static Vector readTokens(InputStreamReader reader) {
        String pending = "";
        Vector tokens = new Vector();
        while (true) {
            String line = MenuList.readLine(reader);
            if (line == null) {
                break;
            }
            String buffer = line.trim();
            if (buffer.length() == 0) continue;
            // Text carried from the previous line is joined to this one with a space.
            if (pending.length() > 0) {
                pending = new StringBuffer().append(pending).append(" ").toString();
            }
            // split the line at tag boundaries
            do {
                int startIndex = buffer.indexOf("<");
                if (startIndex != -1) {
                    String token = new StringBuffer().append(pending).append(buffer.substring(0, startIndex)).toString();
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    pending = "<";
                    buffer = buffer.substring(startIndex + 1);
                }
                int endIndex = buffer.indexOf(">");
                if (endIndex != -1) {
                    String token = new StringBuffer().append(pending).append(buffer.substring(0, endIndex + 1)).toString();
                    if (token.length() > 0) {
                        tokens.addElement(token);
                    }
                    pending = "";
                    buffer = buffer.substring(endIndex + 1);
                }
            } while (buffer.indexOf("<") != -1 || buffer.indexOf(">") != -1);
            pending = new StringBuffer().append(pending).append(buffer).toString();
        }
        if (pending.length() > 0) {
            tokens.addElement(pending);
        }
        return tokens;
    }

    /**
     * Splits on each occurrence of delimiter, resuming one character past its start: a,,b gives a,
     * an empty part and b. A trailing delimiter adds no empty part, and empty text gives no parts.
     */
    public static Vector splitString(String text, String delimiter) {
        Vector parts = new Vector();
        int endIndex = 0;
        int i = 0;
        while (i < text.length()) {
            endIndex = text.indexOf(delimiter, i);
            if (endIndex == -1) {
                endIndex = text.length();
            }
            parts.addElement(text.substring(i, endIndex));
            i = endIndex + 1;
        }
        return parts;
    }

    /**
     * Splits text at each delimiter and always adds a final part, so text without the delimiter
     * gives one part. With a one-character delimiter, a/b/c gives a, b and c, and /x gives an
     * empty part and x.
     */
    public static String[] splitByDelimiter(String text, String delimiter) {
        Vector parts = new Vector();
        int begin = 0;
        for (int end = text.indexOf(delimiter); end < text.length() && end != -1; end = text.indexOf(delimiter, end + delimiter.length())) {
            parts.addElement(text.substring(begin, end));
            begin = end + delimiter.length();
        }
        parts.addElement(text.substring(begin + 1 - delimiter.length()));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Resolves relativeUrl against baseUrl. A null argument returns baseUrl, a relative containing
     * a colon is returned as is, and blank input gives an empty string. Query, fragment,
     * protocol-relative and root-relative forms replace the matching part of the base; the rest go
     * below the base directory, each .. removing one level.
     */
    public static String resolveRelativeUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl != null && baseUrl != null && relativeUrl != "") {
            if (relativeUrl.indexOf(":") == -1) {
                if (baseUrl.trim().equals("") || relativeUrl.trim().equals("")) {
                    return "";
                }
                String host = MenuList.extractHost(baseUrl, false);
                String path = baseUrl.substring(host.length());
                if (!host.startsWith("http")) {
                    if (relativeUrl.startsWith(host)) {
                        return new StringBuffer().append("http://").append(relativeUrl).toString();
                    }
                    host = new StringBuffer().append("http://").append(host).toString();
                }
                String prefix = "";
                // Base path segments: /d1/d2/page splits into an empty part, d1, d2 and page, so
                // depth is 3 and the directory is /d1/d2.
                String[] segments = MenuList.splitByDelimiter(path, "/");
                int depth = segments.length - 1;
                if (relativeUrl.startsWith("?")) {
                    int index = path.indexOf("?");
                    if (index != -1) {
                        return new StringBuffer().append(host).append(path.substring(0, index)).append(relativeUrl).toString();
                    }
                    return new StringBuffer().append(host).append(path).append(relativeUrl).toString();
                }
                if (relativeUrl.startsWith("#")) {
                    int index = path.indexOf("#");
                    if (index != -1) {
                        return new StringBuffer().append(host).append(path.substring(0, index)).append(relativeUrl).toString();
                    }
                    return new StringBuffer().append(host).append(path).append(relativeUrl).toString();
                }
                if (relativeUrl.startsWith("//")) {
                    return new StringBuffer().append("http:").append(relativeUrl).toString();
                }
                if (relativeUrl.startsWith("/")) {
                    return new StringBuffer().append(host).append(relativeUrl).toString();
                }
                String suffix;
                // Examples against /d1/d2/page: ../x gives /d1/x, ./x and x give /d1/d2/x, ..
                // gives /d1/ and . gives /d1/d2/.
                if (relativeUrl.startsWith("..")) {
                    if (!relativeUrl.equals("..")) {
                        String[] parts = MenuList.splitByDelimiter(relativeUrl, "/");
                        int count = parts.length;
                        suffix = "";
                        int skipped = 0;
                        for (int i = 0; i < count; i++) {
                            if (!parts[i].equals("..")) {
                                suffix = new StringBuffer().append(suffix).append("/").append(parts[i]).toString();
                            } else {
                                skipped++;
                            }
                        }
                        depth -= skipped;
                    } else {
                        suffix = "/";
                        depth--;
                    }
                } else if (relativeUrl.startsWith(".")) {
                    if (!relativeUrl.equals(".")) {
                        // Starting at -1 lets the first . keep the current level.
                        int skipped = -1;
                        suffix = "";
                        String[] parts = MenuList.splitByDelimiter(relativeUrl, "/");
                        int count = parts.length;
                        for (int i = 0; i < count; i++) {
                            if (!parts[i].equals(".")) {
                                suffix = new StringBuffer().append(suffix).append("/").append(parts[i]).toString();
                            } else {
                                skipped++;
                            }
                        }
                        depth -= skipped;
                    } else {
                        suffix = "/";
                    }
                } else {
                    suffix = new StringBuffer().append("/").append(relativeUrl).toString();
                }
                // Keeps segments 1 to depth - 1, which drops the file name.
                for (int i = 1; i < depth; i++) {
                    prefix = new StringBuffer().append(prefix).append("/").append(segments[i]).toString();
                }
                String rest = new StringBuffer().append(prefix).append(suffix).toString();
                return new StringBuffer().append(host).append(rest).toString();
            }
            return relativeUrl;
        }
        return baseUrl;
    }
    private static String extractHost(String url, boolean addScheme) {
        int start = url.indexOf(":") + 1;
        if (start <= 0 && (url.startsWith("/") || url.startsWith("."))) {
            return "";
        }
        String rest = url.substring(start);
        if (!rest.startsWith("//")) {
            int end = rest.indexOf("/") + start;
            if (end > start) {
                url = url.substring(0, end);
            }
        } else {
            int end = rest.indexOf("/", 2) + start;
            if (end > start) {
                url = url.substring(0, end);
            }
        }
        if (addScheme && url.indexOf(":") == -1 && !url.startsWith("http")) {
            return new StringBuffer().append("http://").append(url).toString();
        }
        return url;
    }

    /**
     * Colour names black to yellow map to their RGB values; anything else is read as hex after an
     * optional # or 0x, so #FF8800 gives 0xFF8800. Input is lowercased and trimmed first. Null
     * gives white; text that is not hex throws NumberFormatException.
     */
    public static int parseColor(String colorStr) {
        if (colorStr != null) {
            colorStr = colorStr.toLowerCase().trim();
            if (colorStr.equals("black")) {
                return 0;
            }
            if (colorStr.equals("blue")) {
                return 255;
            }
            if (colorStr.equals("cyan")) {
                return 65535;
            }
            if (colorStr.equals("gray") || colorStr.equals("grey")) {
                return 8421504;
            }
            if (colorStr.equals("green")) {
                return 65280;
            }
            if (colorStr.equals("magenta")) {
                return 16711935;
            }
            if (colorStr.equals("red")) {
                return 16711680;
            }
            if (colorStr.equals("white")) {
                return 16777215;
            }
            if (colorStr.equals("yellow")) {
                return 16776960;
            }
            if (colorStr.startsWith("#") && colorStr.length() > 1) {
                colorStr = colorStr.substring(1);
            }
            if (colorStr.startsWith("0x") && colorStr.length() > 2) {
                colorStr = colorStr.substring(2);
            }
            return Integer.parseInt(colorStr, 16);
        }
        return 16777215;
    }
    /**
     * Replaces every occurrence of searchStr, left to right, so aXbX with X replaced by Y gives
     * aYbY. A null source returns null.
     */
    public static String replaceAll(String sourceText, String searchStr, String replacement) {
        String result = "";
        if (sourceText == null) {
            return sourceText;
        }
        int index = -1;
        while ((index = sourceText.indexOf(searchStr)) != -1) {
            String before = sourceText.substring(0, index);
            sourceText = sourceText.substring(index + searchStr.length());
            result = new StringBuffer().append(result).append(before).append(replacement).toString();
        }
        result = new StringBuffer().append(result).append(sourceText).toString();
        return result;
    }
    /**
     * Replaces only the first placeholder and skips two characters after the match, the length of
     * every placeholder passed in this file (%a, %b, %s). A null replacement leaves the template
     * unchanged.
     */
    public static String replacePlaceholder(String template, String replacement, String placeholder) {
        if (replacement != null) {
            int index = template.indexOf(placeholder);
            if (index >= 0) {
                template = new StringBuffer().append(template.substring(0, index)).append(replacement).append(template.substring(index + 2, template.length())).toString();
            }
        }
        return template;
    }
    /**
     * Fills the first %s of template with arg.
     */
    public static String formatWithArg(String template, String arg) {
        return MenuList.replacePlaceholder(template, arg, "%s");
    }
    /**
     * Returns the directory part of url with its scheme: https is kept and anything else becomes
     * http. Everything after the last slash is dropped, and text with no slash gets one appended.
     * Null or a bare scheme gives an empty string.
     */
    public static String getBaseUrl(String url) {
        int secure = 0;
        if (url == null) {
            return "";
        }
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            secure = 1;
        }
        if (url.length() == 0) {
            return "";
        }
        int slash = url.lastIndexOf('/');
        String directory = slash == -1 ? new StringBuffer().append(url).append("/").toString() : url.substring(0, slash + 1);
        String baseUrl = secure == 0 ? new StringBuffer().append("http://").append(directory).toString() : new StringBuffer().append("https://").append(directory).toString();
        // Compares at most the first 43 characters of the base url; when they differ the base url
        // is returned instead.
        if (Client.baseUrl != null && !baseUrl.regionMatches(false, 0, Client.baseUrl, 0, Math.min(43, Client.baseUrl.length()))) {
            return Client.baseUrl;
        }
        return baseUrl;
    }
    
    /**
     * Reads or replaces a single UTF string in the named store. Reading creates the store if
     * missing and returns the first record's string, or null when it is empty. Writing deletes and
     * recreates the store so it holds only the new record, and returns null. Any failure gives
     * null, and the store is closed either way.
     */
    public static synchronized String persistString(String storeName, boolean write, String text) {
        String result = null;
        RecordStore store = null;
        try {
            if (!write) {
                store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() > 0) {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    if (records.hasNextElement()) {
                        ByteArrayInputStream input = new ByteArrayInputStream(records.nextRecord());
                        result = new DataInputStream(input).readUTF();
                    }
                }
            } else {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(output);
                // A store that does not exist yet has nothing to delete.
                try {
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Exception exception) {
                }
                store = RecordStore.openRecordStore(storeName, true);
                data.writeUTF(text);
                byte[] bytes = output.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                store.closeRecordStore();
            }
            catch (Exception exception) {
            }
        }
        return result;
    }
    
    /**
     * Reads every record of storeName into a table keyed by entry key. A record is an int type,
     * key and name, and for types 1 to 4 also a path, a length and that many bytes: types 1 and 2
     * decode an image, 3 loads media through Client.loadMedia, 4 keeps the first frame from
     * Client.decodeFrames and the raw bytes as frames. Any exception discards everything read and
     * returns an empty table.
     */
    public static synchronized Hashtable loadEmoticons(String storeName) {
        RecordStore store = null;
        ByteArrayInputStream input = null;
        DataInputStream data = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getSize() > 0) {
                Hashtable entries = new Hashtable();
                RecordEnumeration records = store.enumerateRecords(null, null, true);
                while (records.hasNextElement()) {
                    input = new ByteArrayInputStream(records.nextRecord());
                    data = new DataInputStream(input);
                    Emoticon entry = new Emoticon();
                    int type = data.readInt();
                    switch (type) {
                        case 0: {
                            entry.type = type;
                            entry.key = data.readUTF();
                            entry.name = data.readUTF();
                            break;
                        }
                        case 1:
                        case 2: {
                            entry.type = type;
                            entry.key = data.readUTF();
                            entry.name = data.readUTF();
                            entry.path = data.readUTF();
                            int length = data.readInt();
                            byte[] bytes = new byte[length];
                            data.read(bytes, 0, length);
                            entry.image = Image.createImage(bytes, 0, length);
                            entry.data = bytes;
                            break;
                        }
                        case 3: {
                            entry.type = type;
                            entry.key = data.readUTF();
                            entry.name = data.readUTF();
                            entry.path = data.readUTF();
                            int length = data.readInt();
                            byte[] bytes = new byte[length];
                            data.read(bytes, 0, length);
                            entry.media = Client.loadMedia(bytes);
                            entry.data = bytes;
                            break;
                        }
                        case 4: {
                            entry.type = type;
                            entry.key = data.readUTF();
                            entry.name = data.readUTF();
                            entry.path = data.readUTF();
                            int length = data.readInt();
                            byte[] bytes = new byte[length];
                            data.read(bytes, 0, length);
                            entry.image = Client.decodeFrames(bytes)[0];
                            entry.frames = bytes;
                            entry.data = bytes;
                            break;
                        }
                        default:
                            break;
                    }
                    entries.put(entry.key, entry);
                }
                Client.closeStore(store);
                return entries;
            }
            Client.closeStore(store);
            return new Hashtable();
        }
        catch (Exception exception) {
            Client.closeStore(store);
            return new Hashtable();
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception exception) {
                }
            }
            if (data != null) {
                try {
                    data.close();
                }
                catch (Exception exception) {
                }
            }
        }
    }
    
    /**
     * Replaces store allemo with one record per entry in the format loadEmoticons reads; an
     * unknown type writes an empty record. Returns false only when the store fills up, keeping the
     * records written before; other errors are ignored and return true.
     */
    private static synchronized boolean writeCacheRecords(Hashtable entries) {
        ByteArrayOutputStream output = null;
        DataOutputStream data = null;
        RecordStore store = null;
        boolean saved = true;
        try {
            // A store that does not exist yet has nothing to delete.
            try {
                RecordStore.deleteRecordStore("allemo");
            }
            catch (Exception exception) {
            }
            store = RecordStore.openRecordStore("allemo", true);
            if (entries != null && entries.size() > 0) {
                Enumeration values = entries.elements();
                while (values.hasMoreElements()) {
                    output = new ByteArrayOutputStream();
                    data = new DataOutputStream(output);
                    Object element = values.nextElement();
                    Emoticon entry;
                    // Values that are strings are treated as keys and looked up again.
                    if (element instanceof String) {
                        entry = (Emoticon)entries.get(element);
                    } else {
                        entry = (Emoticon)element;
                    }
                    switch (entry.type) {
                        case 0:
                            data.writeInt(entry.type);
                            data.writeUTF(entry.key);
                            data.writeUTF(entry.name);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            data.writeInt(entry.type);
                            data.writeUTF(entry.key);
                            data.writeUTF(entry.name);
                            data.writeUTF(entry.path);
                            data.writeInt(entry.data.length);
                            data.write(entry.data);
                            break;
                        default:
                            break;
                    }
                    data.flush();
                    byte[] bytes = output.toByteArray();
                    store.addRecord(bytes, 0, bytes.length);
                }
            }
        }
        catch (RecordStoreFullException exception) {
            saved = false;
        }
        catch (Exception exception) {
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (Exception exception) {
                }
            }
            if (data != null) {
                try {
                    data.close();
                }
                catch (Exception exception) {
                }
            }
            Client.closeStore(store);
        }
        return saved;
    }
    
    /**
     * Whether Client.resources has an entry for id.
     */
    public static boolean hasResource(int id) {
        if (Client.resources.getEntry((short)id) == null) {
            return false;
        }
        return true;
    }
    
    /**
     * Reads record 1 of store 47 as a string in the platform default encoding; null when the store
     * is missing or empty.
     */
    public static String readSavedString() {
        String text = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("47", false);
            if (recordStore.getNumRecords() == 0) {
                return null;
            }
            text = new String(recordStore.getRecord(1));
        }
        catch (Exception exception) {
        }
        finally {
            Client.closeStore(recordStore);
        }
        return text;
    }
    /**
     * Writes text as record 1 of store 47, creating the store and its first record when needed; a
     * record store numbers its first record 1, so later writes overwrite it.
     */
    public static void writeSavedString(String text) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("47", true);
            byte[] bytes = text.getBytes();
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            Client.closeStore(recordStore);
        }
    }
    /**
     * Nearest-neighbour resize: each target pixel copies the source pixel at the scaled row and
     * column. Example: 4x4 to 2x2 maps target (1, 1) to source (2, 2). The result ignores alpha
     * because processAlpha is false.
     */
    public static Image scaleImage(Image source, int width, int height) {
        int scanLength = source.getWidth();
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] pixels = new int[sourceWidth * sourceHeight];
        source.getRGB(pixels, 0, scanLength, 0, 0, sourceWidth, sourceHeight);
        int[] scaled = new int[width * height];
        int row = 0;
        while (row < height) {
            int targetOffset = row * width;
            int sourceOffset = row * sourceHeight / height * scanLength;
            int column = 0;
            while (column < width) {
                scaled[targetOffset + column] = pixels[sourceOffset + column * sourceWidth / width];
                ++column;
            }
            ++row;
        }
        return Image.createRGBImage(scaled, width, height, false);
    }
    /**
     * Splits a tag into space-separated tokens after removing angle brackets and any space after
     * an equals sign, keeping quoted values that contain spaces whole. Example: <img src="a b"
     * w=1/> gives img, src="a b" and w=1.
     */
    public static Vector parseAttributes(String tag) {
        int position = 1;
        Vector attributes = new Vector(1);
        int quoteCount = 0;
        String token = "";
        String source = MenuList.replaceAll(MenuList.replaceAll(MenuList.replaceAll(MenuList.replaceAll(tag, "= ", "="), "<", ""), "/>", ">"), ">", "");
        while (true) {
            int space = -1;
            String pending = token;
            int current = 1;
            // Each round walks the spaces again from the saved position to reach the token
            // numbered position.
            if (position > 1) {
                space = parseIndex;
                current = position - 1;
            }
            while (true) {
                parseIndex = space;
                int next = source.indexOf(' ', space + 1);
                if (position == current) {
                    if (next == -1) {
                        token = source.substring(space + 1, source.length());
                    } else {
                        token = source.substring(space + 1, next);
                    }
                    break;
                }
                if (next == -1) {
                    token = null;
                    break;
                }
                space = next;
                current++;
            }
            if (token == null) break;
            int quote = 0;
            int quotes = 0;
            do {
                quote = token.indexOf("\"", quote);
                if (quote == -1) break;
                ++quote;
                ++quotes;
            } while (quote != token.length());
            quoteCount += quotes;
            if (pending.length() > 0) {
                token = new StringBuffer().append(pending).append(" ").append(token).toString();
            }
            // a token is complete once its quotes are balanced
            if (quoteCount % 2 == 0) {
                attributes.addElement(token);
                token = "";
            }
            ++position;
        }
        return attributes;
    }

    public static String toAbsoluteUrl(String url) {
        return MenuList.extractHost(url, true);
    }
  
    /**
     * Parses input with Attribute.parse and returns its toPlainText result.
     */
    public static String plainText(String input) {
        Attribute attribute = new Attribute();
        attribute.parse(input);
        return attribute.toPlainText();
    }
}
