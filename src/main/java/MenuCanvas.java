/*
 * Runs a full-screen menu and text viewer over content bundled as resources. The run method only
 * calls repaint every frameDelay ms. paint both draws the current screen and advances a state
 * machine keyed by the screen string, reading and clearing the press flags that keyPressed and
 * keyReleased set. loadData must fill the four category arrays and the help and about texts before
 * the menus lead to them. wrapText turns the chosen text into wrapped lines, embedded images and
 * link lists, which drawScrollContent and the link menu then use. Theme colors and bar gradients
 * come from the last pixel row of a theme image, read once in the constructor.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDP delivers paint and key events one at a time on its event thread, so a flag set in
 * keyPressed is handled by the next paint. Besides calling repaint, the run thread only reads
 * running and frameDelay and, at exit, calls the parent's shutdown methods.
 */
public final class MenuCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Used only by openLink to hand URLs to the platform; the constructor stores it separately from
   * app.
   */
  private Cheats midlet;
  /**
   * One-based position in currentItems, shared by the List and Cheat screens. Navigation wraps it,
   * so 0 becomes listSize and listSize + 1 becomes 1, and the detail shown is entry selectedItem -
   * 1.
   */
  private int selectedItem;
  /**
   * One-based highlighted row of the main menu and the category submenu. Screens reset it on
   * entry, or set it to the row they came from so that returning highlights the right item; for
   * example, backing out of About selects row 3.
   */
  private int selectedIndex;
  /**
   * Zero-based highlighted row of the link menu; it wraps between 0 and linkTitles.length - 1 and
   * is reset to 0 when the menu is left.
   */
  private int linkIndex;
  /**
   * Set by keyPressed and cleared by keyReleased. The menu screens also clear up, down, fire and
   * select after acting, so one press moves one row, while the text and list screens leave up and
   * down set so holding the key keeps scrolling.
   */
  private boolean downPressed,
                  upPressed,
                  prevItemPressed,
                  nextItemPressed,
                  firePressed,
                  backPressed,
                  softSelectPressed;
  /**
   * Rewritten by paint on every frame of each screen and drawn by drawTopBar and drawBottomBar,
   * which paint calls after the screen's own drawing.
   */
  private String leftLabel,
                 rightLabel,
                 title,
                 screen;
  /**
   * Category 1 to 4, picked in the submenu. It chooses which data set fills the list, indexes
   * menuItems as category - 1 for the title, and becomes the submenu row restored on back.
   */
  private int category;
  /**
   * Item order matters: the MainMenu switch maps rows 1 to 4 to the submenu, help, about and exit,
   * and the submenu switch maps rows 1 to 4 to the codes, tricks, walkthrough and articles data
   * sets.
   */
  private String mainItems[] = {
                                 "\u0418\u0433\u0440\u044B",                         // Main menu items
                                 "\u0411\u043B\u0430\u0433\u043E\u0434\u0430\u0440\u043D\u043E\u0441\u0442\u0438",
                                 "\u041E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438",
                                 "\u0412\u044B\u0445\u043E\u0434"
                               },

                 menuItems[] = {
                                 "\u041A\u043E\u0434\u044B",                         // Submenu items
                                 "\u0424\u0438\u0448\u043A\u0438",
                                 "\u041F\u0440\u043E\u0445\u043E\u0436\u0434\u0435\u043D\u0438\u044F",
                                 "\u0421\u0442\u0430\u0442\u044C\u0438"
                               },

                 linkTitles[],
                 linkUrls[];

  /**
   * Set by wrapText when the wrapped text contained at least one link tag; it gates both the
   * right-hand link label and the switch into LinkMenu.
   */
  private boolean hasLinks;
  /**
   * Holds the screen literal that LinkMenu returns to on back, which is Help, About or Cheat.
   */
  private String previousScreen;                                                // Previous display state

  /**
   * Start of the splash sequence, compared against the clock in paint. The first logo shows for
   * splashDuration ms and the second for the same span again; with 0 here the elapsed time is
   * already far past both, so the main menu appears on the first frame.
   */
  long splashStartTime;
  private long lastKeyTime;                                                     // Timestamp of last key press
  /**
   * The list steps once on the key press itself and then again each time more than this many ms
   * pass with the key still held. Holding down for about 700 ms therefore moves roughly four rows,
   * limited by the frame rate.
   */
  private long scrollRepeatMillis = 200;                                        // Time threshold for key repeat
  private long lastAutoScrollTime;                                              // Timestamp of last auto-scroll step

  /**
   * Indexed together by scrollSpeedIndex during auto-scroll: each step moves scrollSteps[i] pixels
   * once more than scrollDelays[i] ms have passed. Level 0 moves 1 px per 200 ms and level 5 moves
   * 3 px per 10 ms; the starting level 3 moves 1 px per 10 ms.
   */
  private int scrollSteps[] = {1, 1, 1, 1, 2, 3};                               // Scroll speed levels
  private int scrollDelays[] = {200, 100, 50, 10, 10, 10};                      // Auto-scroll delays for each level
  /**
   * Set together with textLines in wrapText; it includes the blank rows reserved below images, so
   * the bottom scroll limit accounts for image height.
   */
  private int lineCount;                                                        // Total number of lines in text
  /**
   * The background is the theme image without its last row, which holds the palette; the logos
   * stay null if loading fails.
   */
  private Image background,                                                     // Background image
                splashLogo,                                                     // First splash logo
                splashLogo2;                                                    // Second splash logo

  /**
   * Vertical offset of the text screens in pixels: 0 at the top and negative as the text moves up.
   * Paint and the number-key jumps keep it at or below 0.
   */
  private int scrollOffset = 0,                                                 // Current scroll position
              menuTop,                                                          // Top position of main menu
              mtogMenuTop,                                                      // Top position of submenu
              linkMenuTop;                                                      // Top position of link menu

  /**
   * Rebuilt by wrapText: plain text with image and link tags cut off, plus empty strings that
   * reserve room under each image.
   */
  private String textLines[];                                                   // Wrapped text lines

  /**
   * drawScrollContent treats each entry's start and end as the image's top and bottom in text
   * coordinates, the same space in which line i sits at i * (font height + 2).
   */
  private FrameSlice imageItems[];                                              // Images embedded in the text

  /**
   * Set whenever a text screen is entered, returned to, or its item changes. paint then calls
   * wrapText once and clears the flag, so wrapping does not repeat on every frame.
   */
  private boolean textChanged;                                                  // Flag when text content changes

  /**
   * Each holds two parallel arrays from loadData: [0] has the titles shown in the list and [1] the
   * detail texts, and entry i of both describes the same item.
   */
  private String[][] codesData,
                     tricksData,
                     walkthroughData,
                     articlesData;                                              // Content data arrays

  /**
   * loadedCount is the count from the file read last; each section count becomes listSize when
   * that section's list is opened.
   */
  private int loadedCount,                                                      // Count loaded from data file
              codesCount,
              tricksCount,
              walkthroughCount,
              articlesCount;                                                    // Counts for each section

  private String helpText,
                 aboutText;                                                     // Text content for help and about

  private DataInputStream dataStream;

  /**
   * Y of the first list row before per-row offsets. It starts at 5, is reset to 5 when the list is
   * left, and paint eases it toward the selection.
   */
  private int listScrollY = 5,                                                  // Scroll position for list view
              listSize;                                                         // Number of items in current list

  /**
   * Point into the data set chosen by category; both are indexed with selectedItem - 1.
   */
  private String currentItems[],                                                 // Current item titles
                 currentDetails[];                                               // Current item details

  // Configuration parameters
  private int splashDuration = 3000,                                            // Splash screen duration (ms)
              frameDelay = 10,                                                  // Delay between frames (ms)
              scrollStep  = 3,                                                  // Scroll step size (pixels)
              scrollSpeedIndex = 3;                                             // Current scroll speed level

  /**
   * barFont also determines both bar heights, and listFont draws both the list rows and the clock.
   */
  private Font barFont,
               menuFont,
               textFont,
               listFont;                                                        // Fonts for different text types

  /**
   * Clearing running ends the run loop, which then shuts down the parent app.
   */
  private boolean running = true,                                               // Main loop flag
                  autoScrolling = false;                                        // Auto-scroll enabled flag

  private int scrollOriginX = 0,
              scrollOriginY = 0;
  private int dragStartX = 0,
              dragStartY = 0,
              dragDeltaY = 0;

  private int timeFontSize = Font.SIZE_SMALL;                                   // Font size for time display
  private int tapX = 0;
  private int menuFontStyle = Font.STYLE_BOLD;                                  // Bold for menu fonts
  private int tapCount = 0,
              holdCount = 0,
              pressCount = 0;
  private int textFontSize = Font.SIZE_SMALL;                                   // Font size for text display
  /**
   * Read once in the constructor right after full-screen mode is requested, so all layout assumes
   * the size reported at that moment.
   */
  private int screenWidth,
              screenHeight;
  // Layout dimensions
  private int topBarHeight,
              contentHeight,                                                    // Height of scrollable content area
              bottomBarHeight;

  // Visual settings from theme
  private boolean centered;
  /**
   * Per frame, the list moves a tenth of its remaining distance to the selection when that tenth
   * exceeds one row; otherwise it moves one whole row.
   */
  private int scrollDivisor = 10;                                               // Divisor for smooth list scrolling

  /**
   * Filled from palette pixels 0 to 3 and 8 to 20 in declaration order; pixels 4 to 7 become the
   * gradient end colors.
   */
  private int backgroundColor,
              textColor,
              shadowColor,
              highlightColor,
              itemColor,
              selectedTextColor,
              selectionFillColor,
              selectionBorderColor,
              listItemColor,
              selectedListItemColor,
              listSelectionFill,
              listSelectionBorder,
              arrowActiveColor,
              arrowInactiveColor,
              arrowPressedColor,
              clockShadowColor,
              clockColor;                                                       // Color values from theme image
  /**
   * One color per pixel row, so their lengths must equal the bar heights that drawTopBar and
   * drawBottomBar loop over.
   */
  private int bottomGradient[],
              topGradient[];                                                    // Color gradients for status bars

  /**
   * Receives destroyApp and notifyDestroyed when the run loop ends, and is passed into each
   * FrameSlice built by wrapText.
   */
  private final Cheats app;                                                     // Reference to parent MIDlet

  /**
   * Any failure while loading the logos or the theme is swallowed. Images then stay null, colors
   * stay 0, and fields assigned after the failing step keep their defaults.
   */
  public MenuCanvas(Cheats app, Cheats midlet)
  {
    this.app = app;
    leftLabel = "";
    rightLabel = "";
    title = "";

    setFullScreenMode(true);                                                    // Enable fullscreen mode
    this.midlet = midlet;
    screenWidth = getWidth();
    screenHeight = getHeight();
    downPressed = false;
    upPressed = false;
    prevItemPressed = false;
    nextItemPressed = false;
    firePressed = false;
    backPressed = false;
    softSelectPressed = false;
    screen = "Splash";
    // The main menu opens with its first row highlighted.
    selectedIndex = 1;
    try
    {
      // Load splash logo images
      splashLogo = Image.createImage("/logo.png");
      splashLogo2 = Image.createImage("/logo2.png");
    }
    catch (Exception e)
    {
    }

    // Initialize fonts
    barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // Uses timeFontSize, so list rows and the clock share the small system font.
    listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, timeFontSize);
    menuFont = Font.getFont(Font.FACE_SYSTEM, menuFontStyle, Font.SIZE_MEDIUM);
    textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, textFontSize);
    // Both bars are one bar-font line plus 4 px. With a 16 px font each bar is 20 px, and on a 320
    // px screen contentHeight is 280.
    bottomBarHeight = topBarHeight = (barFont.getHeight() + 4);
    contentHeight = (screenHeight - bottomBarHeight - topBarHeight);

    try
    {
      // Load theme image and extract colors
      Image themeImg = Image.createImage("/theme.png");
      // The mutable copy is one row shorter, so drawing the full theme into it drops the palette
      // row.
      background = Image.createImage(themeImg.getWidth(), themeImg.getHeight() - 1);
      background.getGraphics().drawImage(themeImg, 0, 0, 0);

      // Read color values from the pixels of the theme image's last row
      int rgb[] = new int[themeImg.getWidth()];
         // Copies exactly the last row into rgb. A theme narrower than 21 pixels throws at the
         // first missing index; the catch swallows it, so later colors stay 0 and the gradients
         // stay unset.
         themeImg.getRGB(rgb, 0, themeImg.getWidth(), 0, themeImg.getHeight() - 1, themeImg.getWidth(), 1);

         // Set to true unconditionally, so the menus draw centered text; the left-aligned branches
         // at x = 10 are not taken.
         centered = true;
         // Masking with 0xffffff drops the alpha byte, leaving a plain RGB value for
         // Graphics.setColor.
         backgroundColor = (rgb[0] & 0xffffff);
         textColor = (rgb[1] & 0xffffff);
         shadowColor = (rgb[2] & 0xffffff);
         highlightColor = (rgb[3] & 0xffffff);
      int bottomBarTopColor = (rgb[4] & 0xffffff),
          bottomBarBottomColor = (rgb[5] & 0xffffff),
          topBarTopColor = (rgb[6] & 0xffffff),
          topBarBottomColor = (rgb[7] & 0xffffff);
         itemColor = (rgb[8] & 0xffffff);
         selectedTextColor = (rgb[9] & 0xffffff);
         selectionFillColor = (rgb[10] & 0xffffff);
         selectionBorderColor = (rgb[11] & 0xffffff);
         listItemColor = (rgb[12] & 0xffffff);
         selectedListItemColor = (rgb[13] & 0xffffff);
         listSelectionFill = (rgb[14] & 0xffffff);
         listSelectionBorder = (rgb[15] & 0xffffff);
         arrowActiveColor = (rgb[16] & 0xffffff);
         arrowInactiveColor = (rgb[17] & 0xffffff);
         arrowPressedColor = (rgb[18] & 0xffffff);
         clockShadowColor = (rgb[19] & 0xffffff);
         clockColor = (rgb[20] & 0xffffff);

      // Gradients are as tall as their bars, matching the per-row loops in drawTopBar and
      // drawBottomBar.
      topGradient = makeGradient(topBarTopColor, topBarBottomColor, topBarHeight);
         bottomGradient = makeGradient(bottomBarTopColor, bottomBarBottomColor, bottomBarHeight);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Builds rowCount colors by linear per-channel interpolation. The first and last rows are exact;
   * a middle row uses start - diff * row / rowCount. For blue from 0 to 200 over 20 rows, row 10
   * gives 0 - (-200 * 100 * 10 / 20 / 100) = 100, row 18 gives 180, and row 19 is set to 200
   * directly. rowCount must be at least 1; with 1, the single entry ends up as colorEnd.
   */
  private static int[] makeGradient(int colorStart, int colorEnd, int rowCount)
  {
    int grad[] = new int[rowCount];
    int colorStartR = (colorStart >> 16) & 0xff,
        colorStartG = (colorStart >> 8)  & 0xff,
        colorStartB = (colorStart >> 0)  & 0xff,
        colorEndR = (colorEnd >> 16) & 0xff,
        colorEndG = (colorEnd >> 8)  & 0xff,
        colorEndB = (colorEnd >> 0)  & 0xff,
        rd = colorStartR - colorEndR,
        gd = colorStartG - colorEndG,
        bd = colorStartB - colorEndB;

    grad[0] = colorStart;
    grad[grad.length - 1] = colorEnd;
    for (int row = 1; row < grad.length - 1; row++)
      grad[row] = ((colorStartR - (rd * 100 * row / grad.length / 100)) << 16) |
                  ((colorStartG - (gd * 100 * row / grad.length / 100)) << 8)  |
                  ((colorStartB - (bd * 100 * row / grad.length / 100)) << 0);

    return grad;
  }

  // Main application loop
  public final void run()
  {
    // Each pass only requests a repaint. All screen logic runs in paint, so the frame rate and the
    // hold-to-scroll speed depend on frameDelay plus paint time.
    while (running)                                                             // Main loop runs until exit requested
    {
      repaint();                                                                // Trigger canvas repaint
      try
      {
        Thread.sleep(frameDelay);                                               // Wait before next frame
      }
      catch (InterruptedException e)
      {
      }
    }
    // Reached once running is false, after the exit row or back on the main menu. The parent's
    // shutdown then runs on this thread.
    app.destroyApp(true);                                                       // Clean up on exit
    app.notifyDestroyed();
  }

  // Draw text with shadow/outline effect
  private void drawShadowedText(Graphics g, String s, int x, int y, int anchor)
  {
    // Always uses barFont. The four 1 px offsets in shadowColor form an outline beneath the
    // highlightColor text.
    g.setFont(barFont);

    // Draw shadow by drawing text multiple times with different offsets
    g.setColor(shadowColor);
    g.drawString(s, x - 1, y, anchor);
    g.drawString(s, x, y - 1, anchor);
    g.drawString(s, x + 1, y, anchor);
    g.drawString(s, x, y + 1, anchor);

    // Draw highlight text on top
    g.setColor(highlightColor);
    g.drawString(s, x, y, anchor);
  }

  private void drawBackground(Graphics g)
  {
    // Resets the clip, since the menus and the text view leave narrower clips set. Centering means
    // a screen larger than the image keeps the backgroundColor fill from paint around it.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  private void drawTopBar(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // Row 0 of the gradient is drawn at the top edge, so the top color sits at the very top of the
    // screen.
    for (int row = 0; row < topBarHeight; row++)
    {
      g.setColor(topGradient[row]);
      g.drawLine(0, row, screenWidth, row);
    }

    drawShadowedText(g, title, screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
  }

  private void drawBottomBar(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // Rows are counted from screenHeight - bottomBarHeight, so the last gradient color lands on
    // the bottom pixel row.
    for (int row = 0; row < bottomBarHeight; row++)
    {
      g.setColor(bottomGradient[row]);
      g.drawLine(0, screenHeight - bottomBarHeight + row, screenWidth, screenHeight - bottomBarHeight + row);
    }

    drawShadowedText(g, rightLabel, screenWidth - 3, screenHeight - 2,
                    Graphics.RIGHT | Graphics.BOTTOM);
    drawShadowedText(g, leftLabel, 3, screenHeight - 2,
                    Graphics.LEFT | Graphics.BOTTOM);
    // The clock shows H:MM in the default time zone; hours are not padded, so 9:05 and 14:30 both
    // fit.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(System.currentTimeMillis()));
    // Minutes below 10 get a leading zero, so 7 minutes is rendered as ":07".
    String s = calendar.get(Calendar.HOUR_OF_DAY) + (calendar.get(Calendar.MINUTE) < 10 ? ":0" : ":") + calendar.get(Calendar.MINUTE);
    g.setFont(listFont);
    g.setColor(clockShadowColor);
    // Same outline technique as drawShadowedText, but with listFont and the clock colors.
    g.drawString(s, screenWidth / 2 - 1, screenHeight - 2,
                Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString(s, screenWidth / 2, screenHeight - 2 - 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString(s, screenWidth / 2 + 1, screenHeight - 2,
                Graphics.HCENTER | Graphics.BOTTOM);
    g.drawString(s, screenWidth / 2, screenHeight - 2 + 1,
                Graphics.HCENTER | Graphics.BOTTOM);
    g.setColor(clockColor);
    g.drawString(s, screenWidth / 2, screenHeight - 2,
                Graphics.HCENTER | Graphics.BOTTOM);
  }

  // Draw selection box for menu items
  private void drawSelectionBox(Graphics g, int left, int top, int right, int bottom, int fillColor, int borderColor)
  {
    // Resets the clip to the full screen. After this call, item text in the submenu and link menu
    // is no longer limited to the content area.
    g.setClip(0, 0, screenWidth, screenHeight);

    // Fill box with color
    g.setColor(fillColor);
    // Placement starts at fixed x 5 for the border and x 6 for the fill. The fill spans x 6 to
    // right - 1 and y top + 1 to bottom - 1, inside a one-pixel border; for example, right = 235
    // gives border columns 5 and 235.
    g.fillRect(6, top + 1, right - 5 - 1, bottom - top - 1);

    // Draw border outline
    g.setColor(borderColor);
    g.drawLine(6, top, right - 1, top);
    g.drawLine(6, bottom, right - 1, bottom);
    // The vertical edges run only from top + 1 to bottom - 1, leaving the four corner pixels
    // undrawn.
    g.drawLine(5, top + 1, 5, bottom - 1);
    g.drawLine(right, top + 1, right, bottom - 1);
  }

  // Draw scrolling content with images and text
  private void drawScrollContent(Graphics g, boolean showUpArrow, boolean showDownArrow, int scrollY)
  {
    // Draw image items
    for (int i = 0; i < imageItems.length; i++)
    {
      // An image is drawn when its top or bottom falls inside the visible text range from -scrollY
      // to -scrollY + contentHeight, or when it spans that whole range. With scrollY -100 and
      // contentHeight 280, an image from 50 to 150 is drawn because 150 lies between 100 and 380.
      if ((imageItems[i].start > -scrollY && imageItems[i].start < -scrollY + contentHeight) ||
          (imageItems[i].end > -scrollY && imageItems[i].end < -scrollY + contentHeight) ||
          (imageItems[i].start < -scrollY && imageItems[i].end > -scrollY + contentHeight))
        g.drawImage(imageItems[i].image, screenWidth / 2, imageItems[i].start + topBarHeight + 4 + scrollY, Graphics.TOP | Graphics.HCENTER);
    }

    // Draw up arrow
    if (showUpArrow)
      g.setColor(arrowActiveColor);
    else
      g.setColor(arrowInactiveColor);
    // The up arrow sits at the right edge just below the top bar and is dimmed at the top of the
    // text.
    g.fillTriangle(screenWidth - 10, topBarHeight + 5,
                   screenWidth - 5,  topBarHeight,
                   screenWidth - 1,  topBarHeight + 5);

    if (autoScrolling) // Highlight the down arrow while auto-scrolling
      g.setColor(arrowPressedColor);
    else
    if (showDownArrow)
      g.setColor(arrowActiveColor);
    else
      g.setColor(arrowInactiveColor);
    // Draw down arrow
    g.fillTriangle(screenWidth - 10, screenHeight - bottomBarHeight - 5,
                   screenWidth - 5,  screenHeight - bottomBarHeight - 1,
                   screenWidth - 1,  screenHeight - bottomBarHeight - 5);

    // The clip starts under the top bar but is screenHeight - bottomBarHeight tall, so text can
    // run under the bottom bar; paint redraws both bars afterwards to cover it.
    g.setClip(4, topBarHeight, screenWidth - 8, screenHeight - bottomBarHeight);
    int textX = 6,
        textY = topBarHeight + 4 + scrollY;
    g.setColor(textColor);
    g.setFont(textFont);
    int lineHeight = (textFont.getHeight() + 2);
    int startLine = Math.max((-textY) / lineHeight, 0);
    int endLine = startLine + (contentHeight / lineHeight) + 2;

    for (int i = startLine; i < lineCount && i <= endLine; i++)
      g.drawString(textLines[i], textX, textY + (i * lineHeight), Graphics.LEFT | Graphics.TOP);
  }

  // Main paint method for canvas
  public final void paint(Graphics g)
  {
    // The full fill comes first, so anything the background image does not cover shows
    // backgroundColor.
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(backgroundColor);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // Compares by reference. This matches because screen only ever holds string literals, or
    // previousScreen's copy of one, and Java interns literals.
    if (screen == "Splash")
    {
      // Display splash screen logos
      if (System.currentTimeMillis() - splashStartTime < splashDuration)
      {
        // First splash phase: elapsed time below splashDuration. With 3000, logo one shows from 0
        // to 2999 ms.
        rightLabel = "";
        leftLabel = "";
        g.drawImage(splashLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      if (System.currentTimeMillis() - splashStartTime < (splashDuration << 1))
      {
        // splashDuration << 1 doubles the duration, so logo two shows from 3000 to 5999 ms; the
        // main menu follows on the next frame.
        rightLabel = "";
        leftLabel = "";
        g.drawImage(splashLogo2, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      }
      else
        screen = "MainMenu";
    }
    else
    if (screen == "MainMenu")
    {
      // Main menu screen
      title = "MTOG";
      rightLabel = "\u0412\u044B\u0431\u043E\u0440";
      leftLabel = "\u0412\u044B\u0445\u043E\u0434";
      // The main menu draws no top bar here; both bars come from the shared step at the end of
      // paint.
      drawBackground(g);

      g.setFont(menuFont);
      int totalItems = mainItems.length;
      // Uses a fixed top at a quarter of the screen when all rows fit. With a 320 px screen and 18
      // px rows, 80 + 4 * 18 = 152 fits, so menuTop is 80.
      if (screenHeight / 4 + totalItems * (menuFont.getHeight() + 2) <= topBarHeight + contentHeight)
        menuTop = screenHeight / 4;
      else
      {
        // Otherwise menuTop keeps its value across frames and is shifted by whole rows until the
        // selected row lies between the bars.
        while (menuTop + (menuFont.getHeight() + 2) / 2 + selectedIndex * (menuFont.getHeight() + 2) > contentHeight)
          menuTop -= menuFont.getHeight() + 2;

        while (menuTop - (menuFont.getHeight() + 2) + selectedIndex * (menuFont.getHeight() + 2) < topBarHeight)
          menuTop += menuFont.getHeight() + 2;
      }

      // selectedIndex is one-based, so row i is highlighted when i equals selectedIndex - 1.
      for (int i = 0; i < totalItems; i++)
        if (i == selectedIndex - 1)
        {
          drawSelectionBox(g, 5, menuTop + i * (menuFont.getHeight() + 2), screenWidth - 5, 
                           menuTop + i * (menuFont.getHeight() + 2) + menuFont.getHeight() + 1,
                           selectionFillColor, selectionBorderColor);
          g.setColor(selectedTextColor);
          if (centered)
            g.drawString(mainItems[i], screenWidth / 2, menuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(mainItems[i], 10, menuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.setColor(itemColor);
          if (centered)
            g.drawString(mainItems[i], screenWidth / 2, menuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(mainItems[i], 10, menuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }

      // Each press moves one row and wraps: down from row 4 goes to 1. The flag is cleared so a
      // held key does not repeat.
      if (downPressed)
      {
        selectedIndex++;
        if (selectedIndex >= totalItems + 1)
          selectedIndex = 1;
        downPressed = false;
      }

      // Up from row 1 wraps to the last row.
      if (upPressed)
      {
        selectedIndex--;
        if (selectedIndex <= 0)
          selectedIndex = totalItems;
        upPressed = false;
      }

      // Fire and select are cleared before acting, so one press triggers exactly one action.
      if (firePressed || softSelectPressed)
      {
        firePressed = false;
        softSelectPressed = false;
        switch (selectedIndex)
        {
          case 1 :
          {
            screen = "mtogMenu";
            break;
          }

          case 2 :
          {
            screen = "Help";
            textChanged = true;
            break;
          }

          case 3 :
          {
            screen = "About";
            textChanged = true;
            break;
          }

          case 4 :
          {
            running = false;
            break;
          }
        }

        // Applies to every action, so the submenu opens on row 1.
        selectedIndex = 1;
      }

      // Back on the main menu exits the application without a confirmation screen.
      if (backPressed)
        running = false;
    }
    else
    if (screen == "mtogMenu")
    {
      // Submenu screen
      title = mainItems[0];
      rightLabel = "\u0412\u044B\u0431\u043E\u0440";
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      drawBackground(g);
      drawTopBar(g);

      g.setFont(menuFont);
      // Restricts drawing to the content area; the selection box resets the clip again.
      g.setClip(0, topBarHeight, screenWidth, contentHeight);
      int totalItems = menuItems.length;
      // Centers the submenu vertically over the whole screen when it fits: 4 rows of 18 px on a
      // 320 px screen give a top of (320 - 72) / 2 = 124.
      if (totalItems * (menuFont.getHeight() + 2) <= contentHeight)
        mtogMenuTop = (screenHeight - totalItems * (menuFont.getHeight() + 2)) / 2;
      else
      {
        while (mtogMenuTop + (menuFont.getHeight() + 2) / 2 + selectedIndex * (menuFont.getHeight() + 2) > contentHeight)
          mtogMenuTop -= menuFont.getHeight() + 2;

        while (mtogMenuTop - (menuFont.getHeight() + 2) + selectedIndex * (menuFont.getHeight() + 2) < topBarHeight)
          mtogMenuTop += menuFont.getHeight() + 2;
      }

      for (int i = 0; i < totalItems; i++)
        if (i == selectedIndex - 1)
        {
          drawSelectionBox(g, 5, mtogMenuTop + i * (menuFont.getHeight() + 2), screenWidth - 5,
                           mtogMenuTop + i * (menuFont.getHeight() + 2) + menuFont.getHeight() + 1,
                           selectionFillColor, selectionBorderColor);
          g.setColor(selectedTextColor);
          if (centered)
            g.drawString(menuItems[i], screenWidth / 2, mtogMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(menuItems[i], 10, mtogMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.setColor(itemColor);
          if (centered)
            g.drawString(menuItems[i], screenWidth / 2, mtogMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(menuItems[i], 10, mtogMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }

      if (downPressed)
      {
        selectedIndex++;
        if (selectedIndex >= totalItems + 1)
          selectedIndex = 1;
        downPressed = false;
      }

      if (upPressed)
      {
        selectedIndex--;
        if (selectedIndex <= 0)
          selectedIndex = totalItems;
        upPressed = false;
      }

      if (firePressed || softSelectPressed)
      {
        firePressed = false;
        softSelectPressed = false;
        // Points the shared list fields at the chosen section, so the List and Cheat screens work
        // the same for all four categories.
        switch (selectedIndex)
        {
          case 1 :
          {
            screen = "List";
            category = 1;
            currentItems = codesData[0];
            listSize = codesCount;
            currentDetails = codesData[1];
            break;
          }

          case 2 :
          {
            screen = "List";
            category = 2;
            currentItems = tricksData[0];
            listSize = tricksCount;
            currentDetails = tricksData[1];
            break;
          }

          case 3 :
          {
            screen = "List";
            category = 3;
            currentItems = walkthroughData[0];
            listSize = walkthroughCount;
            currentDetails = walkthroughData[1];
            break;
          }

          case 4 :
          {
            screen = "List";
            category = 4;
            currentItems = articlesData[0];
            listSize = articlesCount;
            currentDetails = articlesData[1];
            break;
          }
        }

        // Both the list title and the later back navigation depend on category; the list opens
        // with its first entry selected.
        title = menuItems[(category - 1)];
        selectedIndex = 1;
        selectedItem = 1;
      }

      // Back returns to the main menu with row 1 highlighted.
      if (backPressed)
      {
        backPressed = false;
        screen = "MainMenu";
        selectedIndex = 1;
      }
    }
    else
    if (screen == "Help")
    {
      // Help screen with scrolling text
      title = mainItems[1];
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      // Wraps the help text once per entry, at screenWidth - 20 px. The right label appears only
      // when that text contained links.
      if (textChanged)
      {
        wrapText(helpText, screenWidth -20, textFont);
        if (hasLinks)
          rightLabel = "\u0421\u0441\u044B\u043B\u043A\u0438";
        else
          rightLabel = "";
        textChanged = false;
      }
      drawBackground(g);

      g.setFont(barFont);
      boolean showUpArrow = true;
      boolean showDownArrow = true;

      // Returns with the help row (2) highlighted and the scroll reset for the next entry.
      if (backPressed)
      {
        backPressed = false;
        screen = "MainMenu";
        selectedIndex = 2;
        scrollOffset = 0;
      }

      // Switching to links resets the scroll, so returning from LinkMenu re-wraps the help text
      // from the top.
      if (softSelectPressed && hasLinks)
      {
        softSelectPressed = false;
        previousScreen = screen;
        selectedIndex = 0;
        screen = "LinkMenu";
        scrollOffset = 0;
      }

      // The top limit is an offset of 0.
      if (scrollOffset >= 0)
        showUpArrow = false;

      // The bottom limit is -(lineCount - 1) * lineHeight + 3/4 of contentHeight. With 30 lines of
      // 14 px and 280 px of content it is -406 + 210 = -196. Empty text gives a positive limit, so
      // no down arrow is shown.
      if (scrollOffset < (-(lineCount - 1) * (textFont.getHeight() + 2) + ((contentHeight * 3) / 4)))
        showDownArrow = false;

      // The flags stay set while a key is held, so the text moves scrollStep px on every frame.
      if (downPressed && showDownArrow)
        scrollOffset -= scrollStep;

      if (upPressed && showUpArrow)
        scrollOffset += scrollStep;

      drawScrollContent(g, showUpArrow, showDownArrow, scrollOffset);
    }
    else
    if (screen == "About")
    {
      // About screen with scrolling text
      title = mainItems[2];
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      if (textChanged)
      {
        // About is wrapped six pixels wider than the help and detail texts, at screenWidth - 14.
        wrapText(aboutText, screenWidth - 14, textFont);
        if (hasLinks)
          rightLabel = "\u0421\u0441\u044B\u043B\u043A\u0438";
        else
          rightLabel = "";
        textChanged = false;
      }
      drawBackground(g);

      g.setFont(barFont);
      boolean showUpArrow = true;
      boolean showDownArrow = true;

      if (backPressed)
      {
        backPressed = false;
        screen = "MainMenu";
        // Returns with the about row (3) highlighted.
        selectedIndex = 3;
        scrollOffset = 0;
      }

      if (softSelectPressed && hasLinks)
      {
        softSelectPressed = false;
        previousScreen = screen;
        selectedIndex = 0;
        screen = "LinkMenu";
        scrollOffset = 0;
      }

      if (scrollOffset >= 0)
        showUpArrow = false;

      if (scrollOffset < (-(lineCount - 1) * (textFont.getHeight() + 2) + ((contentHeight * 3) / 4)))
        showDownArrow = false;

      if (downPressed && showDownArrow)
        scrollOffset -= scrollStep;

      if (upPressed && showUpArrow)
        scrollOffset += scrollStep;

      drawScrollContent(g, showUpArrow, showDownArrow, scrollOffset);
    }
    else
    if (screen == "List")
    {
      // List screen showing items in selected category
      rightLabel = "\u0412\u044B\u0431\u043E\u0440";
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      drawBackground(g);

      g.setFont(listFont);
      // Keeps list rows out of a strip at the bottom as tall as one list line plus 7 px.
      g.setClip(0, 0, screenWidth, screenHeight - (listFont.getHeight() + 7));
      g.setColor(listItemColor);

      // Only rows whose y lies on the screen are drawn; all rows use listItemColor before the
      // selection is redrawn over them.
      for (int i = 0; i < listSize; i++)
        if (listScrollY + 1 + i * (listFont.getHeight() + 2) + 1 > 0 && listScrollY + 1 + i * (listFont.getHeight() + 2) + 1 < screenHeight)
          g.drawString(currentItems[i], 10, listScrollY + 1 + i * (listFont.getHeight() + 2) + 1, Graphics.LEFT | Graphics.TOP);

      // Converts the one-based selection to a row index; out-of-range values draw no highlight.
      int selectedItemIndex = selectedItem - 1;
      if (selectedItemIndex >= 0 && selectedItemIndex < listSize)
      {
        // When the row two below the selection falls past the screen bottom, the list moves up.
        // With 14 px rows and scrollDivisor 10, an overshoot of 300 moves 30 px, while an
        // overshoot of 100 gives 10, not more than 14, and moves a full row.
        if (listScrollY + (selectedItemIndex + 3) * (listFont.getHeight() + 2) > screenHeight)
          if (Math.abs((listScrollY - screenHeight + (selectedItemIndex + 3) * (listFont.getHeight() + 2)) / scrollDivisor) > listFont.getHeight() + 2)
            listScrollY -= (listScrollY - screenHeight + (selectedItemIndex + 3) * (listFont.getHeight() + 2)) / scrollDivisor;
          else
            listScrollY -= listFont.getHeight() + 2;

        // Mirror case: when the row above the selection is above the top bar, the distance is
        // negative, so subtracting a tenth of it, or adding one row, moves the list down.
        if (listScrollY + (selectedItemIndex - 1) * (listFont.getHeight() + 2) < topBarHeight)
          if (Math.abs((listScrollY - topBarHeight + (selectedItemIndex - 1) * (listFont.getHeight() + 2)) / scrollDivisor) > listFont.getHeight() + 2)
            listScrollY -= (listScrollY - topBarHeight + (selectedItemIndex - 1) * (listFont.getHeight() + 2)) / scrollDivisor;
          else
            listScrollY += listFont.getHeight() + 2;

        // The box and selected text are drawn last so they cover the plain row drawn earlier.
        drawSelectionBox(g, 5, listScrollY + 1 + selectedItemIndex * (listFont.getHeight() + 2), screenWidth - 5,
                         listScrollY + 1 + selectedItemIndex * (listFont.getHeight() + 2) + listFont.getHeight() + 1,
                         listSelectionFill, listSelectionBorder);
        g.setColor(selectedListItemColor);
        g.drawString(currentItems[selectedItemIndex], 10, listScrollY + 1 + selectedItemIndex * (listFont.getHeight() + 2) + 1, Graphics.LEFT | Graphics.TOP);
      }

      // keyPressed already stepped once on the press. Here a held key steps again only after
      // scrollRepeatMillis since the last step, and the flag stays set until release.
      if (downPressed)
      {
        if (System.currentTimeMillis() - lastKeyTime > scrollRepeatMillis)
        {
          selectedItem++;
          lastKeyTime = System.currentTimeMillis();
        }

        // Wraps past the last entry back to the first, matching the wrap in keyPressed.
        if (selectedItem == listSize + 1)
          selectedItem = 1;
      }

      if (upPressed)
      {
        if (System.currentTimeMillis() - lastKeyTime > scrollRepeatMillis)
        {
          selectedItem--;
          lastKeyTime = System.currentTimeMillis();
        }

        if (selectedItem == 0)
          selectedItem = listSize;
      }

      // Opens the detail only for a valid one-based selection; the scroll resets and the text is
      // wrapped on the next frame.
      if ((firePressed || softSelectPressed) && selectedItem > 0 && selectedItem < listSize + 1)
      {
        firePressed = false;
        softSelectPressed = false;
        screen = "Cheat";
        scrollOffset = 0;
        textChanged = true;
      }

      // Returns to the submenu with this category's row highlighted and the list scrolled back to
      // its start.
      if (backPressed)
      {
        backPressed = false;
        screen = "mtogMenu";
        selectedIndex = category;
        listScrollY = 5;
      }
    }
    else
    if (screen == "Cheat")
    {
      // Cheat detail view with scrolling
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      // The title and wrapped text are taken from entry selectedItem - 1 only when it changes, not
      // on every frame.
      if (textChanged)
      {
        title = currentItems[(selectedItem - 1)];
        // Wraps detail text at screenWidth - 20 px, like the help text.
        wrapText(currentDetails[(selectedItem - 1)], screenWidth - 20, textFont);
        if (hasLinks)
          rightLabel = "\u0421\u0441\u044B\u043B\u043A\u0438";
        else
          rightLabel = "";
        textChanged = false;
      }
      drawBackground(g);

      boolean showDownArrow = true;
      boolean showUpArrow = true;

      if (scrollOffset >= 0)
        showUpArrow = false;

      // Reaching the bottom limit also stops auto-scroll, so it never runs past the end.
      if (scrollOffset < (-(lineCount - 1) * (textFont.getHeight() + 2) + ((contentHeight * 3) / 4)))
      {
        showDownArrow = false;
        autoScrolling = false;
      }

      drawScrollContent(g, showUpArrow, showDownArrow, scrollOffset);

      // Back stops auto-scroll and resets the scroll; the switch re-points the list fields at the
      // same section before returning to List.
      if (backPressed)
      {
        backPressed = false;
        scrollOffset = 0;
        autoScrolling = false;
        switch (category)
        {
          case 1 :
          {
            screen = "List";
            category = 1;
            currentItems = codesData[0];
            listSize = codesCount;
            currentDetails = codesData[1];
            break;
          }

          case 2 :
          {
            screen = "List";
            category = 2;
            currentItems = tricksData[0];
            listSize = tricksCount;
            currentDetails = tricksData[1];
            break;
          }

          case 3 :
          {
            screen = "List";
            category = 3;
            currentItems = walkthroughData[0];
            listSize = walkthroughCount;
            currentDetails = walkthroughData[1];
            break;
          }

          case 4 :
          {
            screen = "List";
            category = 4;
            currentItems = articlesData[0];
            listSize = articlesCount;
            currentDetails = articlesData[1];
            break;
          }
        }

        title = menuItems[(category - 1)];
      }

      // Unlike Help, entering links keeps scrollOffset. The return re-wraps the text but stays at
      // the same position.
      if (softSelectPressed && hasLinks)
      {
        softSelectPressed = false;
        autoScrolling = false;
        previousScreen = screen;
        selectedIndex = 0;
        screen = "LinkMenu";
      }

      // While auto-scrolling, down raises the speed level one step per press, clamped at 5.
      // Otherwise it scrolls manually while a key is held and the bottom is not reached.
      if (downPressed)
      {
        if (autoScrolling)
        {
          downPressed = false;
          scrollSpeedIndex++;
          if (scrollSpeedIndex >= scrollSteps.length)
            scrollSpeedIndex = scrollSteps.length - 1;
        }
        else
        if (showDownArrow)
          scrollOffset -= scrollStep;
      }

      // While auto-scrolling, up lowers the speed level, clamped at 0. Otherwise it scrolls back
      // toward the top.
      if (upPressed)
      {
        if (autoScrolling)
        {
          upPressed = false;
          scrollSpeedIndex--;
          if (scrollSpeedIndex < 0)
            scrollSpeedIndex = 0;
        }
        else
        if (showUpArrow)
          scrollOffset += scrollStep;
      }

      // Left and right step through entries without returning to the list, wrapping at both ends.
      // Each step resets the scroll, stops auto-scroll and triggers a re-wrap.
      if (prevItemPressed)
      {
        autoScrolling = false;
        scrollOffset = 0;
        selectedItem--;
        if (selectedItem <= 0)
          selectedItem = listSize;
        prevItemPressed = false;
        textChanged = true;
      }

      if (nextItemPressed)
      {
        autoScrolling = false;
        scrollOffset = 0;
        selectedItem++;
        if (selectedItem >= listSize + 1)
          selectedItem = 1;
        nextItemPressed = false;
        textChanged = true;
      }

      // Each auto-scroll step moves the text by the current level's step once its delay has
      // passed. At level 3 that is 1 px whenever more than 10 ms have elapsed since the last step.
      if (autoScrolling && showDownArrow &&
          System.currentTimeMillis() - lastAutoScrollTime > scrollDelays[scrollSpeedIndex])
      {
        lastAutoScrollTime = System.currentTimeMillis();
        scrollOffset -= scrollSteps[scrollSpeedIndex];
      }
    }
    else
    if (screen == "LinkMenu")
    {
      // Link selection menu
      title = "\u0421\u0441\u044B\u043B\u043A\u0438";
      rightLabel = "\u0412\u044B\u0431\u043E\u0440";
      leftLabel = "\u041D\u0430\u0437\u0430\u0434";
      drawBackground(g);
      drawTopBar(g);

      g.setFont(menuFont);
      g.setClip(0, topBarHeight, screenWidth, contentHeight);
      // The link list comes from the last wrapText call, so it always belongs to the text the menu
      // was opened from.
      int numLinks = linkTitles.length;
      // Centered vertically when all links fit, using the same formula as the submenu.
      if (numLinks * (menuFont.getHeight() + 2) <= contentHeight)
        linkMenuTop = (screenHeight - numLinks * (menuFont.getHeight() + 2)) / 2;
      else
      {
        while (linkMenuTop + (menuFont.getHeight() + 2) / 2 + linkIndex * (menuFont.getHeight() + 2) > contentHeight)
          linkMenuTop -= menuFont.getHeight() + 2;

        while (linkMenuTop - (menuFont.getHeight() + 2) / 2 + linkIndex * (menuFont.getHeight() + 2) < topBarHeight)
          linkMenuTop += menuFont.getHeight() + 2;
      }

      for (int i = 0; i < numLinks; i++)
        if (i == linkIndex)
        {
          drawSelectionBox(g, 5, linkMenuTop + i * (menuFont.getHeight() + 2), screenWidth - 5,
                           linkMenuTop + i * (menuFont.getHeight() + 2) + menuFont.getHeight() + 1,
                           selectionFillColor, selectionBorderColor);
          g.setColor(selectedTextColor);
          if (centered)
            g.drawString(linkTitles[i], screenWidth / 2, linkMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(linkTitles[i], 10, linkMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.setColor(itemColor);
          if (centered)
            g.drawString(linkTitles[i], screenWidth / 2, linkMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);
          else
            g.drawString(linkTitles[i], 10, linkMenuTop + 1 + i * (menuFont.getHeight() + 2), Graphics.LEFT | Graphics.TOP);
        }

      if (downPressed)
      {
        linkIndex++;
        if (linkIndex >= numLinks)
          linkIndex = 0;
        downPressed = false;
      }

      if (upPressed)
      {
        linkIndex--;
        if (linkIndex < 0)
          linkIndex = numLinks - 1;
        upPressed = false;
      }

      if (firePressed || softSelectPressed)
      {
        firePressed = false;
        softSelectPressed = false;
        // Opening a link keeps the link menu on screen, so several links can be opened in turn.
        openLink(linkUrls[linkIndex]);
      }

      if (backPressed)
      {
        backPressed = false;
        // Returns to the saved screen and forces a re-wrap; the menu position and selection are
        // reset for the next visit.
        screen = previousScreen;
        textChanged = true;
        linkMenuTop = 0;
        linkIndex = 0;
      }
    }

    // Bars are drawn last on every screen except the splash, covering any text or list rows that
    // ran under them.
    if (screen != "Splash" && screen != "No")
    {
      drawTopBar(g);
      drawBottomBar(g);
    }
  }

  // Wrap text to fit within given width; "<^name>" embeds an image, "<$title><url>" a link, '~' breaks the line
  private void wrapText(String wholeText, int width, Font font)
  {
    Vector textLinesVector = new Vector(),
           imageItemsVector = new Vector(),
           linkTitlesVector = new Vector(),
           linkUrlsVector = new Vector();
    // Each call rebuilds every output array from scratch, so lines, images and links from earlier
    // text are discarded.
    hasLinks = false;
    String rest = wholeText;
    int i,
        breakPos,
        offset;

    // Each pass takes one display line off the front of rest; empty text gives no lines and
    // lineCount 0.
    while (rest.length() > 0)
    {
      // Finds the break index i: the first character that would overflow width, or the first '~'.
      // If neither occurs, i ends at rest.length(). Width is measured on the raw text, tag
      // characters included.
      for (i = 0; i < rest.length(); i++)
      {
        if (font.stringWidth(rest.substring(0, i + 1)) > width)
        {
          // Moves the break back to just after the last space. In "hello world foo" overflowing at
          // 13, it stops at 12, giving "hello world " and leaving "foo". If no space exists beyond
          // position 1, the word is cut at i.
          for (breakPos = i; breakPos > 1 &&
                       rest.charAt(breakPos - 1) != ' '; breakPos--);
          if (breakPos > 1)
            i = breakPos;
          break;
        }

        // The '~' is excluded from this line and is stripped from rest below.
        if (rest.charAt(i) == '~')
          break;
      }

      // offset counts tag characters to cut from the end of the line; imageRows counts blank lines
      // to reserve for an image.
      offset = 0;
      int imageRows = 0;

      for (int j = 0; j < i; j++)
      {
        try
        {
          // Image tag "<^name>": the name is read up to '>'. A tag running off the end throws
          // StringIndexOutOfBoundsException, which the catch ignores, so the incomplete tag stays
          // as plain text.
          if (rest.charAt(j) == '<' && rest.charAt(j + 1) == '^')
          {
            j += 2;
            String imgName = "";
            char chr = rest.charAt(j);

            while (chr != '>')
            {
              imgName = imgName + chr;
              j++;
              chr = rest.charAt(j);
            }

            // The line always ends right after the tag, so any text following it moves to the next
            // line.
            i = j + 1;
            // "See <^a.png>" has i = 12 and offset 3 + 5 = 8, leaving the line "See ".
            offset = 3 + imgName.length();
            Image img = loadImage(imgName);
            // The image top is placed one row below the current line, whose index equals the
            // number of lines collected so far.
            imageItemsVector.addElement(new FrameSlice(app, img, (font.getHeight() + 2) * (textLinesVector.size() + 1), img.getHeight()));
            // Blank lines reserve the image's height: a 40 px image with 14 px rows reserves 40 /
            // 14 + 1 = 3 lines.
            imageRows = img.getHeight() / (font.getHeight() + 2) + 1;
          }
        }
        catch (Exception e1)
        {
        }

        try
        {
          // Link tag "<$title><url>": the title and the URL are read in turn, each up to its '>'.
          if (rest.charAt(j) == '<' && rest.charAt(j + 1) == '$')
          {
            j += 2;
            String linkTitle = "";
            char chr = rest.charAt(j);
            while (chr != '>')
            {
              linkTitle = linkTitle + chr;
              j++;
              chr = rest.charAt(j);
            }

            linkTitlesVector.addElement(linkTitle);
            offset = 3 + linkTitle.length();
            String linkUrl = "";
            // Skips the '>' closing the title and the '<' opening the URL.
            j += 2;
            chr = rest.charAt(j);
            while (chr != '>')
            {
              linkUrl = linkUrl + chr;
              j++;
              chr = rest.charAt(j);
            }

            linkUrlsVector.addElement(linkUrl);
            i = j + 1;
            // Total tag length: "<$Site><a.b>" gives 3 + 4 + 3 + 2 = 12, so "Go <$Site><a.b>"
            // becomes the line "Go ".
            offset += linkUrl.length() + 2;
          }
        }
        catch (Exception e)
        {
        }
      }

      // Cuts the tag, if any, from the end of the line; without a tag, offset is 0.
      String line = rest.substring(0, i - offset);
      rest = rest.substring(i);
      // Drops the '~' that ended the line so the next line does not start with it.
      if (rest.length() > 0)
      if (rest.charAt(0) == '~')
        rest = rest.substring(1);
      textLinesVector.addElement(line);

      // The image's blank rows are added after the line holding its tag, matching the image's y
      // position.
      for (int row = imageRows; row > 0; row--)
        textLinesVector.addElement("");
    }

    // lineCount and textLines are set together, so drawScrollContent's bound always matches the
    // array.
    textLines = new String[textLinesVector.size()];
    lineCount = textLinesVector.size();
    textLinesVector.copyInto(textLines);

    imageItems = new FrameSlice[imageItemsVector.size()];
    imageItemsVector.copyInto(imageItems);

    linkTitles = new String[linkTitlesVector.size()];
    linkTitlesVector.copyInto(linkTitles);

    linkUrls = new String[linkUrlsVector.size()];
    linkUrlsVector.copyInto(linkUrls);

    // hasLinks stays false, and linkTitles empty, when no link tag was found.
    if (linkTitlesVector.size() > 0)
      hasLinks = true;
  }

  // Open URL in platform browser
  private void openLink(String s)
  {
    if (!(s.toLowerCase()).startsWith("http://"))
      s = "http://" + s;
    try
    {
      // Exceptions from the platform request are swallowed, and its return value is not used.
      midlet.platformRequest(s);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Loads from the /i/ resource folder, falling back to /i/no.png and then to a blank 1x1 image,
   * so wrapText receives an image in these cases.
   */
  private static Image loadImage(String s)
  {
    Image img;
    try
    {
      img = Image.createImage("/i/" + s);
    }
    catch (Exception e)
    {
      try
      {
        img = Image.createImage("/i/no.png");
      }
      catch (Exception e2)
      {
        img = Image.createImage(1, 1);
      }
    }

    return img;
  }

  public final void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
      case Canvas.KEY_NUM2:
      // Up is paired with NUM2. In the list it steps immediately, so a short tap moves one row;
      // lastKeyTime starts the hold delay that paint checks.
      case -1 :
      {
        upPressed = true;
        lastKeyTime = System.currentTimeMillis();
        if (screen == "List")
        {
          selectedItem--;
          if (selectedItem == 0)
            selectedItem = listSize;
        }
        break;
      }

      case Canvas.KEY_NUM4:
      case -3 :
      {
        // Only the Cheat screen reads prevItemPressed and nextItemPressed; other screens ignore
        // them.
        prevItemPressed = true;
        break;
      }

      case Canvas.KEY_NUM6:
      case -4 :
      {
        nextItemPressed = true;
        break;
      }
     
      // Jumps to the top of the detail text.
      case Canvas.KEY_NUM1:
      {
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
          scrollOffset = 0;
        break;
      }

      case Canvas.KEY_NUM3:
        {
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
        {
          // A page is one row less than a screenful: 280 / 14 - 1 = 19 rows.
          int rowsPerPage = contentHeight / (textFont.getHeight() + 2) - 1;

          // Moves up by whole rows. From -500 it stops at -234 after 19 rows. From -30 it reaches
          // -2 with rows still left, so it snaps to 0.
          while (scrollOffset + (textFont.getHeight() + 2) < 0)
          {
            scrollOffset += textFont.getHeight() + 2;
            rowsPerPage--;
            if (rowsPerPage <= 0)
              break;
          }

          if (rowsPerPage > 0)
            scrollOffset = 0;
        }
        break;
      }

      case Canvas.KEY_NUM7:
        {
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
        {
          // Jumps to the end in steps of 2 * scrollStep until past the same limit paint uses: from
          // 0 with a limit of -196 it stops at -198, where the down arrow turns off.
          while (scrollOffset >= (-(lineCount - 1) * (textFont.getHeight() + 2) + ((contentHeight * 3) / 4)))
            scrollOffset -= scrollStep << 1;
        }
        break;
      }

      case Canvas.KEY_NUM9:
        {
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
        {
          int rowsPerPage = contentHeight / (textFont.getHeight() + 2) - 1;
          // Pages down by whole rows without passing the limit: from 0, with a limit of -196 and
          // 14 px rows, it stops at -196 after 14 rows.
          while (scrollOffset - (textFont.getHeight() + 2) >= (-(lineCount - 1) * (textFont.getHeight() + 2) + ((contentHeight * 3) / 4)))
          {
            scrollOffset -= textFont.getHeight() + 2;
            rowsPerPage--;
            if (rowsPerPage <= 0)
              break;
          }
        }
        break;
      }

      case Canvas.KEY_NUM5:
        {
        // Fire also toggles auto-scroll, but only when the key is pressed while the detail screen
        // is already shown.
        firePressed = true;
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
          autoScrolling = !autoScrolling;
        break;
      }

      case -5 :
        {
        firePressed = true;
        if (screen == "Cheat" || screen == "News" || screen == "Adv")
          autoScrolling = !autoScrolling;
        break;
      }

      // Down is paired with NUM8; in the list it steps immediately and wraps the same way as
      // paint.
      case -2 :
      case Canvas.KEY_NUM8:
      {
        downPressed = true;
        lastKeyTime = System.currentTimeMillis();
        if (screen == "List")
        {
          selectedItem++;
          if (selectedItem == listSize + 1)
            selectedItem = 1;
        }
        break;
      }

      // Pound and -7 both act as select, opening the link menu on text screens that have links.
      case Canvas.KEY_POUND:
      {
        softSelectPressed = true;
        break;
      }

      case -7 :
      {
        softSelectPressed = true;
        break;
      }

      case Canvas.KEY_STAR:
      case -6 :
      case -11 :
      {
        // Star, -6 and -11 all set backPressed.
        backPressed = true;
        break;
      }
    }
  }

  // Handle key release events
  public final void keyReleased(int keyCode)
  {
    // Releasing a key clears only its own flag, so a screen that ignores a flag leaves it set
    // until release.
    switch (keyCode)
    {
      case -1 :                                                                 // Up clear
      {
        upPressed = false;
        break;
      }

      case -2 :                                                                 // Down clear
      {
        downPressed = false;
        break;
      }

      case -3 :                                                                 // Left clear
      {
        prevItemPressed = false;
        break;
      }

      case -4 :                                                                 // Right clear
      {
        nextItemPressed = false;
        break;
      }

      case Canvas.KEY_NUM5:
      {
        firePressed = false;
        break;
      }

      case -5 :                                                                 // Fire clear
      {
        firePressed = false;
        break;
      }

      case -7 :
      {
        softSelectPressed = false;
        break;
      }

      case -6 :
      {
        backPressed = false;
        break;
      }

      case Canvas.KEY_POUND:
      {
        softSelectPressed = false;
        break;
      }

      case Canvas.KEY_STAR:
      {
        backPressed = false;
        break;
      }

      case Canvas.KEY_NUM2:
      {
        upPressed = false;
        break;
      }

      case Canvas.KEY_NUM8:
      {
        downPressed = false;
        break;
      }

      case Canvas.KEY_NUM4:
      {
        prevItemPressed = false;
        break;
      }

      case Canvas.KEY_NUM6:
      {
        nextItemPressed = false;
        break;
      }
    }
  }

  /**
   * Reads a resource whose first value is an int count. Types 1 to 4 then read count pairs of UTF
   * strings, a title followed by its detail. Type 5 reads four UTF strings and keeps the second as
   * the about text and the fourth as the help text.
   */
  public final void loadData(String filename, int type)
  {
    try
    {
      // Any exception, such as a missing resource or a truncated file, ends the load. Arrays
      // created before the failure keep null entries from that point on.
      dataStream = new DataInputStream(getClass().getResourceAsStream("/" + filename));
      // Type 5 also reads this count, which it then ignores.
      loadedCount = dataStream.readInt();
      switch (type)
      {
        case 1 :                                                                // Codes data
        {
          // The count is stored before reading, so listSize covers all declared entries even if a
          // read fails partway through.
          codesCount = loadedCount;
          codesData = new String[2][];
          codesData[0] = new String[loadedCount];
          codesData[1] = new String[loadedCount];
          for (int i = 0; i < loadedCount; i++)
          {
            codesData[0][i] = dataStream.readUTF();
            codesData[1][i] = dataStream.readUTF();
          }
          break;
        }

        case 2 :                                                                // Tricks data
        {
          tricksCount = loadedCount;
          tricksData = new String[2][];
          tricksData[0] = new String[loadedCount];
          tricksData[1] = new String[loadedCount];
          for (int i = 0; i < loadedCount; i++)
          {
            tricksData[0][i] = dataStream.readUTF();
            tricksData[1][i] = dataStream.readUTF();
          }
          break;
        }

        case 3 :                                                                // Walkthrough data
        {
          walkthroughCount = loadedCount;
          walkthroughData = new String[2][];
          walkthroughData[0] = new String[loadedCount];
          walkthroughData[1] = new String[loadedCount];
          for (int i = 0; i < loadedCount; i++)
          {
            walkthroughData[0][i] = dataStream.readUTF();
            walkthroughData[1][i] = dataStream.readUTF();
          }
          break;
        }

        case 4 :                                                                // Articles data
        {
          articlesCount = loadedCount;
          articlesData = new String[2][];
          articlesData[0] = new String[loadedCount];
          articlesData[1] = new String[loadedCount];
          for (int i = 0; i < loadedCount; i++)
          {
            articlesData[0][i] = dataStream.readUTF();
            articlesData[1][i] = dataStream.readUTF();
          }
          break;
        }

        case 5 :                                                                // About/help text
        {
          // The first and third strings are read only to advance the stream.
          dataStream.readUTF();
          aboutText = dataStream.readUTF();
          dataStream.readUTF();
          helpText = dataStream.readUTF();
          break;
        }
      }

      dataStream.close();
    }
    catch (Exception e)
    {
      return;
    }
  }
}
