/*
 * Runs the title menu and its sub-screens on a 128x128 full-screen canvas. The constructor loads
 * fonts, sound and images, makes sure the best-time store "a" exists, and starts a thread whose
 * run loop animates the menu arrows and scrolls text panels. Key events change screenState, and
 * both paint and run branch on it. Choosing a game builds a PlayCanvas and calls releaseResources,
 * whose stopped flag ends the loop and blanks paint.
 */
package selsavan;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SelsavanCanvas extends FullCanvas implements Runnable{
  private Thread thread=null;
  private Display display=null;
  private GameMidlet midlet=null;
  private byte stopped;
  private byte hasSaveIcon;
  private byte animTick;
  private Sound music=null;
  private Image panelImage=null;
  private short[] titleImage;
  private short[] arrowImage;
  private short[] bannerImage;
  private short[] saveIcon;
  /**
   * selectedLevelX is the grid column (0..4) and selectedLevelY is the row (0..1). paint draws
   * grid rows as screen columns, so the left and right keys change selectedLevelY.
   */
  private byte selectedLevelX;
  private byte selectedLevelY;
  /**
   * One flag per level, set to 1 by loadLevelProgress; index i is level i+1.
   */
  private byte[] levelUnlocked=new byte[]{0,0,0,0,0,0,0,0,0,0};
  private Font largeFont;
  private Font smallFont;
  /**
   * Takes the value of the chosen menuIndex: 1 is the menu, 2 Best Time, 3 Instructions, 4 About
   * and 6 Free Tour. Choices 0, 1 and 5 leave this canvas.
   */
  private byte screenState;
  private byte menuIndex;
  private byte hasSave;
  private byte arrowOffset;
  /**
   * The panel's top y inside a clip window that starts at y 30. scrollDir is 1 or -1 while a
   * scroll key is held, and 0 otherwise.
   */
  private byte scrollY;
  private byte scrollDir;
  private String[] menuItems;
  
  protected SelsavanCanvas(Display display,GameMidlet midlet){
    menuItems=new String[]{
      "Resume Game",
      "New Game",
      "Best Time",
      "Instructions",
      "About",
      "Quit Game",
      "Free Tour"
    };
    
    this.display=display;
    this.midlet=midlet;
    // Handed to the Nokia Sound object through init. It is played in the constructor and again on
    // every return to the menu.
    byte[] soundData=new byte[]{
      2,74,58,101,-99,-123,-75,-107,-51,-67,-43,-71,-112,4,0,91,
      52,-53,-54,44,67,36,89,18,20,33,48,40,-39,77,-79,100,88,
      72,-123,16,73,4,80,-93,40,44,-125,40,54,35,40,44,67,36,89,
      18,20,33,48,40,-39,77,-79,100,88,72,-123,16,73,4,80,-93,40,
      44,-125,40,54,32,0,0
    };
    music=new Sound(0,200L);
    music.init(soundData,1);
    largeFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    
    try{
      titleImage=toPixels(Image.createImage("/s"));
      arrowImage=toPixels(Image.createImage("/a"));
      bannerImage=toPixels(Image.createImage("/r"));
    }catch(IOException ex){}
    
    try{
      RecordStore recordStore=RecordStore.openRecordStore("a",false);
      // Record 10 holds level 10's best time. getRecord needs a buffer at least as long as the
      // record, and the 13-byte "AAA" record fits in 28 bytes.
      byte[] bytes1=new byte[28];
      recordStore.getRecord(10,bytes1,0);
      DataInputStream dataInputStream=new DataInputStream(new ByteArrayInputStream(bytes1));
      try{
        // Skipping 5 bytes passes the 2-byte UTF length and three one-byte initials to reach the
        // time.
        dataInputStream.skipBytes(5);
        
        // 720000 ms is the placeholder time of a level not finished yet
        if((dataInputStream.readLong())!=720000L){
          // A real time on level 10 adds the extra icon to the title screen.
          hasSaveIcon=1;
          try{
            saveIcon=toPixels(Image.createImage("/w"));
          }catch(IOException ex){}
        }
      }catch(IOException ex){}
      recordStore.closeRecordStore();
    }catch(RecordStoreException ex){
      // Opening a missing store throws here, so the store is created with ten placeholder records.
      initRecords();
    }
    
    // Starts on the menu at New Game with the panels scrolled to the top. Resume Game is offered
    // only if store "b" can be opened.
    hasSave=(byte)1;
    screenState=(byte)1;
    menuIndex=(byte)1;
    scrollY=(byte)30;
    
    try{
      RecordStore recordStore=RecordStore.openRecordStore("b",false);
      recordStore.closeRecordStore();
    }catch(RecordStoreException ex){
      hasSave=0;
    }
    
    display.setCurrent(this);
    music.play(1);
    thread=new Thread(this);
    thread.start();
  }
  
  /**
   * Setting the game canvas current also hides this one. playCanvas is assigned before
   * setCurrent, so that switch does not quit the app. A canvas that has released itself is
   * already on its way out and does not quit again.
   */
  public final void hideNotify(){
    if(midlet.playCanvas==null&&stopped==0) 
      midlet.exitApp();
  }
  
  /**
   * Draws the image into a same-size DirectUtils image and reads it back as 4444 ARGB shorts, row
   * by row with a scan length equal to the width, for drawPixels in paint.
   */
  private static short[] toPixels(Image image){
    int i=image.getWidth();
    int j=image.getHeight();
    short[] shorts=new short[i*j];
    Image image1=DirectUtils.createImage(i,j,0);
    DirectGraphics directGraphics=DirectUtils.getDirectGraphics(image1.getGraphics());
    directGraphics.drawImage(image,0,0,Graphics.TOP|Graphics.LEFT,0);
    directGraphics.getPixels(shorts,0,i,0,0,i,j,4444);
    return shorts;
  }
  
  /**
   * A new store numbers its records from 1, so these ten "AAA" records with 720000 ms become
   * records 1 to 10, one per level.
   */
  private final void initRecords(){
    try{
      RecordStore recordStore=RecordStore.openRecordStore("a",true);
      for(byte i=0;i<10;i=(byte)(i+1)){
        byte[] data=GameMidlet.encodeRecord("AAA",720000L);
        recordStore.addRecord(data,0,data.length);
      }
      recordStore.closeRecordStore();
    }catch(RecordStoreException ex){}
  }
  
  public final void paint(Graphics g){
    DirectGraphics directGraphics;
    if(stopped==0){
      directGraphics=DirectUtils.getDirectGraphics(g);
      directGraphics.drawPixels(titleImage,true,0,128,0,0,128,128,0,4444);
      g.setFont(smallFont);
      if(hasSaveIcon==1) 
        directGraphics.drawPixels(saveIcon,true,0,28,69,51,28,31,0,4444);
      // Every sub-screen covers the title with one ARGB fill and shows Back at the bottom right
      // for the right soft key.
      if(screenState!=1){
        directGraphics.setARGBColor(-1442840576);
        g.fillRect(0,0,128,128);
        g.setColor(16438047);
        g.drawString("Back",125,117,Graphics.TOP|Graphics.RIGHT);
        if(screenState==6){
          // OK is drawn in another colour when no level is unlocked, which is the case where
          // handleKey ignores it.
          if(hasUnlockedLevel()==0) 
            g.setColor(4868682);
          g.drawString("OK",3,117,Graphics.TOP|Graphics.LEFT);
        }
        g.setColor(16777215);
      }
      
      if(screenState==1){
        g.setColor(0);
        directGraphics.drawPixels(bannerImage,false,0,118,5,93,118,11,0,4444);
        // The right arrow uses the same pixels drawn with the horizontal flip manipulation 8192.
        // Both arrows move outward by arrowOffset.
        directGraphics.drawPixels(arrowImage,true,0,10,17-arrowOffset,94,10,9,0,4444);
        directGraphics.drawPixels(arrowImage,true,0,10,100+arrowOffset,94,10,9,8192,4444);
        g.drawString(menuItems[menuIndex],64,94,Graphics.TOP|Graphics.HCENTER);
      }else if(screenState==2){
        g.setFont(largeFont);
        g.drawString("Best Time",64,5,Graphics.TOP|Graphics.HCENTER);
        g.setFont(smallFont);
        // The clip keeps the scrolled panel within y 30 to 112. It is reset afterwards so later
        // draws are not cut off.
        g.setClip(6,30,116,82);
        g.drawImage(panelImage,6,scrollY,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,128,128);
      }else if(screenState==3){
        g.setFont(largeFont);
        g.drawString("Instructions",64,5,Graphics.TOP|Graphics.HCENTER);
        g.setFont(smallFont);
        g.setClip(8,30,112,82);
        g.drawImage(panelImage,8,scrollY,Graphics.TOP|Graphics.LEFT);
        g.setClip(0,0,128,128);
      }else if(screenState==4){
        g.setFont(largeFont);
        g.drawString("Selsavan Adventures",64,30,Graphics.TOP|Graphics.HCENTER);
        g.setFont(smallFont);
        g.drawString("v1.0",64,50,Graphics.TOP|Graphics.HCENTER);
      }else if(screenState==6){
        g.setFont(largeFont);
        g.drawString("Free Tour",64,5,Graphics.TOP|Graphics.HCENTER);
        g.setFont(smallFont);
        byte levelNumber=0;
        
        // The outer loop is the grid row, drawn as a screen column at x row*55+14. The inner
        // column steps down 17 px from y 30, so row 1, column 2 is level 8 at (69, 64).
        for(byte row=0;row<2;row=(byte)(row+1)){
          for(byte column=0;column<5;column=(byte)(column+1)){
            g.setColor(7829386);
            // Locked, unlocked and selected levels each get their own colour, and only an unlocked
            // cell can show as selected.
            if(levelUnlocked[levelNumber]==1){
              g.setColor(14540253);
              if(selectedLevelY==row&&selectedLevelX==column) 
                g.setColor(16580005);
            }
            g.drawString("Level "+(levelNumber+1),row*55+14,30+column*17,Graphics.TOP|Graphics.LEFT);
            levelNumber=(byte)(levelNumber+1);
          }
        }
      }
    }
  }
  
  /**
   * Loops until stopped is set, sleeping 1 ms per pass, so animation and scroll speeds depend on
   * how long each pass takes.
   */
  public final void run(){
    while(stopped==0){
      if(screenState==1){
        // Fires on every 21st pass, when the old animTick is 20. Starting from 0, the offset goes
        // 2, 1, 3, 2 and so on. The repaint covers the banner row, so it also redraws the menu
        // label after a left or right key.
        if(animTick++>=20){
          arrowOffset=(byte)((arrowOffset+1)%3+1);
          this.repaint(5,93,118,11);
          animTick=(byte)0;
        }
      }else if(screenState==2){
        // Moves 4 px per pass while a key is held. Going down from 30 it stops at -50, because the
        // step from -46 still passes the -49 test; going back up it stops at 30.
        if((scrollY<30&&scrollDir==1)||(scrollY>-49&&scrollDir==-1)){
          scrollY=(byte)(scrollY+(scrollDir<<2));
          this.repaint(6,30,120,82);
        }
      }else if(screenState==3){
        // Same scrolling with a bound of -40: from 30 it stops at -42, and 18 steps back up return
        // it to 30.
        if((scrollY<30&&scrollDir==1)||(scrollY>-40&&scrollDir==-1)){
          scrollY=(byte)(scrollY+(scrollDir<<2));
          this.repaint(8,30,122,82);
        }
      }
      
      this.serviceRepaints();
      
      try{
        Thread.sleep(1L);
      }catch(Exception ex){}
    }
  }
  
  protected final void keyPressed(int key){
    if(midlet.playCanvas==null) 
      handleKey(key,(byte)0);
  }
  
  protected final void keyReleased(int key){
    if(midlet.playCanvas==null) 
      handleKey(key,(byte)1);
  }
  
  // released is 0 for a key press and 1 for a key release
  private final void handleKey(int key,byte released){
    // Key codes 52, 54, 53, 50 and 56 are the digits 4, 6, 5, 2 and 8. Codes -1 to -4 are the
    // Nokia arrow keys, and -6 and -7 are the left and right soft keys.
    if(released==0){
      if(screenState==1){
        // Left wraps around: from 1 it goes to 0 only when a saved game exists, otherwise to 6,
        // and from 0 it goes to 6. No repaint is made here.
        if(key==52||key==-3){
          if(menuIndex>1) 
            menuIndex=(byte)(menuIndex-1);
          else if(menuIndex==1){
            if(hasSave==1) 
              menuIndex=(byte)(menuIndex-1);
            else 
              menuIndex=(byte)6;
          }else 
            menuIndex=(byte)6;
          return;
        }
        // Right counts up to 6, then wraps to 0 when a saved game exists, or to 1 without one.
        if(key==54||key==-4){
          if(menuIndex<6){
            menuIndex=(byte)(menuIndex+1);
          }else if(menuIndex==6){
            if(hasSave==1) 
              menuIndex=(byte)0;
            else 
              menuIndex=(byte)1;
            return;
          }
        }else if(key==-6||key==-7||key==53){
          // The chosen index becomes the screen. Every choice, Quit included, resets the scroll to
          // the top and stops the music.
          screenState=menuIndex;
          scrollY=(byte)30;
          music.stop();
          // The last-but-one PlayCanvas argument is 1 for Resume and 0 for New Game. display is
          // dropped because this canvas is finished.
          if(menuIndex==0){
            if(midlet.playCanvas==null){
              releaseResources();
              midlet.playCanvas=new PlayCanvas(display,midlet,1,(byte)0);
              display.setCurrent(midlet.playCanvas);
              display=null;
              System.gc();
            }
          }else if(menuIndex==1){
            if(midlet.playCanvas==null){
              releaseResources();
              midlet.playCanvas=new PlayCanvas(display,midlet,0,(byte)0);
              display.setCurrent(midlet.playCanvas);
              display=null;
              System.gc();
            }
          }else if(menuIndex==2){
            // Builds a 112x170 panel, since ten rows 17 px apart fill exactly 170 px. Row i reads
            // record i+1 and shows the level, the initials at x 47 and the time as mm:ss
            // right-aligned at 108, so a level without a time reads 12:00.
            panelImage=DirectUtils.createImage(112,170,0);
            Graphics g=panelImage.getGraphics();
            g.setFont(smallFont);
            g.setColor(16777215);
            try{
              RecordStore recordStore=RecordStore.openRecordStore("a",false);
              for(byte i=(byte)0;i<10;i=(byte)(i+1)){
                byte[] bytes1=new byte[28];
                recordStore.getRecord(i+1,bytes1,0);
                g.setColor(16580005);
                g.drawString("Lv "+(i+1),8,i*17,Graphics.TOP|Graphics.LEFT);
                g.setColor(16777215);
                DataInputStream dataInputStream=new DataInputStream(new ByteArrayInputStream(bytes1));
                try{
                  g.drawString(dataInputStream.readUTF(),47,i*17,Graphics.TOP|Graphics.LEFT);
                  g.drawString(GameMidlet.formatTime(dataInputStream.readLong(),(byte)1),108,i*17,Graphics.TOP|Graphics.RIGHT);
                }catch(IOException ex){}
              }
              recordStore.closeRecordStore();
            }catch(RecordStoreException ex){}
          }else if(menuIndex==3){
            buildInstructions();
          }else 
          if(menuIndex==5){
            midlet.exitApp();
          }else 
          if(menuIndex==6){
            // Reloads the unlock flags every time and puts the selection on level 1.
            loadLevelProgress();
            selectedLevelY=(byte)0;
            selectedLevelX=(byte)0;
          }
          this.repaint(0,0,128,128);
          return;
        }
      }else if(screenState==2||screenState==3){
        // Back returns to the menu and restarts the music.
        if(key==-7){
          screenState=(byte)1;
          music.play(1);
          this.repaint(0,0,128,128);
          return;
        }
        // Up or 2 sets scrollDir to 1, which raises scrollY and moves the panel down; down or 8
        // does the reverse. Releasing the key clears scrollDir below.
        if(key==-1||key==50){
          scrollDir=(byte)1;
          return;
        }
        if(key==-2||key==56){
          scrollDir=(byte)-1;
          return;
        }
      }else if(screenState==4){
        if(key==-7){
          screenState=(byte)1;
          music.play(1);
          this.repaint(0,0,128,128);
          return;
        }
      }else if(screenState==6){
        if(key==-7){
          screenState=(byte)1;
          music.play(1);
          this.repaint(0,0,128,128);
        }else if(key==53||key==-6){
          // The moves below land only on unlocked cells, so the level passed is the found index
          // plus 1.
          if(hasUnlockedLevel()!=0){
            byte l=(byte)(findLevelIndex(selectedLevelX,selectedLevelY)+1);
            releaseResources();
            midlet.playCanvas=new PlayCanvas(display,midlet,0,l);
            display.setCurrent(midlet.playCanvas);
            display=null;
            System.gc();
          }
        }else if(key==54||key==-4){
          // 4, 6, left and right step the row, while 2, 8, up and down step the column, matching
          // paint's layout. A step is taken only if the target is inside the grid and unlocked.
          if(selectedLevelY<1&&findLevelIndex(selectedLevelX,(byte)(selectedLevelY+1))!=-1) 
            selectedLevelY=(byte)(selectedLevelY+1);
        }else if(key==52||key==-3){
          if(selectedLevelY>0&&findLevelIndex(selectedLevelX,(byte)(selectedLevelY-1))!=-1) 
            selectedLevelY=(byte)(selectedLevelY-1);
        }else if(key==50||key==-1){
          if(selectedLevelX>0&&findLevelIndex((byte)(selectedLevelX-1),selectedLevelY)!=-1) 
            selectedLevelX=(byte)(selectedLevelX-1);
        }else 
        if((key==56||key==-2)&&selectedLevelX<4&&findLevelIndex((byte)(selectedLevelX+1),selectedLevelY)!=-1){
          selectedLevelX=(byte)(selectedLevelX+1);
        }
        this.repaint(0,0,128,128);
        return;
      }
    }else if((screenState==2||screenState==3)&&(key==-1||key==50||key==-2||key==56)){
      scrollDir=(byte)0;
    }
  }
  
  private byte hasUnlockedLevel(){
    for(byte i=(byte)0;i<10;i=(byte)(i+1)){
      if(levelUnlocked[i]==1) 
        return 1;
    }
    
    return 0;
  }
  
  /**
   * Maps column x and row y to row*5+x, so (3, 1) gives 8, which is level 9. Returns -1 for a
   * locked cell or one outside the 5x2 grid.
   */
  private final byte findLevelIndex(byte x,byte y){
    byte levelIndex=0;
    for(byte row=0;row<2;row=(byte)(row+1)){
      for(byte col=0;col<5;col=(byte)(col+1)){
        if(y==row&&x==col){
          if(levelUnlocked[levelIndex]==1) 
            return levelIndex;
          return -1;
        }
        levelIndex=(byte)(levelIndex+1);
      }
    }
    
    return -1;
  }
  
  private final void buildInstructions(){
    String[] instructions=new String[]{
      "Each level have 10",
      "crackers and you must",
      "get all of them to open",
      "the portal to the next",
      "level. Once the portal",
      "is open, you must find",
      "it to finish the level.",
      " You can move",
      "selsavan by using 1,2,",
      "3,4,6,and 8 (Jump left,",
      "jump up,jump right,",
      "move left,move right,",
      "and move camera)."
    };
    panelImage=DirectUtils.createImage(116,156,0);
    Graphics g=panelImage.getGraphics();
    g.setFont(smallFont);
    g.setColor(16777215);
    
    for(byte i=(byte)0;i<instructions.length;i=(byte)(i+1)) 
      g.drawString(instructions[i],56,i*12,Graphics.TOP|Graphics.HCENTER);
  }
  
  /**
   * Reads each time the same way as the constructor and stops at the first placeholder. As a
   * result, levels unlock as a run starting from level 1.
   */
  private final void loadLevelProgress(){
    try{
      RecordStore recordStore=RecordStore.openRecordStore("a",false);
      for(byte i=(byte)0;i<10;i=(byte)(i+1)){
        byte[] bytes1=new byte[28];
        recordStore.getRecord(i+1,bytes1,0);
        DataInputStream dataInputStream=new DataInputStream(new ByteArrayInputStream(bytes1));
        try{
          dataInputStream.skipBytes(5);
          
          if((dataInputStream.readLong())==720000L) 
            break;
          
          levelUnlocked[i]=(byte)1;
        }catch(IOException ex){}
      }
      recordStore.closeRecordStore();
    }catch(RecordStoreException ex){}
  }
  
  /**
   * Setting stopped ends run at its next check, blanks paint and keeps hideNotify from quitting.
   * The thread is not joined.
   */
  protected final void releaseResources(){
    stopped=(byte)1;
    thread=null;
    music=null;
    menuItems=null;
    smallFont=null;
    largeFont=null;
    saveIcon=null;
    bannerImage=null;
    arrowImage=null;
    titleImage=null;
    panelImage=null;
  }
}
