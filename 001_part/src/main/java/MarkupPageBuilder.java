/*
 * Walks a pull-parser token stream once, from inside the constructor, and turns the markup into a
 * tree of boxes rooted at rootBox. The parse loop handles start tags, end tags and text. A start
 * tag extends a selector path under bodyElement, resolves a style onto styleStack, may open a
 * block or list container on boxStack, and may create links, form controls, images or media. The
 * matching end tag undoes those pushes in reverse order. Each token's leaf item (pendingItem) goes
 * into an anonymous box and also into any enclosing link focus group or option. In WAP mode,
 * timer, onevent, anchor, go and postfield get extra handling, and results are left in public
 * fields.
 */
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds a {@link RootBox} render tree from a sequence of tokens.  In
 * addition, it injects synthetic events for WML onenterforward elements
 * into the token stream.
 */
public final class MarkupPageBuilder {

    private final PageLoader loader;
    private final MarkupTokenizer tokenizer;
    /**
     * Supplies the root style and computes every element style from the selector path.
     */
    private final PageContext styleFactory;

    private final boolean wapMode;
    /**
     * Element nesting depth: raised by each start tag and lowered by each end tag, even inside
     * skipped content. A drop below zero marks the close of the root element.
     */
    private int depth = 0;
    /**
     * Depth of the element whose content is being ignored, or -1 when nothing is skipped. Start
     * tags below it only change depth.
     */
    private int skipDepth = -1;
    /**
     * When set, the next loop pass reuses tokenizer.tokenType instead of advancing, because the
     * textarea handler has already read one token past its content.
     */
    private boolean pushedBack = false;

    /**
     * Leaf produced by the current token, attached to the tree after the switch; cleared at the
     * top of every pass.
     */
    private BoxElement pendingItem;
    /**
     * Raw id attribute captured by applyAttributes; consumed only if the same token produces a
     * pendingItem.
     */
    private String pendingId;

    /**
     * Reset to true on each start tag and cleared by disabled or readonly attributes; a disabled
     * flushable item is not registered with the loader.
     */
    private boolean enabled;
    private char accessKey;

    /**
     * Collects the text of the open option, used as its label if none was set.
     */
    private StringBuffer optionText;
    private String tagName;
    private String namespaceUri;
    private String anchorName;
    /**
     * Selector of the current start tag; handleAnchor may set it first, otherwise it is created
     * when still null.
     */
    private CssSelector currentElement;
    private StyleSheet currentStyle;
    /**
     * Style of the nearest open container. Items compare currentStyle against it to build a flag,
     * and a style identical to it opens no new container.
     */
    private StyleSheet bodyStyle;
    /**
     * Link state that was current when the innermost container opened; restored from the container
     * when it closes.
     */
    private BoxState styleBox;
    /**
     * One entry per processed start tag, including br, timer and display-none elements, so every
     * matching end tag can pop exactly one.
     */
    private Stack styleStack = new Stack();
    /**
     * True when the current style is inline; passed to the text reader.
     */
    private boolean hasContent = false;
    /**
     * Innermost link, option or control active state; nested elements push their own states on
     * linkStack.
     */
    private BoxState linkBox;
    private Stack linkStack = new Stack();
    private CssSelector linkElement;
    /**
     * Focus group that collects every item created inside the current href link.
     */
    private GroupElement focusTarget;
    /**
     * Depth of the element that opened the current link, or -1; focus setup runs only when the
     * start tag is at exactly this depth.
     */
    private int linkDepth = -1;

    private FormBox form;
    private ChoiceGroup selectBox;
    /**
     * Option boxes gathered for the open select; handed over as an array when the select closes.
     */
    private Vector options;
    private OptionBox currentOption;
    private CssSelector optionElement;

    /**
     * Last list-item box of the current list, whose itemCount numbers the next item. It is saved
     * on listStack around nested ul, ol and dir lists.
     */
    private ListBox listBox;
    private Stack listStack = new Stack();
    /**
     * Chain of open containers with rootBox at the bottom; anonymous boxes are pushed above block
     * boxes and unwound before any block closes.
     */
    private Stack boxStack = new Stack();
    private Container currentContainer;
    /**
     * Whether the last text run ended in a non-whitespace character; fed back to the text reader
     * and cleared at container boundaries and breaks.
     */
    private boolean lastWasText = false;
    /**
     * Passed to each new anonymous box; cleared by a br and set again only when a block container
     * opens.
     */
    private boolean wrapText = true;
    /**
     * Selector for body, with one child appended per open element, so it forms the ancestor path
     * used for style matching.
     */
    private CssSelector bodyElement;

    public String pendingHref;
    /**
     * Delay from a WML timer, or -1 if none was seen.
     */
    public long timerDelay = -1L;
    public boolean hasPendingHref;
    public RootBox rootBox;
    /**
     * Maps each space-separated id to the item created for its element; created lazily.
     */
    private Hashtable idIndex;
    /**
     * The first accepted rtsp object; later ones are skipped.
     */
    public MediaBox mediaBox;

