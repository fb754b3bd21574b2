/*
 * Loads localized strings and text resources, and draws text with either a bitmap font (font index
 * 0, WholeGame.fontGraphic) or a system font (index 1). String lookups go through getHashedString,
 * which checks an in-memory cache first and on a miss scans the binary resource with getString.
 * The static drawing helpers share the static font and iFontHeight, so initFont has to run before
 * any system-font measuring or drawing; until then font is null. Every text loader reads raw
 * characters and then re-decodes them with fromUTF8.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Texts
{
	

	/**
	 * Filled by the one-argument loadTextResource with the decoded resource text; the other
	 * loaders take their own buffer parameter instead.
	 */
	public StringBuffer			stringBuffer	= new StringBuffer();
	
	/**
	 * getString reads this resource as an int entry count followed by that many readUTF key/value
	 * pairs.
	 */
	public static final String  STRING_BIN = "/text.csr";
	
	
	
	

	/**
	 * These ids are string keys matched with equals against the keys stored in STRING_BIN, and are
	 * passed to getHashedString.
	 */
	static final String IDS_MENU							= "0";
	static final String IDS_LSCORE							= "1";
	static final String IDS_LCOMPLETED						= "2";
	static final String IDS_LBUBBLES						= "3";
	static final String IDS_LFISHES							= "4";
	static final String IDS_LTIME							= "5";
	static final String IDS_LMEDAL							= "6";
	static final String IDS_TOTAL_SCORE						= "7";
	static final String IDS_BONUS_FT						= "8";
	static final String IDS_BONUS_TIME						= "9";
	static final String IDS_PSCORE							= "10";
	static final String IDS_BUBBLES							= "11";
	static final String IDS_PTIME							= "12";
	static final String IDS_TBUBBLES						= "13";
	static final String IDS_TTIME							= "14";
	static final String IDS_GAMES_PLAYED					= "15";
	static final String IDS_TSCORE							= "16";
	static final String IDS_TOTSCORE						= "17";
	static final String IDS_ASCORE							= "18";
	static final String IDS_COMPLETED_AT					= "19";
	static final String IDS_AC_LOCKED						= "20";
	static final String IDS_NOT_PLAYED						= "21";
	static final String IDS_NEW_GAME						= "22";
	static final String IDS_MAP								= "23";
	static final String IDS_CONTINUE						= "24";
	static final String IDS_OPTIONS							= "25";
	static final String IDS_INSTRUCTIONS					= "26";
	static final String IDS_CREDITS							= "27";
	static final String IDS_ABOUT							= "28";
	static final String IDS_HIGHSCORE						= "29";
	static final String IDS_QUIT							= "30";
	static final String IDS_RESTART							= "31";
	static final String IDS_STATS_ARCADE					= "32";
	static final String IDS_STATS_STORY						= "33";
	static final String IDS_RESET							= "34";
	static final String IDS_ACHIEVEMENTS					= "35";
	static final String IDS_AC_UNLOCKED						= "36";
	static final String IDS_STORY_MODE						= "37";
	static final String IDS_ARCADE_MODE						= "38";
	static final String IDS_PROFILE							= "39";
	static final String IDS_VIBRATION						= "40";
	static final String IDS_MUSIC							= "41";
	static final String IDS_MUSIC_VOL						= "42";
	static final String IDS_SOUNDS							= "43";
	static final String IDS_SOUNDS_VOL						= "44";
	static final String IDS_SAVE							= "45";
	static final String IDS_BACK							= "46";
	static final String IDS_OPT_ON							= "47";
	static final String IDS_OPT_OFF							= "48";
	static final String IDS_TOPSCORE						= "49";
	static final String IDS_SEND							= "50";
	static final String IDS_SENDING							= "51";
	static final String IDS_ENTERNAME						= "52";
	static final String IDS_LEVELCOMPL						= "53";
	static final String IDS_LEVELFAILED						= "54";
	static final String IDS_GAMEOVER						= "55";
	static final String IDS_GAMECOMPLETED					= "56";
	static final String IDS_ASKMUSIC						= "57";
	static final String IDS_YES								= "58";
	static final String IDS_NO								= "59";
	static final String IDS_PLAY							= "60";


	
	static final String	IDS_SC_SEND							= "61";
	static final String	IDS_SC_ENTERPASS				    = "62";
	static final String	IDS_SC_ENTERNAME					= "63";
	static final String	IDS_SC_OK							= "64";
	static final String	IDS_SC_CLEAR						= "65";	
	
	static final String IDS_SC_ENTER_PASS_FOR_USERNAME      = "66";
	static final String IDS_SC_VERIFYING_USER_PASS          = "67";
	static final String IDS_SC_CANNOT_CONNECT_TO_SRV        = "68";
	static final String IDS_SC_WRONG_PASSWORD               = "69";
	static final String IDS_SC_SENDING_SCORE                = "70";
	static final String IDS_SC_SYNCHRONIZE                  = "71";

	static final String IDS_BUY_GAME                        = "72";
	static final String IDS_BUY_GAME_TEXT                   = "73";
	static final String IDS_SC_SYNCHRONIZING                = "74";
	
	static final int    MODE_EDIT_LENGTH                    = 8;
	static final int    TABLE_COUNT                         = 9;
	static final int    TABLE_LOCAL_COUNT                   = 3;
	
	static final int MODE_NONE					= -1;
	static final int MODE_GET_NAME				= 0;
	static final int MODE_GET_NAME_PASS			= 1;
	static final int MODE_SHOW_SCORES     	    = 2;
	static final int MODE_VERIFY_ACCOUNT      	= 3;
    static final int MODE_ENTER_PASS_DLG        = 4;
    static final int MODE_SENDING_SCORE         = 5;
    static final int MODE_ERROR_CONNECT         = 6;
    static final int MODE_WRONG_PASS            = 7;
    
    static final int MODE_SYNCHRO               = 8;
    
	static final int EDIT_NAME                  = 0;
    static final int EDIT_PASS                  = 1;
	
    

	/**
	 * These are int indices, separate from the IDS_ string keys that the string resource is
	 * searched by.
	 */
	static final int STRING_ENTER_NAME 			    = 0;
	static final int STRING_ENTER_PASS             	= 1;
	static final int STRING_OK                      = 2;
	static final int STRING_CLEAR                   = 3;
	static final int STRING_SEND                    = 4;
	static final int STRING_ENTER_PASS_FOR_USERNAME = 5;
	static final int STRING_VERIFYING_USER_PASS		= 6;
	static final int STRING_CANNOT_CONNECT_TO_SRV	= 7;
	static final int STRING_WRONG_PASSWORD			= 8;
	static final int STRING_SENDING_SCORE			= 9;
	static final int STRING_BACK			        = 10;
	static final int STRING_SYNCHRONIZE			    = 11;
	static final int STRING_SYNCHRONIZING			= 12;
	static final int STRING_DEMO_TEXT			    = 13;
    
    

	/**
	 * Holds the system font chosen by setFontSize; it is null until initFont runs.
	 */
	static Font font = null;
	static Font fontMedium = null;
	static Font fontSmall = null;
	
	/**
	 * Cached height of the current system font; the button helpers use it to place text at the
	 * bottom of the screen.
	 */
	static int iFontHeight;

	/**
	 * Creates both system fonts once and starts with the small one, which also fills iFontHeight.
	 */
	static final void initFont( )
	{
	    fontMedium = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
	    fontSmall  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		setFontSize(Font.SIZE_SMALL);
	}

	static final void setFontSize(int size)
	{
		// Any size other than medium or small keeps the previous font, but the height is still
		// read from it.
		switch(size)
		{
		case Font.SIZE_MEDIUM:
        	font = fontMedium;
			break;
		case Font.SIZE_SMALL:
	        font = fontSmall;
			break;
        default:    
            break;
		}
		iFontHeight = font.getHeight();
	}

    /**
     * Index 0 measures the upper-cased text in the bitmap font, and index 1 measures it in the
     * system font; any other index returns 0.
     */
    final static int strWidth(final String str, int iNbFnt) {
        int w = 0;
        if( iNbFnt == 0 )
           w = WholeGame.fontGraphic.GetTextWidth(str.toUpperCase() ) ;

        if( iNbFnt == 1 )
           w = font.stringWidth( str );

        return w;
    }
   
  	// draw a string at a certain location
  	final static void drawStr(final String str, int posx, int posy, final Graphics graphics, int iFont)
  	{
        // Both branches treat posy as the bottom of the text: the bitmap font is drawn its own
        // height higher, and the system font is anchored BOTTOM|LEFT. The text is upper-cased here
        // to match the way strWidth measures it.
        if( iFont == 0 )
           WholeGame.fontGraphic.DrawText(graphics, posx, posy - WholeGame.fontGraphic.iHeight, str.toUpperCase());

        if( iFont == 1 )
        {
            graphics.setFont(font);
             graphics.drawString(str, posx, posy, Graphics.BOTTOM | Graphics.LEFT);
        }
   }

    // draw a string horizontally centered at a given y position
 	final static void drawCenterString(final String s, int y, final Graphics g, final Canvas c, int iNbFont)
 	{
         // Centers within the clip rectangle: with clip x 0, clip width 176 and a 50 px string, x
         // = 0 + (176 - 50) / 2 = 63.
         int x = g.getClipX() + (g.getClipWidth() - strWidth(s, iNbFont))/2;
         
         drawStr( s, x, y, g , iNbFont);
 	}

	// draw a string horizontally centered at a given y position
	final static void drawCenterString2(final String s, int y, final Graphics g, final Canvas c)
	{
		// Centers on the canvas width, adding clip x before halving and always using the bitmap
		// font: with clip x 10, canvas width 240 and 40 px text, x = (10 + 240 - 40) / 2 = 105.
		int x = (g.getClipX() + c.getWidth() - strWidth(s, 0)) / 2;
		drawStr(s, x, y, g , 0);
	}
	
    final static void drawLeftString(final String s, int y, final Graphics g, final Canvas c, int iNbFont)
    {
        // A negative clip x is raised to 0, so the 3 px left margin is measured from the screen
        // edge.
        int iLeftS = g.getClipX();
        if( iLeftS < 0)
            iLeftS = 0;
        
        drawStr(s, iLeftS+3, y, g, iNbFont);
    }

    final static void drawLeftButton(final String s, final Graphics g, final Canvas c)
    {
        // y is GameDef._HEIGHT minus the system font height minus 1, even though the text is drawn
        // in the bitmap font.
        drawLeftString(s, GameDef._HEIGHT - iFontHeight -1, g, c, 0);
    }
	
	final static void drawRightString(final String s, int y, final Graphics g, final Canvas c, int iNbFont)
	{
		// Right-aligns with a 3 px margin: clip x 0, width 176 and a 50 px string give x = 176 -
		// 50 - 3 = 123.
		int x = g.getClipX() + (g.getClipWidth() - strWidth(s, iNbFont)) - 3;

		drawStr(s, x, y, g, iNbFont);
	}

    final static void drawRightButton(final String s, final Graphics g, final Canvas c)
    {
        drawRightString(s, GameDef._HEIGHT - iFontHeight -1, g, c, 0);
    }
    
  
   /**
    * Glyph order in the strip image; a character's index here selects its cell.
    */
   static String NUMBERS = "0123456789:O";
   final static void drawNumbers( final Graphics g , final Image imgFont , final String string ,
   int x, int y )
   {
   	if( imgFont == null )
   	  return;
   	  
  	if( string == null )
  	  return;
 
 	 // Each cell is the image width divided by the 12 glyphs, so a 120 px strip gives 10 px cells.
 	 int fntWidth = imgFont.getWidth() / NUMBERS.length();
  	 int fntHeight = imgFont.getHeight();
 
  	 for( int loop = 0; loop < string.length(); loop++ )
  	 {
	  	 int index = NUMBERS.indexOf( string.charAt( loop ) );
	
		 // The clip exposes one cell, and the strip is shifted left so that the wanted glyph lands
		 // in it: for '3' with 10 px cells, the image is drawn at x - 30. The clip is left on the
		 // last cell, so callers need to reset it afterwards.
		 g.setClip( x, y, fntWidth, fntHeight );
		 int xxMove = fntWidth *index;
		 g.drawImage( imgFont, x - xxMove , y , Graphics.TOP | Graphics.LEFT );
		 // Each following glyph starts one cell width plus a 1 px gap further right.
		 x  += fntWidth + 1;
	  }
   }
   
    
    /**
     * Converts a UTF-8 byte array to 
     * A String object.
     */
    String fromUTF8(byte[] bytes)
    {
        // The char array is sized to the byte count, an upper bound because every character uses
        // at least one byte; count tracks how many characters were really produced.
        int length = bytes.length, ch;
        char[] chars = new char[length];
        int count = 0, charCode;
        for (int i = 0; i < length; i++)
        {
            // Masks the byte so that bytes of 0x80 and above compare as 128 to 255 rather than as
            // negative values.
            ch = bytes[i] & 0xff;
            if (ch >= 128)
            {
                // A lead byte below 224 is decoded as a two-byte sequence: C3 A9 gives (3 << 6) |
                // 0x29 = 0xE9. Otherwise three bytes are combined from 4 + 6 + 6 bits. Input that
                // ends partway through a sequence indexes past the array and throws.
                if (ch < 224)
                   charCode = ((ch & 0x1f) << 6) | ((bytes[++i]) & 0x3f);
                else
                {
                    charCode =  (ch & 0xf) << 12;
                    charCode |= ((bytes[++i]) & 0x3f) << 6;
                    charCode |= (bytes[++i]) & 0x3f;
                    // do not add byte order mark (BOM) returned by the resource stream (3 bytes = 0xEFBBBF)
                    if (charCode == 65279)
                       continue;
                }
            }
            else
               charCode = ch;
            chars[count++] = (char) charCode;
        }
        return new String(chars, 0, count);
    }	

    
	/**
	 * Reads the resource through InputStreamReader with the default encoding, then turns the text
	 * back into bytes with the default encoding and decodes them as UTF-8. The result therefore
	 * depends on that encoding both times.
	 */
	final boolean loadTextResource(String resName)
    {
	    Debug.trace("loadTextResource() - in");
	    boolean loaded = false;

	    stringBuffer.setLength(0);
	  	try
		{
	  		InputStream is = getClass().getResourceAsStream(resName);
	  		InputStreamReader isr = new InputStreamReader(is);
	        int ch;
	        for(ch = isr.read(); ch != -1; ch = isr.read())
	            stringBuffer.append((char)ch);
	        is = null;
	        isr = null;
	        loaded = true;

			System.gc();
		}
	  	catch (Throwable t)
	    {
	      	// If an exception occurs, whatever text was read so far is still converted below, and
	      	// the method returns false.
	      	Debug.trace("loadTextResource exception : " + t.toString());
	    }

	    String tmpString = fromUTF8(stringBuffer.toString().getBytes());
	    stringBuffer.setLength(0);
	    stringBuffer.append(tmpString);
	    tmpString = null;
	    System.gc();
        
        System.out.println( "loadTextResource() - out" );
	    return loaded;
    }
    
	
	/**
	 * The parameter hides the field of the same name. A null lookup result is appended as the text
	 * "null" by StringBuffer.append.
	 */
	final void loadTextFromRes(String sID, StringBuffer stringBuffer)
    {
	    stringBuffer.setLength(0);
	    stringBuffer.append(getHashedString(sID));
		System.gc();
    }

    
    /**
     * Works like the one-argument loader, but resolves the resource against Common._class,
     * collects garbage through Common.garbageCollect, and fills the caller's buffer.
     */
    final boolean loadTextResource(String resName, StringBuffer stringBuffer)
	{
		Debug.trace("loadTextResource() - in");
        
        System.out.println( "resName: " + resName );
		boolean loaded = false;

		stringBuffer.setLength(0);
		try
		{
			InputStream is = Common._class.getResourceAsStream(resName);
			InputStreamReader isr = new InputStreamReader(is);
			int ch;
			for(ch = isr.read(); ch != -1; ch = isr.read())
				stringBuffer.append((char)ch);
			is = null;
			isr = null;
			loaded = true;

			Common.garbageCollect();
		}
		catch (Throwable t)
		{
			Debug.trace("loadTextResource exception : " + t.toString());
		}

		String tmpString = fromUTF8(stringBuffer.toString().getBytes());
		stringBuffer.setLength(0);
		stringBuffer.append(tmpString);
		tmpString = null;
		Common.garbageCollect();
		Debug.trace("loadTextResource() - out");
		return loaded;
	}
    
    
    
    
    
    
    
    
	/**
	 * Maps each id to its trimmed value; entries are only ever added.
	 */
	final Hashtable hashedStrings = new Hashtable();

    /**
     * Opens the resource again on every call and scans entries in order, returning the first
     * matching value, trimmed. It returns null when no key matches or when reading fails.
     */
    final String getString(String id) {
        InputStream is = null;
        DataInputStream dis = null;

        try {
            is = getClass().getResourceAsStream(STRING_BIN);
            dis = new DataInputStream(is);

            for (int i = dis.readInt() ; i > 0 ; --i) {
                String key = dis.readUTF();
                String value = dis.readUTF();

                if (key.equals(id))
                    return value.trim();
            }
        } catch (Throwable t) {
            System.out.println("ERROR executing getString: " + t.toString());
        } finally {
            // The finally block also runs when a match returns early, so the stream is closed on
            // every path once it has been opened.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {

                }
            }
        }
        
        System.out.println("WARNING getString("+id+") returns null!");
        return null;
    }

    /**
     * An id that is not found is never cached, so each later lookup of it scans the whole resource
     * again.
     */
    final String getHashedString(String id) {
        if (hashedStrings.containsKey(id))
            return (String)hashedStrings.get(id);

        String value = getString(id);

        // Hashtable does not accept null values
        if (value != null)
            hashedStrings.put(id, value);
        return value;
    }
    


} // class Texts
