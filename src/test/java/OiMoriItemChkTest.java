/*
 * Drives OiMoriItemChk inside a headless MicroEmulator and checks what it draws and stores. start
 * boots the emulator once, then restarts the MIDlet on a fresh in-memory store before each test,
 * and waitForPanel blocks until the new instance shows its panel. Every key and command is
 * followed by look, which repaints through a recording Graphics, so title, titleFont, screen and
 * screenY always describe the latest paint. shows and row compare those pixels with text drawn
 * fresh in the same font. record and records read the ItemCheckData store on the phone's event
 * thread through onPhone.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs OiMoriItemChk in MicroEmulator's headless phone, presses its keys and commands, and reads
 * what the phone shows: the screen, the title that paint draws, and the ItemCheckData record.
 */
public class OiMoriItemChkTest
{
    /**
     * Row prefixes: row i of a menu or item list starts with BUTTON[i], and index 9 is the tenth
     * row, which key '0' acts on.
     */
    private static final String[] BUTTON={"\uE07E","\uE07F","\uE080","\uE081","\uE082","\uE083","\uE084","\uE085","\uE086","\uE07D"};
    /**
     * Suffixes drawn after an item's name, in the order the HELP alert lists them;
     * markCodesShowAsMarks expects MARK[i] on row 2i+1 of the first あ page.
     */
    private static final String[] MARK={"\uE06C","\uE025","\uE04F","\uE075","\uE05A"};
    /**
     * Item rows start with BOX when unchecked and CHECKED when checked; both end in a space so the
     * expected text matches the row exactly.
     */
    private static final String BOX="□ ",CHECKED="\uE079 ";

    /**
     * Reassigned by waitForPanel and by the failure test, because each restart creates a new
     * MIDlet with its own display.
     */
    private DisplayAccess phone;
    /** The pixels of the image that paint drew, its size, the y it was drawn at, and the title above it. */
    private int[] screen;
    private int screenWidth;
    private int screenHeight;
    private int screenY;
    private String title;
    /**
     * The last font paint passed to setFont; shows draws the expected text in it and row uses its
     * height as the line pitch.
     */
    private Font titleFont;
    /**
     * Written on whichever thread opens a record store and polled by the test thread, hence
     * volatile.
     */
    private static volatile MIDlet opener;
    /**
     * Static so the emulator is launched only once per JVM; null means it has not been started
     * yet.
     */
    private static Common emulator;

    /**
     * Unlike Runnable, this lets a lambda throw checked store exceptions, which onPhone hands back
     * to the test.
     */
    private interface Step
    {
        void run() throws Exception;
    }

    /**
     * One phone serves all tests: each test starts the MIDlet again on an empty record store, as
     * the phone starts it.
     */
    @Before
    public void start() throws Exception
    {
        if(emulator==null)
        {
            // Headless.main runs on its own thread, so the test polls for the MIDlet instead of
            // waiting on the call; the rms option keeps records in memory.
            new Thread(() -> Headless.main(new String[]{"--rms","memory","--appclassloader","system","OiMoriItemChk"})).start();
            waitForPanel(null);
            emulator=(Common)MIDletBridge.getMicroEmulator();
        }
        else
        {
            // A new manager gives the restarted MIDlet an empty store, so records from one test
            // never reach the next.
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
            restart();
        }
    }

    private void restart() throws Exception
    {
        // Kept so waitForPanel can tell the new instance from the one that is still current.
        MIDlet old=MIDletBridge.getCurrentMIDlet();
        new Thread(() -> emulator.initMIDlet(true)).start();
        waitForPanel(old);
    }