    /**
     * Creates a new page builder with the given configuration and parses
     * the document.
     */
    public MarkupPageBuilder(PageLoader loader, MarkupTokenizer tokenizer,
            PageContext styleFactory, boolean wapMode) throws Exception {
        this.loader = loader;
        this.tokenizer = tokenizer;
        this.styleFactory = styleFactory;
        this.wapMode = wapMode;

        // The body style is resolved before any token is read, using whatever attributes the
        // tokenizer currently reports.
        currentStyle = styleFactory.createRootStyle();
        bodyStyle = currentStyle;
        bodyElement = new CssSelector("body", 1);
        applyAttributes(bodyElement);
        currentStyle = resolveStyle(currentStyle, bodyElement, null, null);
        bodyStyle = currentStyle;
        hasContent = currentStyle.isInline();
        // This base entry must be the only one left when the root element closes; the end-tag
        // check enforces that.
        styleStack.push(currentStyle);

        // linkBox is still null here, so the root has no link state.
        rootBox = new RootBox(loader, currentStyle, linkBox,
                loader.connection, loader.nextUrl);
        currentContainer = rootBox;
        boxStack.push(currentContainer);
        // The whole document is parsed before the constructor returns, so callers read results
        // straight from the public fields.
        parse();
    }

    private void parse() throws Exception {

        for (;;) {

            int token;
            // Reuses the token the textarea handler left behind, instead of losing it.
            if (pushedBack) {
                token = tokenizer.tokenType;
                pushedBack = false;
            } else {
                token = tokenizer.nextToken();
            }

            pendingItem = null;

            switch (token) {

            // end of document
            case XmlPullParser.END_DOCUMENT:
                // A clean parse always returns at the root's end tag, so reaching end of document
                // means the markup was truncated.
                throw new Exception("unexpected EOD 4");

            // start tag
            case XmlPullParser.START_TAG:

                pendingId = null;
                // Depth rises before the skip check so that end tags inside skipped content still
                // balance.
                ++depth;

                if (skipDepth == -1) {

                    namespaceUri = tokenizer.namespaceUri;
                    // Elements in the sync namespace go to SyncHandler with the current link
                    // target. The depth is taken back and nothing is pushed for them.
                    if (namespaceUri != ""
                            && namespaceUri.equals("http://www.digicont.com/sync-1")) {
                        SyncHandler.handleSync(loader, tokenizer, linkBox != null ? linkBox.getLink()
                                : null);
                        depth--;
                        continue;
                    }

                    tagName = tokenizer.tagName;
                    currentElement = null;

                    if (wapMode) {
                        if (tagName.equals("timer")) {

                            // A timer only records its delay; no box is created. Like br, it
                            // adds its selector, pushes the current style and skips its content,
                            // so its end tag pops evenly.
                            handleTimer();
                            // The timer's selector is added here because the timer bypasses the
                            // general selector step below.
                            bodyElement.addChild(new CssSelector(tagName, 1));
                            skipDepth = depth;
                            styleStack.push(currentStyle);
                            continue;

                        } else if (tagName.equals("onevent")) {

                            // An onenterforward event is replaced by injected tokens and not
                            // processed further; other onevent types fall through as ordinary
                            // elements.
                            if (handleOnEventForward()) {
                                continue;
                            }

                        } else if (tagName.equals("anchor")) {
                            handleAnchor();

                        } else if (tagName.equals("go")) {
                            handleGo();

                        } else if (tagName.equals("postfield")) {
                            handlePostField();
                        }
                    }

                    // Only the anchor handler creates the selector early; every other tag gets one
                    // here, with its id, class and attributes recorded.
                    if (currentElement == null) {
                        currentElement = new CssSelector(tagName, 1);
                        applyAttributes(currentElement);
                        bodyElement.addChild(currentElement);
                    }

                    if (tagName.equals("br")) {
                        // Between a select and its options, a br does nothing and pushes no style.
                        if (!inSelectBody()) {
                            handleBreak();
                        }
                        continue;
                    }

                    anchorName = null;
                    // Any element inside a link, and any a tag, goes through startLink, so nested
                    // elements get their own link state. Inside a select this is left to the
                    // option logic.
                    if (((linkElement != null) || tagName
                            .equals("a"))
                            && (selectBox == null)) {
                        startLink();
                    }

                    StyleSheet newStyle;
                    // Inside a link, the element uses the link state's first style instead of a
                    // fresh resolution; option content always resolves its own style.
                    if ((this.linkBox != null) && (currentOption == null)) {
                        newStyle = this.linkBox.getStyle(0);
                    } else {
                        newStyle = resolveStyle(currentStyle, bodyElement,
                                null, null);
                    }
                    currentStyle = newStyle;
                    hasContent = currentStyle.isInline();
                    styleStack.push(currentStyle);

                    // 1 = block, 2 = none, 3 = list item
                    int display = 0;
                    // A style that is the same object as the container's style keeps display at 0,
                    // so no container is opened for it.
                    if (currentStyle != bodyStyle) {
                        display = currentStyle.getDisplay();
                    }
                    if (display == StyleSheet.NONE) {
                        // The style is already pushed, so the end tag of a display-none element
                        // still pops it when skipping ends.
                        skipDepth = depth;
                        continue;
                    }

                    if ((display == StyleSheet.BLOCK)
                            || (display == StyleSheet.LIST_ITEM)) {
                        // Containers are not opened between a select and its options, where
                        // nothing is rendered.
                        if (!inSelectBody()) {
                            openContainer(display);
                        }
                    }

                    if (selectBox == null) {
                        if (anchorName != null) {
                            // A named anchor gets an empty active item registered under its name,
                            // which then becomes this token's pendingItem.
                            pendingItem = new ActiveItem(loader,
                                    currentContainer, newStyle);
                            loader.putLink(anchorName, pendingItem);
                        }
                        // True only for the element that startLink just used to open a new href
                        // link. Its focus group collects that link's items through addItem, and
                        // the group is registered for focus and for its access key.
                        if (linkDepth == depth) {
                            linkElement = currentElement;
                            focusTarget = new GroupElement(loader, newStyle,
                                    (LinkState) linkBox);
                            loader.addItem(focusTarget);
                            accessKey = resolveAccessKey(newStyle);
                            if (accessKey != '\0') {
                                loader.putKey(accessKey, focusTarget);
                            }
                        }
                    } else {
                        if (currentOption != null) {
                            // Inside an option, each element gets its own active box whose
                            // listener is the option.
                            startOptionBox();
                        }
                    }

                    enabled = true;

                    if (tagName.equals("img")) {
                        handleImg();

                    } else if (tagName.equals("script")) {
                        skipDepth = depth;

                    } else if (selectBox == null) {

                        if (tagName.equals("form")) {
                            handleForm();

                        } else if (tagName.equals("input")) {
                            handleInput();

                        } else if (tagName.equals("textarea")) {
                            handleTextArea();

                        } else if (tagName.equals("select")) {
                            handleSelect();

                        } else if (tagName.equals("object")) {
                            handleObject();

                        } else if (tagName.equals("ul") || tagName.equals("ol")
                                || tagName.equals("dir")) {

                            // The outer list's last item is saved, and numbering restarts at 0 for
                            // the nested list; the end tag restores it.
                            listStack.push(listBox);
                            listBox = null;
                        }

                    } else {

                        if (tagName.equals("option")) {
                            handleOption();
                        }
                    }

                    // Only flushable items, such as form controls, images and media, are
                    // registered with the loader, and only while still enabled.
                    if (pendingItem instanceof FlushableItem) {
                        if (enabled) {
                            loader.addItem((FlushableItem) pendingItem);
                        }
                    }
                }
                break;

            // end tag
            case XmlPullParser.END_TAG:

                pendingId = null;

                // The root element has closed. All stacks must be back at their base: only the
                // constructor's style, no link or list entries, and at most the root plus one
                // anonymous box.
                if (--depth < 0) {
                    styleStack.pop();
                    if (!styleStack.isEmpty()) {
                        throw new Exception("stack failure");
                    }
                    if (!linkStack.isEmpty()) {
                        throw new Exception("link stack failure");
                    }
                    if (boxStack.size() > 2) {
                        throw new Exception("box stack failure");
                    }
                    if (!listStack.isEmpty()) {
                        throw new Exception("item stack failure");
                    }
                    return;
                }

                // Ends skipping. For example, with skipDepth 3 set by a depth-3 element, its end
                // tag lowers depth to 2, so skipping stops and this end tag pops that element's
                // style.
                if (depth < skipDepth) {
                    skipDepth = -1;
                }

                if (skipDepth == -1) {

                    // Shortens the selector path in step with styleStack.
                    bodyElement.removeLastChild();

                    StyleSheet endStyle = (StyleSheet) styleStack.pop();
                    currentStyle = (StyleSheet) styleStack.peek();
                    hasContent = currentStyle.isInline();

                    // Leaving the element that opened the href link drops all link tracking and
                    // pops that link's state.
                    if (depth < linkDepth) {
                        linkElement = null;
                        focusTarget = null;
                        linkBox = null;
                        linkDepth = -1;
                        linkStack.pop();
                    }

                    String tag = tokenizer.tagName;
                    boolean br = tag.equals("br");
                    // Each element inside a link or option pushed its own state, so each end tag
                    // pops one and reverts to the enclosing state. br pushed none, so it is
                    // excluded.
                    if ((linkBox != null) && !br
                            && (selectBox == null || currentOption != null)) {
                        linkStack.pop();
                        linkBox = linkStack.isEmpty() ? null
                                : (BoxState) linkStack.peek();
                    }
                    if (br) {
                        lastWasText = false;

                    } else {

                        // Only a block or list-item style that differs from the restored parent
                        // style could have opened a container, so only then is one popped.
                        if ((endStyle != currentStyle)
                                && (endStyle.getDisplay() == StyleSheet.BLOCK
                                || endStyle.getDisplay() == StyleSheet.LIST_ITEM)) {
                            if (!inSelectBody()) {
                                popContainer();
                            }
                        }
                    }

                    if (tag.equals("form")) {
                        form = null;
                    } else if (tag.equals("select")) {
                        endSelect();
                    } else if (tag.equals("option")) {
                        endOption();
                    } else if (tag.equals("ul") || tag.equals("ol")
                            || tag.equals("dir")) {

                        // Restores the enclosing list's last item, so its numbering continues
                        // after the nested list.
                        listBox = (ListBox) listStack.pop();
                    }
                }
                break;

            // character data
            case XmlPullParser.TEXT:

                // Text is dropped inside skipped content and between options.
                if (skipDepth == -1 && !inSelectBody()) {
                    String text = PageLoader.readText(tokenizer, lastWasText,
                            hasContent);
                    int length = text.length();
                    if (length > 0) {
                        lastWasText = !PageContext.isWhitespace(text
                                .charAt(length - 1));
                        // When the current link state is the one recorded when the container
                        // opened, the text uses that state's parent instead.
                        if (this.linkBox != null && linkBox == styleBox) {
                            this.linkBox = this.linkBox.getParent();
                        }
                        // Each non-empty text run becomes one item, tied to the current link
                        // state.
                        pendingItem = new FallbackImage(loader,
                                currentContainer, currentStyle,
                                (bodyStyle == currentStyle), linkBox, text);
                        if (optionText != null)
                            optionText.append(text);
                    }
                }
                break;
            }

            if (pendingItem != null) {

                // Inline items always sit in an anonymous box. If the current container is a
                // block, a new wrapping anonymous box is opened and pushed, so breaks and block
                // closes can unwind it.
                if (!(currentContainer instanceof AnonymousBox)) {
                    Container parent = currentContainer;
                    currentContainer = new AnonymousBox(loader, parent,
                            currentStyle, true, parent.getStyleBox(), wrapText);
                    parent.add(currentContainer);
                    boxStack.push(currentContainer);
                }
                currentContainer.add(pendingItem);

                // The item also joins the enclosing link's focus group or the open option.
                addItem(pendingItem);

                // Ids are bound only to an item made by the same token. For an element that
                // produces no item, its id is dropped at the next token.
                if (pendingId != null) {
                    registerIds();
                    pendingId = null;
                }
            }
        }
    }

