/*
 * Tracks which items of ten categories the user has collected, keeping one byte per item in a
 * single 2000-byte record of the MIDP record store. The constructor shows a splash canvas that
 * records the screen size, makes sure the record exists, reads item names from the /ItemName
 * resource, counts checked items per category, restores the font size and builds an off-screen
 * image, then shows the main canvas. The main canvas moves through the shared DisplayState field:
 * start screen, a first letter index, a second letter index, and a list of up to ten items whose
 * digit keys toggle the stored bytes. Every screen is drawn into the off-screen image and copied
 * to the display below a title bar, with ScreenX and ScreenY as the scroll offset; storage and
 * resource read errors are reported in a blocking dialog that can end the MIDlet.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds the state shared by the nested canvases, which reach its private fields and methods
 * directly through their parent reference; item indexes 0 to 1417 address both ItemName and the
 * first 1418 bytes of the stored record.
 */
public class OiMoriItemChk extends MIDlet
{
    //特殊文字
    private static final String[] BUTTON_CHAR=
    {    "\uE07E",
        "\uE07F",
        "\uE080",
        "\uE081",
        "\uE082",
        "\uE083",
        "\uE084",
        "\uE085",
        "\uE086",
        "\uE07D",
    };
    /**
     * readLine swaps each ASCII digit '0' to '4' in the name resource for the entry at that
     * position, so a name line carries its markers as single digits; the order here must match
     * HELP_STRING and those digits.
     */
    private static final String[] MARK_CHAR=
    {
        "\uE06C",// つねきち限定家具

        "\uE025",// たぬきち目玉家具
        "\uE04F",// イベント入手品
        "\uE075",// ひばいひん
        "\uE05A",// ラッキーアイテム
    };
    /**
     * Index 0 marks the unselected ordering and index 1 the selected one on the start screen.
     */
    private static final String[] RADIOBUTTON_CHAR=
    {
        "○",
        "●",
    };
    /**
     * Index 0 is drawn for an item whose stored byte is zero and index 1 for any other value.
     */
    private static final String[] CHECKBOX_CHAR=
    {
        "□",
        "\uE079",
    };
    /**
     * Shown in an Alert by the HELP command, which is on the canvas only while the start screen is
     * shown.
     */
    private static final String HELP_STRING=""
        +MARK_CHAR[0]+": つねきち限定家具\n"
        +MARK_CHAR[1]+": たぬきち目玉家具\n"
        +MARK_CHAR[2]+": イベント入手品\n"
        +MARK_CHAR[3]+": ひばいひん\n"
        +MARK_CHAR[4]+": ラッキーアイテム\n"
        +"\n"
        +"実行キーで文字の大きさ切替";

    //RMSの情報
    private static final String ITEM_CHECK_NAME = "ItemCheckData";
    /**
     * Bytes 0 to 1417 are the item flags and byte 1999 holds the font size; initRMS rebuilds the
     * store when the record has any other length, which clears every flag.
     */
    private static final int SIZE_OF_DATA = 2000;
    /**
     * Equals the last ITEM_MAX_LIST entry plus one and is the number of lines loadItemName reads.
     */
    private static final int NUMBER_OF_ITEM = 1418;


    //アイテムリストインデックス
    private static final String[]ITEM_TYPE_NAME=
    {   "家具",
        "壁紙",
        "絨毯",
        "服  ",
        "傘  ",
        "アクセサリー",
        "便箋",
        "ハニワ",
        "化石",
        "ミュージック",
    };
    /**
     * Inclusive item ranges per category, in ITEM_TYPE_NAME order; each minimum is the previous
     * maximum plus one, so the ranges tile 0 to 1417 without gaps. A category's total is max minus
     * min plus one, e.g. 624 - 562 + 1 = 63 for index 1.
     */
    private static final int[]ITEM_MIN_LIST={0, 562, 625, 688, 944,  976, 1106, 1169, 1296, 1348};
    private static final int[]ITEM_MAX_LIST={561, 624, 687, 943, 975, 1105, 1168, 1295, 1347, 1417};
    //アイテムリスト辞書(インデックス)
    private static final int[][]ITEM_DIC=
    {//A  KA SA TA NA HA MA YA RA WA
        {0, 43, 55, 70, 72, 90,122,146,167,169,186,197,246,263,269,274,293,300,302,314,326,328,335,335,337,338,364,383,390,397,405,418,439,440,446,461,461,465,465,480,491,505,517,517,524,559,560,561,561,561},
        {562, 567, 568, 570, 571, 577, 579, 583, 586, 586, 590, 593, 595, 595, 595, 595, 596, 597, 598, 598, 599, 599, 599, 599, 599, 599, 602, 602, 607, 607, 609, 610, 613, 613, 613, 615, 615, 616, 616, 617, 619, 620, 621, 622, 622, 624, 624, 624, 624, 624},
        {625, 632, 632, 632, 633, 638, 641, 645, 647, 648, 651, 653, 658, 659, 659, 660, 663, 663, 663, 664, 664, 664, 664, 664, 664, 664, 666, 667, 670, 670, 670, 671, 675, 676, 676, 678, 678, 678, 678, 679, 682, 684, 685, 685, 685, 687, 687, 687, 687, 687},
        {688, 708, 717, 723, 725, 733, 741, 755, 767, 769, 772, 778, 793, 801, 803, 805, 809, 815, 816, 820, 826, 830, 830, 831, 833, 834, 847, 855, 871, 875, 885, 888, 895, 897, 903, 903, 903, 906, 906, 910, 911, 915, 916, 916, 924, 925, 926, 943, 943, 943},
        {944, 950, 951, 951, 951, 951, 951, 953, 954, 954, 957, 957, 957, 958, 959, 959, 959, 959, 959, 959, 960, 960, 960, 960, 960, 960, 962, 965, 967, 968, 968, 969, 971, 971, 972, 972, 972, 972, 972, 972, 972, 972, 973, 973, 975, 975, 975, 975, 975, 975},
        {976, 994, 994, 997, 997,1005,1010,1018,1021,1023,1025,1028,1035,1038,1039,1040,1043,1049,1051,1054,1056,1056,1058,1058,1058,1058,1065,1071,1075,1077,1080,1084,1090,1095,1097,1101,1101,1101,1101,1102,1102,1102,1103,1103,1103,1104,1104,1105,1105,1105},
        {1106, 1107, 1107, 1108, 1109,1111,1112,1116,1116,1117,1119,1121,1123,1125,1125,1125,1129,1131,1132,1133,1134,1135,1136,1136,1137, 1138, 1144, 1148, 1152, 1152, 1153,1154,1155,1155,1157,1159,1159, 1160, 1160, 1162, 1164, 1165, 1166, 1166, 1168, 1168, 1168, 1168, 1168, 1168 },
        {1169,1203,1236,1238,1267,1293,1294},
        {1296,1304,1307,1308,1308,1308,1308,1308,1308,1308,1309,1311,1313,1319,1323,1323,1324,1324,1324,1327,1330,1330,1330,1330,1330,1330,1336,1336,1340,1341,1341,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1343,1347,1347,1347},
        {1348,1352,1352,1352,1353,1355,1356,1356,1356,1398,1400,1400,1401,1401,1402,1402,1403,1403,1403,1404,1406,1408,1410,1410,1410,1410,1411,1411,1412,1413,1414,1414,1414,1414,1414,1415,1415,1415,1415,1417,1417,1417,1417,1417,1417,1417,1417,1417,1417,1417},
    };

