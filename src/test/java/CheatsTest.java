/*
 * Tests start the Cheats MIDlet in MicroEmulator's headless host, send it key events through
 * DisplayAccess, and read the current canvas's private fields by reflection to check which screen,
 * labels, selection and scroll position it holds. A repaint listener copies each painted frame
 * into static state that is guarded by the class monitor. The listener bumps a paint counter and
 * wakes waitPaints, so key helpers can wait for the canvas to paint again before any assertion.
 * start must run before any field read, because it sets the canvas and MIDlet, and the exit method
 * backs each test out to the main menu and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts MTOG in MicroEmulator's headless host and plays each of its jobs with the phone's keys
public class CheatsTest
{
  /**
   * Folder holding the compiled MIDlet and its resources; most tests pass it as the first app
   * class path as well.
   */
  private static final String CLASSES = "target/classes";
  /**
   * Codes handed to keyPressed and keyReleased for the arrows, fire and the two soft keys; digit
   * keys and '*' and '#' are passed as their char values instead.
   */
  private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;

  /**
   * Expected titles and soft-key labels shared by several tests, written as Unicode escapes and
   * compared with the canvas's title, leftLabel and rightLabel fields.
   */
  private static final String GAMES = "\u0418\u0433\u0440\u044B",
                              LINKS = "\u0421\u0441\u044B\u043B\u043A\u0438",
                              CHOOSE = "\u0412\u044B\u0431\u043E\u0440",
                              BACK_LABEL = "\u041D\u0430\u0437\u0430\u0434";

  /**
   * A Vector, whose methods are synchronized, because the host's message thread adds while the
   * test thread checks and removes.
   */
  private static final List messages = new Vector();                            // What the host showed the user
  private static int paints;                                                    // Frames the host has painted
  private static int frame[],                                                   // The last frame's pixels
                     frameWidth;

  /**
   * Registered once per class load, so every test and every started host reports into the same
   * list; exit clears it between tests.
   */
  static
  {
    Message.addListener(new MessageListener()
    {
      public void showMessage(int level, String title, String text, Throwable throwable)
      {
        messages.add(text);
      }
    });
  }

  /**
   * Set by start; until then every get call fails on a null canvas.
   */
  private Object canvas;
  private MIDlet midlet;

  // As the host is started: a folder of the test's own data files may stand ahead of the MIDlet's classes
  private void start(String appClassPath) throws Exception
  {
    // Cheats, the last argument, is the MIDlet class the host runs from these class paths.
    Headless.main(new String[] {"--appclasspath", appClassPath, "--appclasspath", "target/classes", "Cheats"});
    // The device display keeps its EmulatorContext in a private field named context, read here
    // only to reach the display component that accepts repaint listeners.
    Field context = DeviceFactory.getDevice().getDeviceDisplay().getClass().getDeclaredField("context");
    context.setAccessible(true);
    ((EmulatorContext)context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
      .addDisplayRepaintListener(new DisplayRepaintListener()
      {
        // Runs on the host's painting thread and copies the whole frame as row-major ARGB ints
        // with the width as stride, so pixel can index it after the image changes.
        public void repaintInvoked(MutableImage image)
        {
          synchronized (CheatsTest.class)
          {
            BufferedImage screen = (BufferedImage)((J2SEMutableImage)image).getImage();
            frameWidth = screen.getWidth();
            frame = screen.getRGB(0, 0, frameWidth, screen.getHeight(), null, 0, frameWidth);
            paints++;
            CheatsTest.class.notifyAll();
          }
        }
      });
    // Polls for up to 50 × 100 ms = 5 s; if nothing is shown by then the canvas stays null and
    // later reads fail.
    for (int wait = 0; wait < 50 && display().getCurrent() == null; wait++)
      Thread.sleep(100);
    canvas = display().getCurrent();
    midlet = MIDletBridge.getCurrentMIDlet();
  }

  private void startAtMainMenu(String appClassPath) throws Exception
  {
    start(appClassPath);
    // The splash screens take several seconds, so this allows up to 10 s before asserting.
    for (int wait = 0; wait < 100 && !"MainMenu".equals(get("screen")); wait++)
      Thread.sleep(100);
    assertEquals("MainMenu", get("screen"));
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static void waitPaints(int count) throws InterruptedException
  {
    synchronized (CheatsTest.class)
    {
      // Counts paints from this call, not from the start: with paints at 40 and count 3, it waits
      // until paints reaches 43 or 5 s pass.
      int until = paints + count;
      long deadline = System.currentTimeMillis() + 5000;
      // wait releases the monitor, so the listener can enter, count a paint and notify.
      while (paints < until && System.currentTimeMillis() < deadline)
        CheatsTest.class.wait(100);
      assertTrue("the screen is no longer painted", paints >= until);
    }
  }

  // A key held across MenuCanvas's own paints, as on a phone; of three paints, one in progress and
  // one queued may come before the key
  private static void press(int keyCode) throws Exception
  {
    // The key stays down until three more frames are painted, so the canvas sees it held during at
    // least one of its own paints.
    display().keyPressed(keyCode);
    waitPaints(3);
    display().keyReleased(keyCode);
    waitPaints(3);
  }

  // A tap that is over before MenuCanvas paints again
  private static void tap(int keyCode) throws Exception
  {
    // Both events reach the canvas before it can paint, so this checks that a key handled between
    // frames acts as a held one.
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    waitPaints(3);
  }

  private Object get(String name) throws Exception
  {
    // getDeclaredField looks only at the canvas's runtime class, so an inherited field would not
    // be found.
    Field field = canvas.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }

  private int getInt(String name) throws Exception
  {
    return ((Integer)get(name)).intValue();
  }

  private static int pixel(int x, int y)
  {
    synchronized (CheatsTest.class)
    {
      // The mask drops alpha so colours compare as 0xRRGGBB: 0xff1e2a3a gives 0x1e2a3a.
      return frame[y * frameWidth + x] & 0xffffff;
    }
  }

  private void assertScreen(String title, String leftLabel, String rightLabel) throws Exception
  {
    assertEquals(title, get("title"));
    assertEquals(leftLabel, get("leftLabel"));
    assertEquals(rightLabel, get("rightLabel"));
  }

  private String[] textLines() throws Exception
  {
    return (String[])get("textLines");
  }

  private int upArrow() throws Exception
  {
    // Samples the column 5 px from the right edge and 3 px below the top bar, where the up arrow
    // is drawn.
    return pixel(getInt("screenWidth") - 5, getInt("topBarHeight") + 3);
  }

  private int downArrow() throws Exception
  {
    // Same column, 4 px above the bottom bar, where the down arrow is drawn.
    return pixel(getInt("screenWidth") - 5, getInt("screenHeight") - getInt("bottomBarHeight") - 4);
  }

  private int imageHeight(int index) throws Exception
  {
    // Height is end minus start of the slice: start 120 and end 136 give 16.
    Object slice = Array.get(get("imageItems"), index);
    Field start = slice.getClass().getDeclaredField("start"),
          end = slice.getClass().getDeclaredField("end");
    start.setAccessible(true);
    end.setAccessible(true);
    return end.getInt(slice) - start.getInt(slice);
  }

  private String awaitUrl() throws Exception
  {
    // Waits up to 5 s for the host to report a platform request; if none arrives, remove(0) throws
    // and the test fails.
    for (int wait = 0; wait < 50 && messages.isEmpty(); wait++)
      Thread.sleep(100);
    return (String)messages.remove(0);
  }

  // The key that ends the MIDlet: nothing is painted after it
  private void pressToExit(int keyCode) throws Exception
  {
    // Only the press is sent and no paints are awaited, since the screen stops painting once the
    // MIDlet ends.
    display().keyPressed(keyCode);
    Field destroyed = MIDlet.class.getDeclaredField("destroyed");               // set by notifyDestroyed
    destroyed.setAccessible(true);
    for (int wait = 0; wait < 50 && !destroyed.getBoolean(midlet); wait++)
      Thread.sleep(100);
    // The canvas must have cleared its running flag as well as the MIDlet being destroyed.
    assertFalse(((Boolean)get("running")).booleanValue());
    assertTrue(destroyed.getBoolean(midlet));
  }

  @After
  public void exit() throws Exception
  {
    // Clears reported URLs so a later test's awaitUrl cannot pick up one left from this test.
    messages.clear();
    // A test that already ended the MIDlet leaves running false, and nothing more is sent.
    if (!((Boolean)get("running")).booleanValue())
      return;
    // Up to five BACK presses cover the deepest screens the tests reach, such as a link menu over
    // a text over a list over Games; BACK on the main menu then ends the MIDlet.
    for (int presses = 0; presses < 5 && !"MainMenu".equals(get("screen")); presses++)
      press(BACK);
    pressToExit(BACK);
  }

  @Test
  public void startShowsBothLogosThenTheMainMenu() throws Exception
  {
    start(CLASSES);
    assertEquals("Splash", get("screen"));
    // The two logos are checked by timing: the first at about 1.5 s and the second at about 4.5 s,
    // then the menu after about 7 s.
    Thread.sleep(1500);
    assertEquals(0xffffff, pixel(30, 110));                                     // logo.png is 128 wide
    Thread.sleep(3000);
    assertEquals(0x1e2a3a, pixel(30, 110));                                     // logo2.png is 96 wide and tall
    assertEquals(0xffffff, pixel(88, 70));
    Thread.sleep(2500);
    // Waits for fresh frames so the pixel checks below read the main menu and not a splash.
    waitPaints(2);
    assertEquals("MainMenu", get("screen"));
    assertScreen("MTOG", "\u0412\u044B\u0445\u043E\u0434", CHOOSE);
    assertEquals(1, getInt("selectedIndex"));
    assertEquals(0x3a4f6e, pixel(1, 0));                                        // the top bar's gradient
    assertEquals(0x1e2a3a, pixel(1, 110));                                      // the background
  }

  @Test
  public void browseGoesDownToATextAndBackStepByStep() throws Exception
  {
    startAtMainMenu(CLASSES);
    press(FIRE);
    assertScreen(GAMES, BACK_LABEL, CHOOSE);
    press(DOWN);
    press(FIRE);
    assertScreen("\u0424\u0438\u0448\u043A\u0438", BACK_LABEL, CHOOSE);
    press(DOWN);
    press(DOWN);
    assertEquals(1, getInt("selectedItem"));                                    // two titles: wrapped to the first
    press(UP);
    assertEquals(2, getInt("selectedItem"));
    tap(DOWN);
    assertEquals(1, getInt("selectedItem"));                                    // a tap wraps as a held key does
    tap(UP);
    assertEquals(2, getInt("selectedItem"));
    press(FIRE);
    // The right label is empty on a text with no links to open.
    assertScreen("Counter-Strike: \u043F\u0440\u044B\u0436\u043E\u043A \u0441 \u043F\u0440\u0438\u0441\u0435\u0434\u043E\u043C", BACK_LABEL, "");
    press(BACK);
    assertEquals("List", get("screen"));
    // Coming back from a text keeps the list's selection.
    assertEquals(2, getInt("selectedItem"));
    press(BACK);
    assertScreen(GAMES, BACK_LABEL, CHOOSE);
    assertEquals(2, getInt("selectedIndex"));
    press(BACK);
    assertEquals("MainMenu", get("screen"));
  }

  @Test
  public void textScrollsByKeysAndByItself() throws Exception
  {
    startAtMainMenu(CLASSES);
    press(FIRE);
    press(UP);
    press(UP);
    press(FIRE);                                                                // Прохождения
    press(FIRE);
    assertEquals("Half-Life: \u0427\u0451\u0440\u043D\u0430\u044F \u041C\u0435\u0437\u0430", get("title"));
    assertEquals("\u0413\u043B\u0430\u0432\u0430 1. \u041F\u0440\u0438\u0431\u044B\u0442\u0438\u0435.", textLines()[0]);
    // Colours are read from the canvas, so the test follows whatever arrow colours it defines.
    int unlit = getInt("arrowInactiveColor"),
        lit = getInt("arrowActiveColor");
    assertEquals(unlit, upArrow());
    assertEquals(lit, downArrow());

    // '9' scrolls a page down, which makes scrollOffset negative as the text moves up; '7' goes
    // further to the end, '3' goes back up a page and '1' returns to the top.
    press('9');
    int page = getInt("scrollOffset");
    assertTrue(page < 0);
    assertEquals(lit, upArrow());
    press('7');
    assertTrue(getInt("scrollOffset") < page);
    assertEquals(unlit, downArrow());
    int bottom = getInt("scrollOffset");
    press('3');
    assertTrue(getInt("scrollOffset") > bottom);
    press('1');
    assertEquals(0, getInt("scrollOffset"));

    // FIRE starts scrolling by itself, and the down arrow is drawn in its pressed colour
    // meanwhile.
    press(FIRE);
    assertEquals(getInt("arrowPressedColor"), downArrow());
    // UP while scrolling changes the speed step to index 2.
    press(UP);
    assertEquals(2, getInt("scrollSpeedIndex"));
    Thread.sleep(300);
    // A second FIRE stops the scroll, and the offset must then hold still for 300 ms.
    press(FIRE);
    int stopped = getInt("scrollOffset");
    assertTrue(stopped < 0);
    Thread.sleep(300);
    assertEquals(stopped, getInt("scrollOffset"));

    press(LEFT);                                                                // wraps to the last title
    assertEquals("Mario: \u0441\u0435\u043A\u0440\u0435\u0442\u043D\u044B\u0439 \u043C\u0438\u0440", get("title"));
    assertEquals(0, getInt("scrollOffset"));
    // RIGHT wraps from the last title back to the first.
    press(RIGHT);
    assertEquals(1, getInt("selectedItem"));
  }

  @Test
  public void imageNamedInATextOrNoPngWhereIHasNone() throws Exception
  {
    // The data folder comes ahead of target/classes, so its resources are found before the
    // MIDlet's own.
    startAtMainMenu("src/test/data");                                           // its 1.db names /i/none.png
    press(FIRE);
    press(FIRE);
    press(FIRE);
    assertEquals(1, Array.getLength(get("imageItems")));
    assertEquals(16, imageHeight(0));                                           // /i/no.png
    assertEquals("\u0412\u043C\u0435\u0441\u0442\u043E \u043D\u0435\u0451 \u0441\u0442\u043E\u0438\u0442 no.png.",
                 textLines()[textLines().length - 1]);
    press(BACK);
    press(BACK);
    press(DOWN);
    press(FIRE);
    press(FIRE);                                                                // Фишки: Heroes III names map.png
    assertEquals(48, imageHeight(0));
  }

  @Test
  public void linkMenuHandsTheUrlToThePlatform() throws Exception
  {
    startAtMainMenu(CLASSES);
    press(FIRE);
    press(UP);
    press(FIRE);                                                                // Статьи
    press(FIRE);
    String title = "\u041A\u0430\u043A \u0432\u0432\u043E\u0434\u0438\u0442\u044C \u043A\u043E\u0434\u044B";
    assertScreen(title, BACK_LABEL, LINKS);
    // Lines are joined with ~ so the whole text can be compared, and an empty last line shows as a
    // trailing ~.
    String shown = String.join("~", textLines());                               // the markup is cut out of the text
    assertTrue(shown.endsWith("~\u041D\u043E\u0432\u044B\u0435 \u043A\u043E\u0434\u044B \u0438\u0449\u0438\u0442\u0435 \u043D\u0430 \u0441\u0430\u0439\u0442\u0435: ~"));
    press(SELECT);
    assertScreen(LINKS, BACK_LABEL, CHOOSE);
    press(FIRE);
    // The headless host reports the MIDlet's platform request as a message with this text, which
    // awaitUrl collects.
    assertEquals("MIDlet requests that the device handle the following URL: http://example.com", awaitUrl());
    press(BACK);
    assertEquals("Cheat", get("screen"));
    assertScreen(title, BACK_LABEL, LINKS);
    // Leaving the link menu restores exactly the same text lines.
    assertEquals(shown, String.join("~", textLines()));

    press(RIGHT);                                                               // its URL has http:// already
    press('#');
    press(FIRE);
    assertEquals("MIDlet requests that the device handle the following URL: http://ru.wikipedia.org/wiki/J2ME", awaitUrl());
  }

  @Test
  public void thanksAndAboutScrollAndReturnToTheirItems() throws Exception
  {
    startAtMainMenu(CLASSES);
    // From the initial selection 1, DOWN selects item 2.
    press(DOWN);
    press(FIRE);
    assertScreen("\u0411\u043B\u0430\u0433\u043E\u0434\u0430\u0440\u043D\u043E\u0441\u0442\u0438", BACK_LABEL, "");
    assertTrue(textLines()[0].startsWith("\u0421\u043F\u0430\u0441\u0438\u0431\u043E"));
    press(UP);
    // UP at the top of a text leaves the offset at 0 and the up arrow unlit.
    assertEquals(0, getInt("scrollOffset"));
    assertEquals(getInt("arrowInactiveColor"), upArrow());
    press(BACK);
    assertEquals(2, getInt("selectedIndex"));

    press(DOWN);
    press(FIRE);
    String about = "\u041E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0438";
    assertScreen(about, BACK_LABEL, LINKS);
    assertTrue(textLines()[0].startsWith("MTOG"));
    press(SELECT);
    press(FIRE);
    assertEquals("MIDlet requests that the device handle the following URL: http://example.com", awaitUrl());
    press(BACK);
    assertScreen(about, BACK_LABEL, LINKS);
    press(BACK);
    assertEquals("MainMenu", get("screen"));
    assertEquals(3, getInt("selectedIndex"));
  }

  @Test
  public void exitByItsItemOrTheLeftSoftKey() throws Exception
  {
    startAtMainMenu(CLASSES);
    press(UP);                                                                  // wraps to Выход
    assertEquals(4, getInt("selectedIndex"));
    // FIRE on the last item ends the MIDlet from the main menu.
    pressToExit(FIRE);

    // A second host starts in the same JVM after the first MIDlet ended; start resets the canvas
    // and MIDlet fields to the new ones.
    startAtMainMenu(CLASSES);
    // '*' ends the MIDlet straight from the main menu, after which exit finds running false and
    // sends nothing.
    pressToExit('*');
  }
}