    /**
     * The focus group wins outside selects; inside an option, items become the option's children;
     * otherwise nothing more is recorded.
     */
    private void addItem(BoxElement item) {
        if (focusTarget != null && selectBox == null) {
            focusTarget.add(item);
        } else if (currentOption != null) {
            currentOption.addChild(item);
        }
    }

    /**
     * True between a select tag and its options, where content is neither rendered nor collected.
     */
    private boolean inSelectBody() {
        return (selectBox != null && currentOption == null);
    }

    /**
     * Closes every open anonymous box, so the next inline content starts a fresh line. If none was
     * open, an empty non-wrapping anonymous box is added (not pushed) to make the break. wrapText
     * stays false until a block container opens.
     */
    private void handleBreak() {

        boolean hasAnonymousBox = false;
        while (currentContainer instanceof AnonymousBox) {
            hasAnonymousBox = true;
            boxStack.pop();
            currentContainer = (Container) boxStack.peek();
        }
        wrapText = false;

        if (!hasAnonymousBox) {
            AnonymousBox anon = new AnonymousBox(loader, currentContainer,
                    currentStyle, true, currentContainer.getStyleBox(), false);
            currentContainer.add(anon);
        }

        // The br's content is skipped and its style pushed so that its end tag pops evenly.
        skipDepth = depth;
        styleStack.push(currentStyle);
    }