    /**
     * False lists items in index order through the two letter screens; true skips them, goes from
     * the start screen straight to the list and maps each row through the /ItemCatalog resource.
     */
    private boolean Iscatalog=false;
    /**
     * First item of the current list page; the list shows ItemIndex to ItemIndex+9, cut off at
     * ItemMax.
     */
    private int ItemIndex=0;
    /**
     * ItemMin and ItemMax copy the selected category's range from ITEM_MIN_LIST and ITEM_MAX_LIST
     * when a category key is pressed.
     */
    private int ItemMin=0;
    private int ItemMax=0;
    /**
     * Selected category, 0 to 9; category 7 uses a one-level index in dicKeyAction.
     */
    private int ItemType=0;

    /**
     * 0 start screen, 1 first index, 2 second index, 3 item list; paint, keyReleased and the back
     * command all branch on it.
     */
    private int DisplayState=0;

    /**
     * Count of non-zero record bytes per category, filled by setItemCount at start and afterwards
     * adjusted by one on each toggle rather than recounted.
     */
    private int[] ItemCount=new int[ITEM_TYPE_NAME.length];

    /**
     * Line i of the /ItemName resource names item i, with marker digits already replaced.
     */
    private String[] ItemName=new String[NUMBER_OF_ITEM];
    /**
     * A Font size constant, as stored at byte 1999; FontHeight is that font's height in pixels and
     * also the title bar height and the step of every scroll.
     */
    private int FontSize=0;
    private int FontHeight=0;
    /**
     * Off-screen page, at least as wide as the screen and at least ScreenHeight - FontHeight tall;
     * replaced whenever the font size changes.
     */
    private Image OffImage;

    /**
     * Set by the splash canvas before setOffImage runs, since the image width and height are
     * clamped against them.
     */
    private int ScreenWidth=0;
    private int ScreenHeight=0;
    /**
     * Top-left of the visible window in OffImage coordinates; the image is drawn at (-ScreenX,
     * -ScreenY + FontHeight), so its row ScreenY lands just under the title bar.
     */
    private int ScreenX=0;
    private int ScreenY=0;
    /**
     * Index of the longest name, used only to size the image width.
     */
    private int MaxItemStringIndex=0;

    /***************************************************************************
     *  コンストラクタ
     ***************************************************************************/
    public OiMoriItemChk()
    {
        //起動中の画面表示
        Canvas myCanvas = new startCanvas(this,this);
        // The splash canvas constructor has already copied the screen size into ScreenWidth and
        // ScreenHeight, which setOffImage below relies on.
        Display.getDisplay(this).setCurrent(myCanvas);

        // Must run before anything reads record 1, since it makes that record exist with
        // SIZE_OF_DATA bytes.
        initRMS();
        // Names are needed before setOffImage, which measures the longest one.
        MaxItemStringIndex=loadItemName();

        for(int i=0;i<ITEM_TYPE_NAME.length;i++)
            setItemCount(i);

        int fontsize = loadFontSize();
        setOffImage(fontsize);

        myCanvas = null;
        //操作画面呼び出し
        myCanvas = new mypanel(this,this);
        Display.getDisplay(this).setCurrent(myCanvas);
        myCanvas = null;
    }

    /***************************************************************************
     *  アプリ起動
     ***************************************************************************/
    public void startApp()
    {
        // The phone draws only a started MIDlet, so the screen set in the constructor is drawn again.
        Displayable current=Display.getDisplay(this).getCurrent();
        if(current instanceof Canvas) ((Canvas)current).repaint();
    }

    /***************************************************************************
     *  一時停止
     ***************************************************************************/
    public void pauseApp()
    {
    }

    /***************************************************************************
     *  終了処理
     ***************************************************************************/
    public void destroyApp(boolean unconditional)
    {
    }