    private void waitForPanel(MIDlet old) throws Exception
    {
        // Polls up to 200 times at 50 ms, about 10 s; when old is null any OiMoriItemChk instance
        // qualifies.
        for(int i=0;i<200;i++)
        {
            MIDlet m=MIDletBridge.getCurrentMIDlet();
            if(m instanceof OiMoriItemChk&&m!=old)
            {
                phone=MIDletBridge.getMIDletAccess(m).getDisplayAccess();
                // Matched by class name because the test never refers to the inner panel type
                // directly.
                if(phone.getCurrent().getClass().getName().equals("OiMoriItemChk$mypanel"))
                {
                    // Records the first paint so that every test starts with title, titleFont and
                    // screen set.
                    look();
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("the start screen did not show");
    }

    /**
     * Runs a step on the phone's event thread, after the keys sent so far and never beside the
     * phone's own paints, and waits for it and for the paints that it asked for.
     */
    private void onPhone(final Step step) throws Exception
    {
        // One-element arrays carry the exception out of the lambda, which may only capture
        // effectively final locals.
        final Exception[] error=new Exception[1];
        final CountDownLatch done=new CountDownLatch(1);
        // callSerially queues the step behind the key events already delivered, so it sees their
        // effect.
        phone.getDisplay().callSerially(() -> {
            try{step.run();}
            catch(Exception e){error[0]=e;}
            done.countDown();
        });
        // The 5-second limit makes a stuck event thread fail the test instead of hanging it.
        assertTrue("the phone did not answer",done.await(5,TimeUnit.SECONDS));
        phone.serviceRepaints();
        // Rethrown on the test thread, so a failing store call fails the test with its own
        // exception.
        if(error[0]!=null) throw error[0];
    }

    /** Paints the current screen as the phone does, on a Graphics that keeps what it is given. */
    private void look() throws Exception
    {
        onPhone(() -> {
            // Only a Canvas is painted; on an Alert or a Form the recorded fields keep their
            // previous values.
            if(phone.getCurrent() instanceof Canvas) phone.paint(new Graphics()
            {
                public void setFont(Font font){titleFont=font;}
                public Font getFont(){return Font.getDefaultFont();}
                public void setColor(int rgb){}
                public void drawRect(int x,int y,int w,int h){}
                public void fillRect(int x,int y,int w,int h){}
                // Only the last string is kept, so title is the last text paint draws directly
                // onto the canvas.
                public void drawString(String s,int x,int y,int anchor){title=s;}
                // Copies the whole image into screen; if paint draws several images, the last one
                // wins.
                public void drawImage(Image img,int x,int y,int anchor)
                {
                    screenWidth=img.getWidth();
                    screenHeight=img.getHeight();
                    screen=new int[screenWidth*screenHeight];
                    img.getRGB(screen,0,screenWidth,0,0,screenWidth,screenHeight);
                    screenY=y;
                }
            });
        });
    }

    private static RecordStore store() throws Exception
    {
        // With create false this throws when the MIDlet has not made the store.
        return RecordStore.openRecordStore("ItemCheckData",false);
    }

    /** The record as it stands, read on the phone's thread; the store is left open for the MIDlet. */
    private byte[] record() throws Exception
    {
        final byte[][] data=new byte[1][];
        onPhone(() -> data[0]=store().getRecord(1));
        return data[0];
    }

    /**
     * Startup is expected to leave exactly one record.
     */
    private int records() throws Exception
    {
        final int[] n=new int[1];
        onPhone(() -> n[0]=store().getNumRecords());
        return n[0];
    }

    /**
     * Characters are valid key codes: '1' is 49, Canvas.KEY_NUM1, and '#' is 35, KEY_POUND; each
     * press and release is followed by look.
     */
    private void key(int... keys) throws Exception
    {
        for(int k:keys)
        {
            phone.keyPressed(k);
            phone.keyReleased(k);
            look();
        }
    }

    private void game(int action,int times) throws Exception
    {
        // Asks the canvas which key this device maps to the action, so FIRE, UP and DOWN work
        // whatever keys the device uses.
        for(int i=0;i<times;i++)
            key(((Canvas)phone.getCurrent()).getKeyCode(action));
    }

    private void command(String label) throws Exception
    {
        // Taken before the command runs, because commandAction needs the screen the command
        // belongs to.
        Displayable d=phone.getCurrent();
        Vector cmds=phone.getCurrentUI().getCommandsUI();
        for(int i=0;i<cmds.size();i++)
        {
            Command c=((CommandUI)cmds.elementAt(i)).getCommand();
            if(c.getLabel().equals(label))
            {
                phone.commandAction(c,d);
                // After 終了 the MIDlet's display serves no more events.
                if(!label.equals("終了")) look();
                return;
            }
        }
        fail("no command "+label);
    }

    private String commands()
    {
        // Labels in the order the UI holds them, space-separated, e.g. "終了 HELP".
        String s="";
        Vector cmds=phone.getCurrentUI().getCommandsUI();
        for(int i=0;i<cmds.size();i++)
            s+=((CommandUI)cmds.elementAt(i)).getCommand().getLabel()+" ";
        return s.trim();
    }

    /** True when the screen's line at pixel y looks exactly like text drawn there in the screen's font. */
    private boolean shows(int y,String text)
    {
        // Renders text in black on white, canvas-wide and one font height tall, then compares it
        // pixel by pixel with screen starting at row y; i/w is the row and i%w the column.
        int w=phone.getCurrent().getWidth(),h=titleFont.getHeight();
        Image expect=Image.createImage(w,h);
        Graphics g=expect.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0,0,w,h);
        g.setColor(0);
        g.setFont(titleFont);
        g.drawString(text,0,0,Graphics.TOP|Graphics.LEFT);
        int[] b=new int[w*h];
        expect.getRGB(b,0,w,0,0,w,h);
        for(int i=0;i<w*h;i++)
            if(screen[(y+i/w)*screenWidth+i%w]!=b[i]) return false;
        return true;
    }

    private boolean row(int i,String text)
    {
        // Line i starts at i font heights, e.g. row(9,...) is checked at y = 9*fh.
        return shows(i*titleFont.getHeight(),text);
    }

    @Test
    public void startShowsTheTenTypesAndMakesTheStore() throws Exception
    {
        assertEquals("おい森アイテムチェック",title);
        assertTrue(row(0,BUTTON[0]+" 家具 0/562"));
        assertTrue(row(9,BUTTON[9]+" ミュージック 0/70"));
        assertEquals("終了 HELP",commands());
        assertEquals(1,records());
        // A new store holds a single record of 2000 zero bytes.
        assertArrayEquals(new byte[2000],record());
    }

    @Test
    public void starAndHashPickTheOrder() throws Exception
    {
        // The last two lines of the image show the order choice; h-2*fh is the second-to-last
        // line.
        int h=screenHeight,fh=titleFont.getHeight();
        key('#');
        assertTrue(shows(h-2*fh,"○ ＊ あいうえお順"));
        assertTrue(shows(h-fh,"● ＃ カタログ順"));
        // The image's bottom, with both lines, is at the screen's bottom.
        assertEquals(phone.getCurrent().getHeight(),screenY+h);
        key('*');
        assertTrue(shows(h-2*fh,"● ＊ あいうえお順"));
        assertTrue(shows(h-fh,"○ ＃ カタログ順"));
    }

    @Test
    public void aDigitOpensItsType() throws Exception
    {
        // In the default order the digit opens the type's kana groups; after '#' the same digit
        // opens the item list directly.
        key('2');
        assertEquals("壁紙 0/63",title);
        assertTrue(row(1,BUTTON[1]+" か"));
        command("戻る");
        key('#','2');
        assertEquals("壁紙 0/63",title);
        assertTrue(row(0,BOX+BUTTON[0]+" A６３"));
    }

    @Test
    public void kanaRowsAndHaniwaSizes() throws Exception
    {
        key('1','2');
        for(int i=0;i<5;i++)
            assertTrue(row(i,BUTTON[i]+" "+"かきくけこ".charAt(i)));
        command("戻る");
        command("戻る");
        key('8');
        // Type 8 groups its items by these seven size words rather than by kana.
        String[] sizes={"チビ","デカ","デブ","ナミ","ノッポ","プチ","ヤセ"};
        for(int i=0;i<7;i++)
            assertTrue(row(i,BUTTON[i]+" "+sizes[i]));
        key('9');
        assertTrue(row(0,BUTTON[0]+" チビ"));
        key('2');
        assertEquals("ハニワ 0/127",title);
        assertTrue(row(0,BOX+BUTTON[0]+" デカ３５"));
    }

    @Test
    public void aKanaOpensTheListAtItsFirstItem() throws Exception
    {
        key('1','1','6');
        assertTrue(row(1,BUTTON[1]+" い"));
        key('2');
        assertTrue(row(0,BOX+BUTTON[0]+" い４４"));
    }

    @Test
    public void pagingStaysInTheType() throws Exception
    {
        // '*' pages back; four more pages from あ３４ reach あ１, and one more '*' stays there.
        key('1','1','2','*');
        assertTrue(row(0,BOX+BUTTON[0]+" あ３４"));
        key('*','*','*','*');
        assertTrue(row(0,BOX+BUTTON[0]+" あ１"));
        key('*');
        assertTrue(row(0,BOX+BUTTON[0]+" あ１"));
        key('#');
        // '#' pages forward ten items: あ１ becomes あ１１.
        assertTrue(row(0,BOX+BUTTON[0]+" あ１１"));
        command("戻る");
        command("戻る");
        key('0','2');
        // The last page ends at A５６２ and row 2 is empty, so paging never runs into the next type.
        assertTrue(row(1,BOX+BUTTON[1]+" A５６２"));
        assertTrue(row(2,""));
        key('#','3');
        assertTrue(row(0,BOX+BUTTON[0]+" A５６１"));
        // Byte 562 lies just past the furniture entries (A５６２ is byte 561), so '3' on an empty row
        // checks nothing.
        assertEquals(0,record()[562]);
        assertEquals("家具 0/562",title);
    }

    @Test
    public void aDigitTogglesItsItemAndKeepsIt() throws Exception
    {
        key('1','1','1','2');
        // Item あ２ on row 2 is kept at byte 1 and is now counted in the title.
        assertEquals(1,record()[1]);
        assertEquals("家具 1/562",title);
        assertTrue(row(1,CHECKED+BUTTON[1]+" あ２"+MARK[0]));
        // On a phone whose 5 is also the select key, 5 only toggles its row.
        Vector buttons=DeviceFactory.getDevice().getButtons();
        // A SELECT button mapped to KEY_NUM5 is put first among the device buttons; afterwards
        // byte 4 is set and the font is still medium.
        buttons.insertElementAt(new J2SEButton(20002,"SELECT",null,Canvas.KEY_NUM5,null,null,null,false),0);
        try{key('5');}
        finally{buttons.removeElementAt(0);}
        assertEquals(1,record()[4]);
        assertEquals(Font.SIZE_MEDIUM,titleFont.getSize());
        // In the large font the tenth row lies below the screen until it is checked.
        game(Canvas.FIRE,1);
        key('0');
        assertEquals(1,record()[9]);
        assertTrue(screenY+10*titleFont.getHeight()<=phone.getCurrent().getHeight());
        key('0');
        assertEquals(0,record()[9]);
        assertEquals("家具 2/562",title);
        // Restarting without a new store manager keeps the store, so bytes 1 and 4 survive and the
        // menu shows 2/562.
        restart();
        assertEquals(1,record()[1]);
        assertTrue(row(0,BUTTON[0]+" 家具 2/562"));
    }

    @Test
    public void catalogOrderFollowsItemCatalog() throws Exception
    {
        key('#','1');
        assertTrue(row(0,BOX+BUTTON[0]+" A５６２"));
        key('1');
        // A byte's index follows the item's number, not the display order: A５６２ lands at byte 561,
        // not 0.
        assertEquals(1,record()[561]);
        assertEquals(0,record()[0]);
        assertEquals("家具 1/562",title);
        key('#');
        // Catalog order counts down by ten per page: 562 - 10 = 552.
        assertTrue(row(0,BOX+BUTTON[0]+" ろ５５２"));
        command("戻る");
        key('2','1');
        // Wallpaper bytes follow furniture's 562: A６３ is 562 + 62 = 624.
        assertEquals(1,record()[624]);
        assertEquals("壁紙 1/63",title);
        assertTrue(row(0,CHECKED+BUTTON[0]+" A６３"));
    }

    @Test
    public void arrowsScrollWithinTheImage() throws Exception
    {
        // In the large font the image is taller than the screen.
        game(Canvas.FIRE,1);
        // bottom is negative in the large font because the image is taller than the canvas.
        int fh=titleFont.getHeight(),bottom=phone.getCurrent().getHeight()-screenHeight;
        game(Canvas.UP,1);
        // UP stops at fh, one title line below the top.
        assertEquals(fh,screenY);
        game(Canvas.DOWN,1);
        // From fh, one DOWN lands at 0, then further steps move toward bottom and stop there.
        assertEquals(Math.max(0,bottom),screenY);
        game(Canvas.DOWN,20);
        assertEquals(bottom,screenY);
        game(Canvas.UP,20);
        assertEquals(fh,screenY);
    }

    @Test
    public void selectCyclesTheFontAndKeepsIt() throws Exception
    {
        // FIRE cycles medium, large, small, medium, and byte 1999 holds the Font size constant
        // across restarts.
        assertEquals(Font.SIZE_MEDIUM,titleFont.getSize());
        game(Canvas.FIRE,1);
        assertEquals(Font.SIZE_LARGE,titleFont.getSize());
        assertEquals(Font.SIZE_LARGE,record()[1999]);
        game(Canvas.FIRE,1);
        assertEquals(Font.SIZE_SMALL,titleFont.getSize());
        assertEquals(Font.SIZE_SMALL,record()[1999]);
        restart();
        assertEquals(Font.SIZE_SMALL,titleFont.getSize());
        game(Canvas.FIRE,1);
        assertEquals(Font.SIZE_MEDIUM,titleFont.getSize());
        assertEquals(Font.SIZE_MEDIUM,record()[1999]);
    }

    @Test
    public void backStepsToTheScreenBefore() throws Exception
    {
        // Each 戻る goes back one level: item list, then kana sub-groups, then groups, then the
        // start screen.
        key('1','1','1');
        command("戻る");
        assertTrue(row(1,BUTTON[1]+" い"));
        command("戻る");
        assertTrue(row(1,BUTTON[1]+" か"));
        command("戻る");
        assertEquals("おい森アイテムチェック",title);
        assertEquals("終了 HELP",commands());
        key('8','3');
        command("戻る");
        assertTrue(row(1,BUTTON[1]+" デカ"));
        command("戻る");
        key('#','1');
        command("戻る");
        assertEquals("おい森アイテムチェック",title);
    }

    @Test
    public void helpShowsTheMarks() throws Exception
    {
        command("HELP");
        assertEquals(MARK[0]+": つねきち限定家具\n"+MARK[1]+": たぬきち目玉家具\n"+MARK[2]+": イベント入手品\n"
            +MARK[3]+": ひばいひん\n"+MARK[4]+": ラッキーアイテム\n\n実行キーで文字の大きさ切替",
            ((Alert)phone.getCurrent()).getString());
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception
    {
        // After 終了 the test polls up to 5 seconds for another MIDlet to become current.
        command("終了");
        for(int i=0;i<100&&MIDletBridge.getCurrentMIDlet() instanceof OiMoriItemChk;i++)
            Thread.sleep(50);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof OiMoriItemChk);
    }

    @Test
    public void aDamagedStoreIsRebuiltEmpty() throws Exception
    {
        key('1','1','1','1');
        game(Canvas.FIRE,1);
        // A second record makes the store look damaged; the restart rebuilds it with one zeroed
        // record and the medium font.
        onPhone(() -> store().addRecord(new byte[1],0,1));
        restart();
        assertEquals(1,records());
        assertArrayEquals(new byte[2000],record());
        assertEquals(Font.SIZE_MEDIUM,titleFont.getSize());
        assertTrue(row(0,BUTTON[0]+" 家具 0/562"));
        // A record of one byte instead of 2000 is also rebuilt.
        onPhone(() -> store().setRecord(1,new byte[]{1},0,1));
        restart();
        assertArrayEquals(new byte[2000],record());
    }

    @Test
    public void aStoreFailureShowsTheErrorDialog() throws Exception
    {
        // This store tells which MIDlet opened it last, to find the one that is being constructed.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager()
        {
            public RecordStore openRecordStore(String name,boolean create) throws RecordStoreNotFoundException
            {
                // Records the MIDlet current when the store is opened, so the test can reach the
                // new instance during its construction.
                opener=MIDletBridge.getCurrentMIDlet();
                return super.openRecordStore(name,create);
            }
        });
        // Its one record is record 2, so getRecord(1) fails.
        onPhone(() -> {
            // Made before the restart: two records are added and the first deleted, leaving only
            // record 2.
            RecordStore rs=RecordStore.openRecordStore("ItemCheckData",true);
            rs.addRecord(new byte[2000],0,2000);
            rs.addRecord(new byte[2000],0,2000);
            rs.deleteRecord(1);
        });
        MIDlet old=MIDletBridge.getCurrentMIDlet();
        new Thread(() -> emulator.initMIDlet(true)).start();
        // Waits until a MIDlet other than old has opened the store and its display shows a Form.
        for(int i=0;i<100&&(opener==old||!(Display.getDisplay(opener).getCurrent() instanceof Form));i++)
            Thread.sleep(50);
        phone=MIDletBridge.getMIDletAccess(opener).getDisplayAccess();
        assertEquals("チェックデータ初期化失敗",phone.getCurrent().getTitle());
        assertEquals("終了 強行",commands());
        // Presses 強行 while the Form shows, until a Canvas is current and opener is the current
        // MIDlet.
        for(int i=0;i<100&&!(phone.getCurrent() instanceof Canvas&&opener==MIDletBridge.getCurrentMIDlet());i++)
        {
            if(phone.getCurrent() instanceof Form) command("強行");
            Thread.sleep(50);
        }
        assertTrue(phone.getCurrent() instanceof Canvas);
        look();
        assertEquals("おい森アイテムチェック",title);
    }

    @Test
    public void markCodesShowAsMarks() throws Exception
    {
        key('1','1','1');
        // Items on odd rows of the first あ page carry the marks, one per row, in MARK order.
        String[] serial={"２","４","６","８","１０"};
        for(int i=0;i<5;i++)
            assertTrue(row(2*i+1,BOX+BUTTON[2*i+1]+" あ"+serial[i]+MARK[i]));
    }
}