    /**
     * For an a tag this also captures the name attribute. A new link needs an href, which is
     * resolved to an absolute target and gets link, visited and active styles. An element nested
     * inside a link reuses its target and derives styles from the enclosing state; the same flags
     * mark styles identical to those recorded at container opening.
     */
    private void startLink() {

        LinkTarget link = null;
        StyleSheet linkStyle = null;
        StyleSheet visitedStyle = null;
        StyleSheet activeStyle = null;
        boolean sameLink = false;
        boolean sameVisited = false;
        boolean sameActive = false;

        if (tagName.equals("a")) {
            anchorName = getAttribute("name");
        }

        if (linkBox == null) {
            String href = getAttribute("href");
            if (href != null) {
                String absHref = loader.resolveUrl(href);
                link = new LinkTarget(absHref);
                linkDepth = depth;

                linkStyle = resolveStyle(currentStyle, bodyElement,
                        currentElement, "link");
                visitedStyle = resolveStyle(currentStyle, bodyElement,
                        currentElement, "visited");
                activeStyle = resolveStyle(currentStyle, bodyElement,
                        currentElement, "active");

                String minFree = getAttribute("minfree");
                if (minFree != null) {
                    try {
                        // An unparsable minfree is logged and leaves the target's value unchanged.
                        link.minFree = Integer.parseInt(minFree);
                    } catch (Exception e) {
                        AppContext.logError(5103, e);
                    }
                }
            }

        } else {
            link = linkBox.getLink();
            linkStyle = resolveStyle(linkBox.getStyle(1),
                    bodyElement, linkElement, "link");
            visitedStyle = resolveStyle(linkBox.getStyle(2),
                    bodyElement, linkElement, "visited");
            activeStyle = resolveStyle(linkBox.getStyle(3),
                    bodyElement, linkElement, "active");
            if (styleBox != null) {
                sameLink = (styleBox.getStyle(1) == linkStyle);
                sameVisited = (styleBox.getStyle(2) == visitedStyle);
                sameActive = (styleBox.getStyle(3) == activeStyle);
            }
        }

        if (link != null) {
            linkBox = new LinkState(loader, link, linkStyle, sameLink, visitedStyle,
                    sameVisited, activeStyle, sameActive);
            linkStack.push(linkBox);
        }
    }