    /***************************************************************************
     *  チェック情報保存
     ***************************************************************************/
    private void saveData(int num,int data)
    {
        // Changes one byte by reading the whole record, setting byte num and writing all
        // SIZE_OF_DATA bytes back, so each toggle costs a full read and write. num must lie in 0
        // to 1999, and data keeps only its low eight bits after the cast. On a storage error the
        // byte is not written, and unless the user picks 終了 in the dialog the app carries on.
        RecordStore rs=null;
        byte[] buf=null;

        buf=new byte[SIZE_OF_DATA];
        try
        {
            rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
            // getRecord returns a copy of the record contents, so the change reaches storage only
            // through setRecord.
            buf=rs.getRecord(1);
            buf[num]=(byte)data;
            rs.setRecord(1,buf,0,buf.length);
            rs.closeRecordStore();
            rs=null;
        }
        catch (RecordStoreException e)
        {
        //エラーダイアログ表示
            if(showDialog("チェックデータセーブ失敗",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
            {
                //アプリケーション終了要求
                destroyApp(false);
                notifyDestroyed();
            }
        }//try end
    }

    /***************************************************************************
     *  チェック情報ロード（アイテム単位）
     ***************************************************************************/
    private int loadData(int num)
    {
        // Opens the store on every call and returns byte num of record 1, sign-extended to int;
        // item flags come back as 0 or 1. When the store cannot be read the dialog is shown and 0
        // is returned, so the item reads as unchecked.
        RecordStore rs=null;
        byte[] buf=null;
        buf=new byte[SIZE_OF_DATA];

        try
        {
            rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
            buf=rs.getRecord(1);
            rs.closeRecordStore();
            rs=null;
        }
        catch (RecordStoreException e)
        {
            //エラーダイアログ表示
            if(showDialog("チェックデータロード失敗",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
            {
                //アプリケーション終了要求
                destroyApp(false);
                notifyDestroyed();
            }
            return 0;
        }//try end

        return buf[num];
    }

    /***************************************************************************
     *  RMS初期化
     ***************************************************************************/
    private void initRMS()
    {
        // Replaces the store with one record of SIZE_OF_DATA zero bytes whenever it finds zero or
        // several records, or a record of another size; a correct record is left untouched. On a
        // first launch the new store has no records, so it is deleted and rebuilt with the
        // all-zero record.
        RecordStore rs=null;
        byte[] buf=null;

        buf=new byte[SIZE_OF_DATA];
        try
        {
            rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
            if(rs.getNumRecords()!=1)
            {//レコードが異常
                // The store is closed before deleteRecordStore, which fails while the MIDlet still
                // holds it open.
                rs.closeRecordStore();
                rs=null;
                //ストア削除
                RecordStore.deleteRecordStore(ITEM_CHECK_NAME);
                //再作成
                rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
                // The first record added to a newly created store gets ID 1, the ID that saveData,
                // loadData and setItemCount use.
                rs.addRecord(buf,0,buf.length);
            }
            else
            {
                if(rs.getRecordSize(1)!=SIZE_OF_DATA){//サイズ異常
                    rs.closeRecordStore();
                    rs=null;
                    //ストア削除
                    RecordStore.deleteRecordStore(ITEM_CHECK_NAME);
                    //再作成
                    rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
                    rs.addRecord(buf,0,buf.length);
                }
            }
            rs.closeRecordStore();
            rs=null;
        }
        catch (RecordStoreException e)
        {
        //エラーダイアログ表示
            if(showDialog("チェックデータ初期化失敗",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
            {
                //アプリケーション終了要求
                destroyApp(false);
                notifyDestroyed();
            }
        }//try end

    }

    /***************************************************************************
     *  アイテム名初期化＋最大値初期化
     ***************************************************************************/
    private int loadItemName()
    {
        // Fills ItemName with the first NUMBER_OF_ITEM lines of /ItemName and returns the index of
        // the longest one, measured in chars after marker replacement; a tie keeps the earlier
        // index because the test is strictly greater. If reading fails partway, the index found so
        // far is returned.
        InputStream is=null;
        String tmpstr="";
        int max=0;
        int index=0;
        
            try
            {
                is=getClass().getResourceAsStream("/ItemName");

                for(int i=0;i<NUMBER_OF_ITEM;i++)
                {
                    // Past the end of the stream readLine returns an empty string, so a short file
                    // leaves empty names rather than ending the loop.
                    tmpstr=readLine(is);
                    ItemName[i]=tmpstr;

                    if(tmpstr.length()>max)
                    {
                        max=tmpstr.length();
                        index=i;
                    }
                }
                is.close();
            }
            catch(IOException e)
            {
                //エラーダイアログ表示
                if(showDialog("アイテム名初期化失敗",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
                {
                    //アプリケーション終了要求
                    destroyApp(false);
                    notifyDestroyed();
                }
            }
            return index;
    }

    /***************************************************************************
     *  １行読み込み
     ***************************************************************************/
    private String readLine(InputStream in)
    {
        // Collects the bytes of one line, dropping carriage returns, and decodes them with the
        // platform default encoding through toString; the newline is consumed but not kept.
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try
        {
            int b;
            for(;;)
            {
                b=in.read();
                if(b<0||b=='\n') break;
                else if(b=='\r') continue;
                else
                {
                    //'0'～'4'はマーク文字に置き換える
                    int num="01234".indexOf(b);
                    // indexOf takes b as a char code, so bytes '0' to '4' give 0 to 4 and other
                    // bytes give -1; a byte '2' is replaced by the bytes of MARK_CHAR[2] in the
                    // default encoding, which toString decodes back to that glyph.
                    if(num>=0)
                    {
                        byte[] tmp = MARK_CHAR[num].getBytes();
                        out.write(tmp,0,tmp.length);
                    }
                    else out.write(b);
                }
            }
        }
        catch (IOException e)
        {
            //エラーダイアログ表示
            if(showDialog("readLineエラー",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
            {
                //アプリケーション終了要求
                destroyApp(false);
                notifyDestroyed();
            }
        }
        return out.toString();
    }

    /***************************************************************************
     *  アイテム種別ごとの収集数をセット
     ***************************************************************************/
    private void setItemCount(int index)
    {
        // Recounts one category from storage: it zeroes the count, then adds one for each non-zero
        // byte from ITEM_MIN_LIST to ITEM_MAX_LIST inclusive. For category 1 this scans bytes 562
        // to 624, giving at most 63. If the store fails the count stays at zero.
        RecordStore rs=null;
        byte[] buf=null;
        buf=new byte[SIZE_OF_DATA];
        ItemCount[index]=0;

        try
        {
            rs=RecordStore.openRecordStore(ITEM_CHECK_NAME,true);
            buf=rs.getRecord(1);


            for(int i=ITEM_MIN_LIST[index];i<=ITEM_MAX_LIST[index];i++)
            {
                if(buf[i]!=0)
                    ItemCount[index]++;
            }
            rs.closeRecordStore();
            rs=null;
        }
        catch (RecordStoreException e)
        {
            //エラーダイアログ表示
            if(showDialog("チェックデータロード失敗",""+e,Display.getDisplay(this).getCurrent(),this)==DialogForm.EXIT)
            {
                //アプリケーション終了要求
                destroyApp(false);
                notifyDestroyed();
            }
        }//try end
    }

    /***************************************************************************
     *  画面サイズから背景画像を作成
     ***************************************************************************/
    private void setOffImage(int size)
    {
            // Records the font and builds a new image wide enough for the widest list row and tall
            // enough for the ten category rows plus three lines, clamped up to the screen size
            // before one row is taken off the height.
            Font font=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,size);

            FontSize=size;
            FontHeight = font.getHeight();

            // The widest row is a checked box, a key glyph and the longest name, matching what
            // listrefresh draws.
            int imgWidth = font.stringWidth(
                CHECKBOX_CHAR[1]+" "
                +BUTTON_CHAR[0]+" "
                +ItemName[MaxItemStringIndex]);
            // Example: with FontHeight 12 this is 12 * 13 = 156, which a 320-pixel screen raises
            // to 320.
            int imgHeight = FontHeight*(ITEM_TYPE_NAME.length + 3);

            if(imgWidth<ScreenWidth) imgWidth=ScreenWidth;
            if(imgHeight<ScreenHeight) imgHeight=ScreenHeight;


        // One font height is removed because the title bar covers the top row of the screen, so
        // the example image is 308 pixels tall and exactly fills the area below the title, leaving
        // nothing to scroll vertically.
        OffImage = Image.createImage(imgWidth,imgHeight-FontHeight);
    }

    /***************************************************************************
     *  フォントサイズロード
     ***************************************************************************/
    private int loadFontSize()
    {
        // Byte 1999 lies outside every item range, so storing the font size never changes a
        // category count.
        int state=loadData(1999);
        // Only Font.SIZE_SMALL and Font.SIZE_LARGE are kept. Anything else, including the zero of
        // a fresh record, becomes Font.SIZE_MEDIUM.
        if(state!=Font.SIZE_LARGE&&state!=Font.SIZE_SMALL)
            state=Font.SIZE_MEDIUM;
        return state;
    }

    private void saveFontSize(int state){
        // Goes through the same read-modify-write path as the item flags.
        saveData(1999,state);
    }

    /***************************************************************************
     *  ダイアログ呼び出し
     ***************************************************************************/
    private int showDialog(String label,String message,Displayable back,MIDlet midlet)
    {
        // Blocks the calling thread until the user picks one of the dialog's two commands, waiting
        // on the dialog's own monitor, which its commandAction notifies. The screen passed as back
        // is then made current again and the chosen status returned; callers end the MIDlet on
        // EXIT and otherwise carry on.
        DialogForm dialog= new DialogForm(this,label,message);
        Display.getDisplay(midlet).setCurrent(dialog);
        synchronized(dialog)
        {
            // wait needs the dialog's monitor, hence the synchronized block; commandAction is
            // synchronized on the same object, so its notify wakes this wait.
            try {dialog.wait();}
            catch(InterruptedException e){}
        }
        Display.getDisplay(midlet).setCurrent(back);
        return dialog.getStatus();
    }

    /***************************************************************************
     *    内部クラス
     ***************************************************************************/
    private static class DialogForm extends Form implements CommandListener
    {
        /**
         * NONE is the status before any command; EXIT comes from 終了 and BACK from 強行.
         */
        public static final int NONE=0;
        public static final int EXIT=1;
        public static final int BACK=2;
        private int Status;
        public DialogForm(OiMoriItemChk parent,String label,String message)
        {
            super(label);
            Status=NONE;
            // commandAction switches on getCommandType. The Status values are not command types.
            this.addCommand(new Command("終了",Command.EXIT,1));
            this.addCommand(new Command("強行",Command.BACK,1));
            this.append(message);
            this.setCommandListener(this);
        }
        public int getStatus(){return Status;}
        /**
         * Synchronized so notify holds the monitor showDialog waits on; a command of any other
         * type leaves Status and the waiting thread unchanged.
         */
        public synchronized void commandAction(Command c,Displayable d)
        {
            switch(c.getCommandType())
            {
            case Command.BACK:
                Status=BACK;
                notify();
                break;
            case Command.EXIT:
                Status=EXIT;
                notify();
                break;
            }
        }
    }


    /***************************************************************************
     *  メインの操作画面
     ***************************************************************************/
    static class mypanel extends Canvas implements CommandListener
    {
        private Command w_exit;
        /**
         * w_help and w_back are both BACK commands; setCommand keeps only one of them on the
         * canvas at a time.
         */
        private Command w_back;
        private Command w_help;

        private OiMoriItemChk parent;
        private MIDlet parent_midlet;
        /**
         * Row chosen on the first index (0 to 9), read by the second index screen.
         */
        private int ItemDicIndex;
        /**
         * Which of w_help and w_back is on the canvas; null until the first paint.
         */
        private Command w_shown;
        /**
         * Item indexes for the rows of the current page in catalog mode, refilled from
         * /ItemCatalog on each list paint and read again by listKeyAction for the row a digit
         * toggles.
         */
        private int[] ItemCatalog= new int[10];

        public mypanel(OiMoriItemChk parent, MIDlet parent_midlet)
        {
            super();

            this.parent=parent;
            this.parent_midlet=parent_midlet;

            w_exit= new Command("終了",Command.EXIT,1);
            w_back= new Command("戻る",Command.BACK,1);
            w_help= new Command("HELP",Command.BACK,1);

            super.addCommand(w_exit);
            super.setCommandListener(this);
        }

        /***************************************************************************
         *  再描画(OffImage作成＋描画)
         ***************************************************************************/
        public void paint(Graphics g)
        {
            //OffImageコンテキスト作成
            Graphics OffGraphics = parent.OffImage.getGraphics();

            //グラフィックにクリップを設定
            OffGraphics.setClip(
                parent.ScreenX,
                parent.ScreenY,
                parent.ScreenWidth,
                parent.ScreenHeight);

            //画面描画処理振り分け
            if (parent.DisplayState>=1&&parent.DisplayState<=3)
            {
                // Each handler first clears the image, so only the current screen's content
                // remains; the clip set above keeps all drawing inside the visible window.
                if (parent.DisplayState==1) dicrefresh(OffGraphics);
                else if (parent.DisplayState==2) dic2refresh(OffGraphics);
                else listrefresh(OffGraphics);

                //OffImageをスクリーンに描画
                g.drawImage(parent.OffImage,-parent.ScreenX,-parent.ScreenY+parent.FontHeight,g.TOP|g.LEFT);

                // The title is drawn last, over the screen's first row, as category name, checked
                // count and category total, e.g. 5/63 for category 1.
                setCanvasTitle(g,parent.ITEM_TYPE_NAME[parent.ItemType]+" "
                    +Integer.toString(parent.ItemCount[parent.ItemType])
                    +"/"
                    +Integer.toString(parent.ItemMax-parent.ItemMin+1));
            }
            else
            {
                // Any state outside 1 to 3, including the initial 0, draws the start screen.
                startrefresh(OffGraphics);

                //OffImageをスクリーンに描画
                g.drawImage(parent.OffImage,-parent.ScreenX,-parent.ScreenY+parent.FontHeight,g.TOP|g.LEFT);

                setCanvasTitle(g,"おい森アイテムチェック");
            }
        }

        /***************************************************************************
         *  キー取得
         ***************************************************************************/
        public void keyReleased(int keyCode)
        {
            // The per-screen handler runs first. Scrolling and the font change then follow from
            // the game action of the same key, unless it is a digit, which the screens take.
            int gameAction=(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)?0:getGameAction(keyCode);

            //キー振り分け
            if(parent.DisplayState==1)
            {
                dicKeyAction(keyCode);
            }
            else if(parent.DisplayState==2)
            {
                dic2KeyAction(keyCode);
            }
            else if(parent.DisplayState==3)
            {
                listKeyAction(keyCode);
            }
            else
            {
                startKeyAction(keyCode);
            }

            // UP and LEFT stop at offset 0; DOWN and RIGHT stop once the image's bottom or right
            // edge reaches the window, the vertical bound adding FontHeight because the window
            // starts below the title bar. Example: a 360-pixel image, a 320-pixel screen and
            // FontHeight 30 allow ScreenY up to 360 - 320 + 30 = 70.
            if(gameAction==Canvas.UP&&parent.ScreenY!=0)
            {
                parent.ScreenY-=parent.FontHeight;
                if(parent.ScreenY<0) parent.ScreenY=0;
                super.repaint();
            }
            else if(gameAction==Canvas.DOWN
                &&parent.ScreenY+parent.ScreenHeight<(parent.OffImage.getHeight()+parent.FontHeight))
            {
                parent.ScreenY+=parent.FontHeight;
                if(parent.ScreenY+parent.ScreenHeight>(parent.OffImage.getHeight()+parent.FontHeight))
                    parent.ScreenY=parent.OffImage.getHeight()-parent.ScreenHeight+parent.FontHeight;
                super.repaint();
            }
            else if(gameAction==Canvas.LEFT&&parent.ScreenX!=0)
            {
                parent.ScreenX-=parent.FontHeight;
                if(parent.ScreenX<0) parent.ScreenX=0;
                super.repaint();
            }
            else if(gameAction==Canvas.RIGHT&&parent.ScreenX+parent.ScreenWidth<parent.OffImage.getWidth())
            {
                parent.ScreenX+=parent.FontHeight;
                if(parent.ScreenX+parent.ScreenWidth>parent.OffImage.getWidth())
                    parent.ScreenX=parent.OffImage.getWidth()-parent.ScreenWidth;
                super.repaint();
            }
            else if(gameAction==Canvas.FIRE)
            {
                // The font size cycles small, then medium, then large, then back to small. The
                // choice is stored and the image is rebuilt, since its size depends on the font.
                if(parent.FontSize==Font.SIZE_SMALL)
                {
                    parent.setOffImage(Font.SIZE_MEDIUM);
                    parent.saveFontSize(Font.SIZE_MEDIUM);
                }
                else if(parent.FontSize==Font.SIZE_MEDIUM)
                {
                    parent.setOffImage(Font.SIZE_LARGE);
                    parent.saveFontSize(Font.SIZE_LARGE);
                }
                else
                {
                    parent.setOffImage(Font.SIZE_SMALL);
                    parent.saveFontSize(Font.SIZE_SMALL);
                }                
                // The new image may be smaller than the old offset allows, so the window goes back
                // to the top-left.
                parent.ScreenX=0;
                parent.ScreenY=0;
                super.repaint();
            }
        }

        /***************************************************************************
         *  メニューコマンド処理
         ***************************************************************************/
        public void commandAction(Command comm, Displayable dis)
        {
            if(comm==w_exit)
            {  //終了
                parent.destroyApp(false);
                parent.notifyDestroyed();
            }
            else if(comm==w_back)
            {  //戻る
                if(parent.DisplayState>0)
                {
                    // Catalog mode reaches the list straight from the start screen, so back
                    // returns there; category 7 skips the second index, so its list goes back to
                    // the first; otherwise back steps one screen toward 0.
                    if(parent.DisplayState==3&&parent.Iscatalog)
                        parent.DisplayState=0;
                    else if(parent.DisplayState==3&&parent.ItemType==7)
                        parent.DisplayState=1;
                    else
                        parent.DisplayState--;
                    parent.ScreenX=0;
                    parent.ScreenY=0;
                    super.repaint();
                }
            }
            else if(comm==w_help)
            {
                // A FOREVER timeout keeps the alert up until the user dismisses it, after which
                // the canvas that was current is shown again.
                Alert alt= new Alert("HELP",HELP_STRING,null,AlertType.INFO);
                alt.setTimeout(Alert.FOREVER);
                Display.getDisplay(parent_midlet).setCurrent(alt);
            }
        }

        /***************************************************************************
         *  Canvasタイトル描画
         ***************************************************************************/
        public void setCanvasTitle(Graphics g,String title)
        {
            // Draws on the screen Graphics, not the off-screen image, so the title stays fixed
            // while the page scrolls beneath it; the band is FontHeight tall, the row setOffImage
            // left out of the image height.
            g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,parent.FontSize));
            g.setColor(0x0000FF);
            g.fillRect(0,0,parent.ScreenWidth,parent.FontHeight);
            g.setColor(0xFFFFFF);
            g.drawString(title,parent.ScreenWidth>>1,0,g.TOP|g.HCENTER);
            g.setColor(0);
        }

        /***************************************************************************
         *  コマンド切替(removeCommandは無いコマンドでも再描画を呼ぶので、切替時だけ行う)
         ***************************************************************************/
        private void setCommand(Command add,Command remove)
        {
            // paint calls this on every repaint, so after the first paint of a screen the early
            // return skips the swap and the repaint it would cause. On the first call w_shown is
            // null and the absent command is removed anyway.
            if(w_shown==add) return;
            super.removeCommand(remove);
            super.addCommand(add);
            w_shown=add;
        }

        /***************************************************************************
         *  起動画面関係
         ***************************************************************************/
        //起動画面でのキー操作
        private void startKeyAction(int keyCode)
        {
            // Digit key codes are their character codes, so KEY_NUM1 to KEY_NUM9 give 0 to 8 and
            // KEY_NUM0 is set to 9; every screen uses this layout, and it is the order of the
            // BUTTON_CHAR labels.
            int numkey = keyCode-KEY_NUM1;
            if(keyCode==KEY_NUM0) numkey=9;
            //メモ:*(42),#(35)
            //数字キーが押されたら
            if(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)
            {
                //押されたボタンがある程度意味したもんかどうかチェック
                if(numkey<parent.ITEM_TYPE_NAME.length)
                {
                    // Every digit is accepted here since there are ten categories; the list starts
                    // at the category's first item, opened directly in catalog mode and through
                    // the first index otherwise.
                    parent.ItemType=numkey;
                    parent.ItemMin=parent.ITEM_MIN_LIST[numkey];
                    parent.ItemMax=parent.ITEM_MAX_LIST[numkey];
                    parent.ItemIndex=parent.ItemMin;
                    parent.DisplayState=((parent.Iscatalog)?3:1);
                    parent.ScreenX=0;
                    parent.ScreenY=0;
                    super.repaint();
                }
            }
            else if((keyCode==KEY_STAR&&parent.Iscatalog)||(keyCode==KEY_POUND&&!parent.Iscatalog))
            {
                // * selects index order only while catalog order is on and # only while it is off,
                // so pressing the key of the current order does nothing.
                parent.Iscatalog=(keyCode==KEY_POUND);
                parent.ScreenX=0;
                // If the image bottom is below the window, scroll to it, where the two order lines
                // are drawn, so the changed mark is visible.
                if(parent.ScreenY+parent.ScreenHeight<(parent.OffImage.getHeight()+parent.FontHeight))
                    parent.ScreenY=parent.OffImage.getHeight()-parent.ScreenHeight+parent.FontHeight;
                super.repaint();
            }
        }

        //起動画面グラフィック描画
        private void startrefresh(Graphics g)
        {
            // Commands are swapped when the screen changes: HELP on the start screen, 戻る on the others.
            setCommand(w_help,w_back);
            // clearOffImage also sets the font that every drawString below uses.
            clearOffImage(g);

            int pos_y=0;
            for(int i=0;i<parent.ITEM_TYPE_NAME.length;i++)
            {
                // Each line shows the key glyph, category name and checked/total, so key 2 shows
                // 壁紙 with n/63.
                g.drawString(parent.BUTTON_CHAR[i]+" "
                    +parent.ITEM_TYPE_NAME[i]+" "
                    +Integer.toString(parent.ItemCount[i])
                    +"/"
                    +Integer.toString(parent.ITEM_MAX_LIST[i]-parent.ITEM_MIN_LIST[i]+1),
                    0,pos_y,g.TOP|g.LEFT);
                pos_y+=parent.FontHeight;
            }

            // Both order lines are anchored by their bottom edge: the first ends one font height
            // above the image bottom and the second at the bottom itself, keeping them at the end
            // of the page whatever its height.
            pos_y=parent.OffImage.getHeight()-parent.FontHeight;
            // The selected mark, RADIOBUTTON_CHAR[1], goes on the index-order line when Iscatalog
            // is false and on the catalog line otherwise.
            g.drawString(parent.RADIOBUTTON_CHAR[(parent.Iscatalog)?0:1]+" "+"＊ あいうえお順",0,pos_y,g.BOTTOM|g.LEFT);
            pos_y+=parent.FontHeight;
            g.drawString(parent.RADIOBUTTON_CHAR[(parent.Iscatalog)?1:0]+" "+"＃ カタログ順",0,pos_y,g.BOTTOM|g.LEFT);
        }

        /***************************************************************************
         *  アイテム辞書関係
         ***************************************************************************/
        //アイテム辞書でのキー操作
        private void dicKeyAction(int keyCode)
        {
            int numkey = keyCode-KEY_NUM1;
            if(keyCode==KEY_NUM0) numkey=9;

            //数字キーが押されたら
            if(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)
            {
                // Category 7 has seven groups, so keys 1 to 7 open its list at ITEM_DIC[7][numkey]
                // and keys 8, 9 and 0 do nothing; key 3 starts the list at item 1236.
                if(parent.ItemType==7)
                {
                    if(numkey<parent.ITEM_DIC[parent.ItemType].length)
                    {
                        parent.ItemIndex=parent.ITEM_DIC[parent.ItemType][numkey];
                        parent.DisplayState=3;
                        parent.ScreenX=0;
                        parent.ScreenY=0;
                        super.repaint();
                    }
                }
                else
                {
                    // Other categories accept every digit as one of ten rows; key 0 picks row 9,
                    // the last label in DIC_INDEX.
                    this.ItemDicIndex=numkey;
                    parent.DisplayState=2;
                    parent.ScreenX=0;
                    parent.ScreenY=0;
                    super.repaint();
                }
            }
        }

        //アイテム辞書グラフィック描画
        private void dicrefresh(Graphics g)
        {
            // Ten row labels for keys 1 to 9 and 0, matching the rows of DIC2_INDEX.
            String[] DIC_INDEX={"あ","か","さ","た","な","は","ま","や","ら","わ/英数字",};
            // Seven group labels used only for category 7, in the order of its ITEM_DIC entries.
            String[] CATA_INDEX={"チビ","デカ","デブ","ナミ","ノッポ","プチ","ヤセ"};

            setCommand(w_back,w_help);
            clearOffImage(g);

            int pos_y=0;
            if(parent.ItemType==7)
            {
                for(int i=0;i<CATA_INDEX.length;i++)
                {
                    g.drawString(parent.BUTTON_CHAR[i]+" "
                        +CATA_INDEX[i],0,pos_y,g.TOP|g.LEFT);
                    pos_y+=parent.FontHeight;
                }
            }
            else
            {
                for(int i=0;i<DIC_INDEX.length;i++)
                {
                    g.drawString(parent.BUTTON_CHAR[i]+" "+DIC_INDEX[i],0,pos_y,g.TOP|g.LEFT);
                    pos_y+=parent.FontHeight;
                }
            }
        }

        /***************************************************************************
         *  アイテム辞書２関係
         ***************************************************************************/
        //アイテム辞書２でのキー操作
        private void dic2KeyAction(int keyCode)
        {
            // Only key codes KEY_NUM1 to KEY_NUM5 give 0 to 4 and act. The start item is
            // ITEM_DIC[type][row*5 + column]: for category 0, row 1 and key 2 this is entry 6,
            // item 122.
            int numkey = keyCode-KEY_NUM1;
            if(keyCode==KEY_NUM0) numkey=9;

            //数字キーが押されたら
            if(numkey>=0&&numkey<5)
            {
                //押されたボタンがある程度意味したもんかどうかチェック
                parent.ItemIndex=parent.ITEM_DIC[parent.ItemType][ItemDicIndex*5+numkey];
                // Blank cells of DIC2_INDEX share a start with a neighbouring cell, e.g. for
                // category 0 the や row holds 461, 461, 465, 465, 480. The list is not limited to
                // the chosen syllable; paging continues up to ItemMax.
                parent.DisplayState=3;
                parent.ScreenX=0;
                parent.ScreenY=0;
                super.repaint();
            }
        }

        //アイテム辞書２グラフィック描画
        private void dic2refresh(Graphics g)
        {
            // Five cells per row of the first index; cell [row][col] belongs to ITEM_DIC entry
            // row*5+col.
            String[][] DIC2_INDEX=
            {
                {"あ","い","う","え","お"},
                {"か","き","く","け","こ"},
                {"さ","し","す","せ","そ"},
                {"た","ち","つ","て","と"},
                {"な","に","ぬ","ね","の"},
                {"は","ひ","ふ","へ","ほ"},
                {"ま","み","む","め","も"},
                {"や"," ","ゆ"," ","よ"},
                {"ら","り","る","れ","ろ"},
                {"わ","英数字"," "," "," "},
            };

            setCommand(w_back,w_help);
            clearOffImage(g);

            int pos_y=0;
            // Only five lines are drawn, one per accepted key.
            for(int i=0;i<5;i++)
            {
                g.drawString(parent.BUTTON_CHAR[i]+" "+DIC2_INDEX[ItemDicIndex][i],0,pos_y,g.TOP|g.LEFT);
                pos_y+=parent.FontHeight;
            }
        }

        /***************************************************************************
         *  アイテムリスト関係
         ***************************************************************************/
        //アイテムリストでのキー操作
        public void listKeyAction(int keyCode)
        {
            // A digit toggles the flag of row numkey on the current page: the byte is read,
            // written back as 1 if it was 0 and as 0 otherwise, and the category count moved by
            // one the same way.
            int numkey = keyCode-KEY_NUM1;
            if(keyCode==KEY_NUM0) numkey=9;

            //数字キーが押されたら
            if(keyCode>=KEY_NUM0&&keyCode<=KEY_NUM9)
            {
                //押されたボタンがある程度意味したもんかどうかチェック
                if((parent.ItemIndex+numkey)<=parent.ItemMax)
                {
                    // In catalog mode the stored index comes from ItemCatalog, filled by the last
                    // paint, instead of the page position; the range test above still uses the
                    // page position.
                    int index=parent.ItemIndex+numkey;
                    if(parent.Iscatalog)
                        index=ItemCatalog[numkey];

                    // Any non-zero byte counts as checked and is cleared to 0.
                    if(parent.loadData(index)==0)
                    {
                        parent.saveData(index,1);
                        parent.ItemCount[parent.ItemType]++;
                    }
                    else
                    {
                        parent.saveData(index,0);
                        parent.ItemCount[parent.ItemType]--;
                    }

                    parent.ScreenX=0;
                    // Row numkey spans image pixels FontHeight*numkey to FontHeight*(numkey+1),
                    // and the window shows ScreenHeight - FontHeight pixels from ScreenY. A row
                    // whose bottom is below the window gets its bottom aligned to the window's,
                    // then a row whose top is above gets its top aligned. Example: FontHeight 12,
                    // ScreenHeight 60, key 0: 60 < 132, so ScreenY becomes 72 and the row at 108
                    // to 120 ends the window.
                    if(parent.ScreenY+parent.ScreenHeight<parent.FontHeight*(numkey+2))
                        parent.ScreenY=parent.FontHeight*(numkey+2)-parent.ScreenHeight;
                    if(parent.ScreenY>parent.FontHeight*numkey)
                        parent.ScreenY=parent.FontHeight*numkey;

                    super.repaint();
                }
            }
            else if(keyCode==KEY_POUND) //##
            {
                // The next page opens only if its first row is still in the category; the page
                // start moves by exactly ten.
                if(parent.ItemIndex+10<=parent.ItemMax)
                {
                    parent.ItemIndex+=10;
                    parent.ScreenX=0;
                    parent.ScreenY=0;
                    super.repaint();
                }
            }
            else if(keyCode==KEY_STAR) //**
            {
                if(parent.ItemIndex!=parent.ItemMin)
                {
                    // The previous page moves back ten but stops at ItemMin, so a page that began
                    // at an index entry fewer than ten past ItemMin goes to ItemMin.
                    parent.ItemIndex-=10;
                    if(parent.ItemIndex<parent.ItemMin)
                        parent.ItemIndex=parent.ItemMin;
                    parent.ScreenX=0;
                    parent.ScreenY=0;
                    super.repaint();
                }
            }
        }

        //アイテムリストグラフィック描画
        private void listrefresh(Graphics g)
        {
            setCommand(w_back,w_help);
            clearOffImage(g);

            // Catalog numbers are reloaded for the current page on every paint, and listKeyAction
            // relies on this having run for the page on screen.
            if(parent.Iscatalog)
                loadCatalogNumber();

            int pos_y=0;
            for(int i=0;i<10;i++)
            {
                // The last page can be short: rows stop at ItemMax.
                if(parent.ItemIndex+i>parent.ItemMax) break;

                int index=parent.ItemIndex+i;
                if(parent.Iscatalog)
                    index=ItemCatalog[i];

                // Each row reads its flag from storage through loadData, so one page paint opens
                // the record store up to ten times.
                g.drawString(parent.CHECKBOX_CHAR[parent.loadData(index)==0?0:1]+" "
                    +parent.BUTTON_CHAR[i]+" "
                    +parent.ItemName[index]
                    ,0,pos_y,g.TOP|g.LEFT);
                pos_y+=parent.FontHeight;
            }
            // The paging hint is bottom-anchored at the image's bottom edge, so it sits on the
            // last visible row when the image fits the screen.
            g.drawString("[＊ 前へ]  [＃ 次へ]",parent.ScreenWidth>>1,parent.OffImage.getHeight(),g.BOTTOM|g.HCENTER);
        }

        //カタログナンバーファイルからのロード
        private void loadCatalogNumber()
        {
            // /ItemCatalog holds two bytes per list position, high byte first, giving the item
            // index shown at that position. Skipping ItemIndex*2 bytes reaches the current page,
            // e.g. ItemIndex 562 skips 1124 bytes, and bytes 0x02, 0x40 then give item 576. The
            // resource is opened and read from its start on every call.
            InputStream is=null;
            int skip=parent.ItemIndex<<1;//(それ以前を飛ばす)
            int ret1=0,ret2=0;

            try
            {
                is=getClass().getResourceAsStream("/ItemCatalog");
                for(int i=0;i<skip;i++)
                    is.read();
                for(int i=0;i<10;i++)
                {
                    if(parent.ItemIndex+i>parent.ItemMax) break;

                    //1項目取得(上位バイト、下位バイトの順)
                    ret1=is.read();
                    ret2=is.read();
                    // Only rows that exist on the page are filled; the remaining entries keep
                    // older values, which listrefresh and listKeyAction do not reach because they
                    // apply the same ItemMax bound.
                    ItemCatalog[i]=(ret1<<8)+ret2;
                }
                is.close();
            }
            catch(IOException e)
            {
                //エラーダイアログ表示
                if(parent.showDialog("カタログナンバ初期化失敗",""+e,this,parent_midlet)==DialogForm.EXIT)
                {
                    //アプリケーション終了要求
                    parent.destroyApp(false);
                    parent.notifyDestroyed();
                }
            }
        }

        /***************************************************************************
         *  イメージデータクリア
         ***************************************************************************/
        private void clearOffImage(Graphics g)
        {
            // Sets the font that later drawString calls on this Graphics use, then fills the image
            // white; the clip set in paint limits the fill to the visible window.
            g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,parent.FontSize));
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,parent.OffImage.getWidth(),parent.OffImage.getHeight());
            g.setColor(0);
        }
    }


    /***************************************************************************
     *    起動画面
     ***************************************************************************/
    static class startCanvas extends Canvas implements CommandListener
    {
        private Command w_exit;
        private MIDlet parent_midlet;
        private OiMoriItemChk parent;

        public startCanvas(OiMoriItemChk parent,MIDlet parent_midlet)
        {
            super();
            this.parent_midlet=parent_midlet;
            this.parent=parent;
            // The screen size is read here because the MIDlet constructor calls setOffImage while
            // this splash is showing, before the main canvas exists.
            parent.ScreenWidth=super.getWidth();
            parent.ScreenHeight=super.getHeight();
            w_exit= new Command("終了",Command.EXIT,1);
            super.addCommand(w_exit);
            super.setCommandListener(this);
        }
        /**
         * Drawn with the Graphics default font, independent of the stored font size, with a title
         * band one default-font line tall.
         */
        public void paint(Graphics g)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0,0,super.getWidth(),super.getHeight());
            g.setColor(0x0000FF);
            g.fillRect(0,0,super.getWidth(),g.getFont().getHeight());
            g.setColor(0xFFFFFF);
            g.drawString("おい森アイテムチェック",super.getWidth()>>1,0,g.TOP|g.HCENTER);
            g.setColor(0);
            g.drawString("起動中…",super.getWidth()>>1,g.getFont().getHeight(),g.TOP|g.HCENTER);
        }
        public void commandAction(Command comm, Displayable dis)
        {
            if(comm==w_exit)
            {  //終了
                parent.destroyApp(false);
                parent.notifyDestroyed();
            }
        }
    }

}