    private void startOptionBox() {

        // The new state is pushed so the element's end tag can pop it.
        ActiveBox box = createActiveBox();
        if (currentOption != null) {
            box.listener = currentOption;
        }
        linkBox = box;
        linkStack.push(linkBox);
    }

    /**
     * The active style derives from the enclosing active box's active style, when there is one,
     * and otherwise from the current style. Inside an option the option's selector is used.
     * sameActive marks a result identical to the active style recorded at container opening.
     */
    private ActiveBox createActiveBox() {

        StyleSheet linkStyle;
        if (linkBox instanceof ActiveBox) {
            linkStyle = linkBox.getStyle(3);
        } else {
            linkStyle = currentStyle;
        }
        StyleSheet style = resolveStyle(linkStyle, bodyElement,
                (optionElement != null ? optionElement : currentElement),
                "active");
        boolean sameActive = (styleBox != null && (styleBox
                .getStyle(3) == style));

        return new ActiveBox(loader, currentStyle,
                (currentStyle == bodyStyle), style, sameActive);
    }

    private void openContainer(int display) {

        // Anonymous boxes are closed first, so blocks always nest directly in blocks.
        while (currentContainer instanceof AnonymousBox) {
            boxStack.pop();
            currentContainer = (Container) boxStack.peek();
        }
        if (display == StyleSheet.LIST_ITEM) {
            // The first item of a list gets 0; each later one gets the previous box's itemCount
            // plus 1, for example 3 after an item reporting 2.
            int item = (listBox != null) ? listBox.itemCount + 1 : 0;
            listBox = new ListBox(loader, currentContainer, currentStyle,
                    false, linkBox, item);
            pushContainer(listBox, currentContainer);
        } else {
            pushContainer(new BlockBox(loader, currentContainer, currentStyle,
                    false, linkBox), currentContainer);
        }
    }

    /**
     * Makes the box current and records its style and link state for later pops. A null parent,
     * used for options, keeps the box out of the rendered tree and out of focus groups.
     */
    private void pushContainer(BlockBox box, Container parent) {

        currentContainer = box;
        bodyStyle = currentStyle;
        styleBox = linkBox;
        boxStack.push(currentContainer);
        if (parent != null) {
            parent.add(currentContainer);
            addItem(currentContainer);
        }
        lastWasText = false;
        wrapText = true;
    }

    /**
     * Unwinds anonymous boxes and then one real container. It restores bodyStyle and styleBox from
     * the container now on top, which stored them when it was pushed.
     */
    private void popContainer() {

        while (currentContainer instanceof AnonymousBox) {
            boxStack.pop();
            currentContainer = (Container) boxStack.peek();
        }
        boxStack.pop();
        currentContainer = (Container) boxStack.peek();
        bodyStyle = currentContainer.style;
        styleBox = currentContainer.styleBox;
        lastWasText = false;
    }

    private void handleImg() {

        String src = getAttribute("src");
        String alt = getAttribute("alt");

        String widthAttr = getAttribute("width");
        String heightAttr = getAttribute("height");
        // -1 means not given; missing or non-numeric sizes stay -1 without logging.
        int width = -1;
        int height = -1;
        if (widthAttr != null) {
            try {
                width = Integer.parseInt(widthAttr);
            } catch (Exception e) {
            }
        }
        if (heightAttr != null) {
            try {
                height = Integer.parseInt(heightAttr);
            } catch (Exception e) {
            }
        }

        // The image counts as text for spacing purposes, and its content (alt markup) is skipped.
        pendingItem = new ImageElement(loader, currentContainer, currentStyle,
                (currentStyle == bodyStyle), linkBox, src, alt, width, height);
        this.lastWasText = true;
        skipDepth = depth;
    }

    private void handleForm() {

        // While a form is open, nested form tags are ignored, and a form without an action is not
        // created, so its controls get a null form.
        if (form == null) {
            String action = getAttribute("action");
            if (action != null) {
                int method = 0;
                String methodAttr = getAttribute("method");
                if (methodAttr != null && methodAttr.equals("post")) {
                    // Only a lowercase "post" selects method 1; anything else means 0.
                    method = 1;
                }
                form = new FormBox(loader, action, method);
                loader.addForm(form);
            }
        }
    }

    private void handleInput() {

        String name = getAttribute("name");
        String value = getAttribute("value");

        String disabled = getAttribute("disabled");
        if (disabled != null && disabled.equals("disabled")) {
            enabled = false;
        }
        accessKey = resolveAccessKey(currentStyle);

        String type = getAttribute("type");
        // An input without a type creates nothing.
        if (type != null) {
            if (type.equals("hidden")) {
                if (form != null) {
                    // Hidden fields only store a name/value pair on the form and produce no item.
                    form.addValue(name, value);
                }

            } else if (type.equals("radio") || type.equals("checkbox")) {
                handleCheckable(type, name, value);

            } else if (type.equals("text") || type.equals("password")) {
                handleTextField(type, name, value);

            } else if (type.equals("submit") || type.equals("reset")
                    || type.equals("image") || type.equals("button")) {

                handleButton(type, name, value);
            }
        }
    }

    private void handleCheckable(String type, String name, String value) {

        boolean radio = type.equals("radio");
        boolean checked = false;
        String checkedAttr = getAttribute("checked");
        if (checkedAttr != null && checkedAttr.equals("checked")) {
            checked = true;
        }
        // Each control gets its own active box whose listener is the control, so activation
        // reaches it.
        ActiveBox box = createActiveBox();
        RadioBox radioBox = new RadioBox(loader, currentContainer,
                currentStyle, (currentStyle == bodyStyle), box, form, name,
                value, enabled, radio, checked);
        box.listener = radioBox;
        if (form != null) {
            form.addControl(radioBox);
        }
        pendingItem = radioBox;
        lastWasText = false;
    }

    private void handleTextField(String type, String name, String value) {

        boolean password = type.equals("password");

        String readonly = getAttribute("readonly");
        if (readonly != null && readonly.equals("readonly")) {
            enabled = false;
        }
        // -1 means no size or length was given or it failed to parse.
        int size = -1;
        String sizeAttr = getAttribute("size");
        if (sizeAttr != null) {
            try {
                size = Integer.parseInt(sizeAttr);
            } catch (Exception e) {
                AppContext.logError(5104, e, sizeAttr);
            }
        }
        int maxLength = -1;
        String maxAttr = getAttribute("maxlength");
        if (maxAttr != null) {
            try {
                maxLength = Integer.parseInt(maxAttr);
            } catch (Exception e) {
                AppContext.logError(5105, e);
            }
        }
        ActiveBox box = createActiveBox();
        TextInputBox tiBox = new TextInputBox(loader, currentContainer,
                currentStyle, (currentStyle == bodyStyle), box, form, name,
                value, enabled, password, size, maxLength, 1, false);
        box.listener = tiBox;
        if (form != null) {
            form.addControl(tiBox);
        }
        pendingItem = tiBox;
        lastWasText = true;
    }

    private void handleButton(String type, String name, String value) {

        // 1 = reset, 2 = submit, 3 = push button
        int buttonType = 2;
        String src = null;
        String alt = null;
        String onClick = null;
        if (type.equals("image")) {
            src = getAttribute("src");
            alt = getAttribute("alt");
        } else if (type.equals("reset")) {
            buttonType = 1;
        } else if (type.equals("button")) {
            buttonType = 3;
            onClick = getAttribute("onclick");
        }
        ActiveBox box = createActiveBox();
        ChoiceItem button = new ChoiceItem(loader, currentContainer,
                currentStyle, (currentStyle == bodyStyle), box, form, name,
                value, enabled, buttonType, src, alt, onClick);
        box.listener = button;

        pendingItem = button;
        lastWasText = true;
    }

    private void handleTextArea() throws Exception {

        String name = getAttribute("name");
        // Defaults of 5 columns and 2 rows apply when the attributes are absent or unparsable.
        int cols = 5;
        String colsAttr = getAttribute("cols");
        if (colsAttr != null) {
            try {
                cols = Integer.parseInt(colsAttr);
            } catch (Exception e) {
                AppContext.logError(5106, e);
            }
        }
        int rows = 2;
        String rowsAttr = getAttribute("rows");
        if (rowsAttr != null) {
            try {
                rows = Integer.parseInt(rowsAttr);
            } catch (Exception e) {
                AppContext.logError(5107, e);
            }
        }
        String readonly = getAttribute("readonly");
        if (readonly != null && readonly.equals("readonly")) {
            enabled = false;
        }
        int maxLength = -1;
        String maxAttr = getAttribute("maxlength");
        if (maxAttr != null) {
            try {
                maxLength = Integer.parseInt(maxAttr);
            } catch (Exception e) {
                AppContext.logError(5108, e);
            }
        }
        accessKey = resolveAccessKey(currentStyle);
        // The element's text is read up front as the initial value.
        String value = PageLoader.readElementText(tokenizer, false);
        // reading the content consumed the following token; reuse it
        pushedBack = true;
        ActiveBox box = createActiveBox();
        TextInputBox tiBox = new TextInputBox(loader, currentContainer,
                currentStyle, (currentStyle == bodyStyle), box, form, name,
                value, enabled, false, cols, maxLength, rows, true);
        box.listener = tiBox;
        if (form != null) {
            form.addControl(tiBox);
        }
        pendingItem = tiBox;
        lastWasText = true;
    }

    private void handleSelect() {

        String name = getAttribute("name");
        int size = 1;
        String sizeAttr = getAttribute("size");
        if (sizeAttr != null) {
            try {
                size = Integer.parseInt(sizeAttr);
            } catch (Exception e) {
                AppContext.logError(5115, e);
            }
        }
        boolean multiple = false;
        String multiAttr = getAttribute("multiple");
        if (multiAttr != null && multiAttr.equals("multiple")) {
            multiple = true;
        }
        String disabled = getAttribute("disabled");
        if (disabled != null && disabled.equals("disabled")) {
            enabled = false;
        }
        accessKey = resolveAccessKey(currentStyle);
        ActiveBox box = createActiveBox();
        // Setting selectBox changes how later tokens are handled: no links, containers or text
        // until an option opens.
        selectBox = new ChoiceGroup(loader, currentContainer, currentStyle,
                (currentStyle == bodyStyle), box, form, name, enabled, size,
                multiple);
        box.listener = selectBox;
        options = new Vector();
        if (form != null) {
            form.addControl(selectBox);
        }
        pendingItem = selectBox;
        lastWasText = true;
    }

    private void endSelect() {
        // A select end tag without an open select is ignored.
        if (selectBox == null) {
            return;
        }
        // The collected options are copied into an array in document order.
        OptionBox[] items = new OptionBox[options.size()];
        options.copyInto(items);
        selectBox.setItems(items);
        selectBox = null;
        options = null;
    }

    private void handleOption() {

        // A start tag met while an option is already open is skipped with its content, so options
        // do not nest.
        if (currentOption != null) {
            skipDepth = depth;
            return;
        }

        String value = getAttribute("value");

        boolean selected = false;
        String selectedAttr = getAttribute("selected");
        if (selectedAttr != null && selectedAttr.equals("selected")) {
            selected = true;
        }

        boolean disabled = false;
        String disabledAttr = getAttribute("disabled");
        if (disabledAttr != null && disabledAttr.equals("disabled")) {
            disabled = true;
        }

        // The select's style becomes the reference style for the option and its active box.
        bodyStyle = selectBox.style;
        optionElement = currentElement;
        ActiveBox box = createActiveBox();
        linkBox = box;
        linkStack.push(linkBox);

        currentOption = new OptionBox(loader, selectBox, currentStyle,
                (currentStyle == bodyStyle), box, selectBox, value, selected,
                disabled);
        // The option becomes the current container without joining the tree; endOption pops it.
        pushContainer(currentOption, null);
        options.addElement(currentOption);
        optionText = new StringBuffer();
    }

    private void endOption() {

        // Stray option end tags are ignored.
        if (currentOption == null) {
            return;
        }
        // A label that is still null is taken from the option's collected text.
        if (currentOption.label == null) {
            currentOption.label = optionText.toString();
        }
        currentOption = null;
        optionElement = null;
        optionText = null;

        popContainer();
    }

    private void handleObject() {

        String type = getAttribute("type");
        String data = getAttribute("data");
        // Only an rtsp object with rtsp data is accepted, and only the first one; the content is
        // skipped whether or not a media box is made.
        if (type != null && type.equals("application/x-rtsp") && data != null
                && data.startsWith("rtsp://") && mediaBox == null) {

            String widthAttr = getAttribute("width");
            String heightAttr = getAttribute("height");
            int width = -1;
            int height = -1;
            if (widthAttr != null) {
                try {
                    width = Integer.parseInt(widthAttr);
                } catch (Exception e) {
                }
            }
            if (heightAttr != null) {
                try {
                    height = Integer.parseInt(heightAttr);
                } catch (Exception e) {
                }
            }
            boolean autoPlay = true;
            String autoAttr = getAttribute("autoplay");
            // Autoplay defaults to on and is off only for the value "no".
            if (autoAttr != null && autoAttr.equals("no")) {
                autoPlay = false;
            }
            mediaBox = new MediaBox(loader, currentContainer, currentStyle,
                    (currentStyle == bodyStyle), linkBox, data, width, height,
                    autoPlay);
            pendingItem = mediaBox;
            lastWasText = true;
        }
        skipDepth = depth;
    }

    private void registerIds() throws Exception {

        if (idIndex == null) {
            idIndex = new Hashtable();
        }
        // Each space-separated id maps to the same item; a repeated id overwrites the earlier
        // item.
        WordTokenizer tok = new WordTokenizer(pendingId, ' ');
        while (tok.hasMoreTokens()) {
            idIndex.put(tok.nextToken(), pendingItem);
        }
    }

    private void applyAttributes(CssSelector element) throws Exception {

        // Records ids, classes and every raw attribute on the selector. pendingId keeps the whole
        // id string so the item made for this element can be indexed later.
        String idAttr = getAttribute("id");
        if (idAttr != null) {
            WordTokenizer tok = new WordTokenizer(idAttr, ' ');
            while (tok.hasMoreTokens()) {
                element.addId(tok.nextToken());
            }
            pendingId = idAttr;
        }
        String classAttr = getAttribute("class");
        if (classAttr != null) {
            WordTokenizer tok = new WordTokenizer(classAttr, ' ');
            while (tok.hasMoreTokens()) {
                element.addClassName(tok.nextToken());
            }
        }
        int count = tokenizer.attributeCount;
        for (int i = 0; i < count; ++i) {
            element.addAttribute(tokenizer.attributeName(i), tokenizer
                    .attributeValue(i));
        }
    }

    /**
     * The pseudo-class is set on the child only while the style is computed and then cleared. The
     * current tag's style attribute always applies, and the child takes part only through the
     * parent path.
     */
    private StyleSheet resolveStyle(StyleSheet parentStyle, CssSelector parent,
            CssSelector child, String pseudoClass) {

        String styleAttr = getAttribute("style");

        if (pseudoClass != null) {
            child.addPseudoClass(pseudoClass);
        }
        StyleSheet style = styleFactory.computeStyle(parent, parentStyle,
                styleAttr);
        if (child != null) {
            child.clearPseudoClasses();
        }
        return style;
    }

    private char resolveAccessKey(StyleSheet style) {
        String accessKeyAttr = getAttribute("accesskey");
        // The first character of a non-empty accesskey wins; otherwise the style's default is
        // used, which may be '\0' meaning none.
        if ((accessKeyAttr != null) && (accessKeyAttr.length() > 0)) {
            return accessKeyAttr.charAt(0);
        } else {
            return style.getDefaultAccessKey();
        }
    }

    private void handleTimer() {
        try {
            // The value is scaled by 100, so "5" gives 500. A missing or non-numeric value is
            // logged and leaves timerDelay unchanged.
            timerDelay = Integer.parseInt(getAttribute("value")) * 100L;
        } catch (Exception e) {
            AppContext.logError(5116, e);
        }
    }

    private boolean handleOnEventForward() throws Exception {

        String eventType = getAttribute("type");
        // Queues an injected START_TAG go, END_TAG go and END_TAG onevent (event codes 2 and 3),
        // each after markEvent, so the parse loop reads them next. The depth counted for this
        // start tag is taken back.
        if (eventType != null && eventType.equals("onenterforward")) {
            tokenizer.markEvent();
            tokenizer.injectEvent(2, null, "go");
            String href = getAttribute("href");
            if (href != null) {
                // The href is exposed to the caller as the page's pending target.
                pendingHref = href;
                hasPendingHref = true;
            }
            tokenizer.markEvent();
            tokenizer.injectEvent(3, null, "go");
            tokenizer.markEvent();
            tokenizer.injectEvent(3, null, "onevent");
            --depth;
            return true;
        } else {
            return false;
        }
    }

    private void handleAnchor() throws Exception {

        // Inside a select, an anchor is treated as a plain element.
        if (selectBox != null) {
            return;
        }

        // A WML anchor acts like an a element whose target starts empty; nested go and postfield
        // elements fill it in. Setting linkDepth here makes the start-tag code create its focus
        // group.
        LinkTarget link = new LinkTarget(null);
        linkDepth = depth;

        // The selector is built as an a, so link styling rules match.
        currentElement = new CssSelector("a", 1);
        applyAttributes(currentElement);
        bodyElement.addChild(currentElement);

        StyleSheet linkStyle = resolveStyle(currentStyle, bodyElement,
                currentElement, "link");
        StyleSheet visitedStyle = resolveStyle(currentStyle, bodyElement,
                currentElement, "visited");
        StyleSheet activeStyle = resolveStyle(currentStyle, bodyElement,
                currentElement, "active");
        linkBox = new LinkState(loader, link, linkStyle, false, visitedStyle,
                false, activeStyle, false);
        linkStack.push(linkBox);
    }

    private LinkTarget currentLink() {
        if (linkBox == null) {
            return null;
        } else {
            return linkBox.getLink();
        }
    }

    /**
     * Needs an enclosing link. A given href becomes its resolved URL, and method post sets an
     * empty post body, which later postfield elements extend.
     */
    private void handleGo() {

        LinkTarget link = currentLink();
        if (link == null) {
            return;
        }
        String href = getAttribute("href");
        if (href != null) {
            link.url = loader.resolveUrl(href);
        }
        String method = getAttribute("method");
        if (method != null && method.equals("post")) {
            link.postData = "";
        }
    }

    /**
     * Appends name=value with the value encoded, for example just "q=" when the value is missing.
     * A field without a name is ignored.
     */
    private void handlePostField() {

        LinkTarget link = currentLink();
        if (link == null) {
            return;
        }
        String name = getAttribute("name");
        if (name == null) {
            return;
        }
        String value = getAttribute("value");
        String field = name + '=';
        if (value != null) {
            field = field + ErrorFormatter.encode(value);
        }
        link.appendPostData(field);
    }

    /**
     * Reads attributes of the token the tokenizer is currently on, so handlers must call this
     * before advancing.
     */
    private String getAttribute(String name) {
        return tokenizer.getAttribute(name);
    }
}
