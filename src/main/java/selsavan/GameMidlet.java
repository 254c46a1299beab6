/*
 * Runs the application lifecycle. The constructor fetches the Display, startApp builds the menu
 * canvas only once, and destroyApp saves and releases whichever canvas is live. Two static helpers
 * format times and encode a best-time record.
 */
package selsavan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
  protected SelsavanCanvas menuCanvas=null;
  protected PlayCanvas playCanvas=null;
  private Display display=null;
  
  public GameMidlet(){
    if(display==null) 
      display=Display.getDisplay(this);
  }
  
  protected void startApp(){
    if(menuCanvas==null) 
      menuCanvas=new SelsavanCanvas(display,this);
  }
  
  protected void pauseApp(){}
  
  /**
   * Only one canvas is released here: while a game canvas exists, the menu canvas is left alone.
   * If a name is being entered, play time is zeroed before saveGame(1).
   */
  protected void destroyApp(boolean unconditional){
    if(playCanvas!=null){
      if(playCanvas.enteringName==1){
        playCanvas.playTime=0L;
        playCanvas.saveGame(1);
      }
      
      playCanvas.releaseAll();
      playCanvas=null;
    }else 
    if(menuCanvas!=null){
      menuCanvas.releaseResources();
      menuCanvas=null;
    }
    
    display=null;
    System.gc();
  }
  
  /**
   * Splits milliseconds into zero-padded fields. For example, 3723000 gives 1 h, 2 min and 3 s,
   * which prints as "01:02:03", or as "02:03" when hideHours is nonzero. The placeholder 720000
   * shows as "12:00".
   */
  protected static String formatTime(long milliseconds,byte hideHours){
    long hours=milliseconds/3600000L;
    long minutes=(milliseconds-hours*3600000L)/60000L;
    long seconds=(milliseconds-hours*3600000L-minutes*60000L)/1000L;
    String s2=(new Long(hours)).toString();
    String s3=(new Long(minutes)).toString();
    String s4=(new Long(seconds)).toString();
    
    if(s2.length()==1) 
      s2=new StringBuffer().append("0").append(s2).toString();
    if(s3.length()==1) 
      s3=new StringBuffer().append("0").append(s3).toString();
    if(s4.length()==1) 
      s4=new StringBuffer().append("0").append(s4).toString();
    
    if(hideHours==0) 
      return new StringBuffer().append(s2).append(":").append(s3).append(":").append(s4).toString();
    
    return new StringBuffer().append(s3).append(":").append(s4).toString();
  }
  
  /**
   * writeUTF puts a 2-byte length before the text, so "AAA" takes 5 bytes and the 8-byte long
   * follows, for 13 bytes in all. This is why readers skip 5 bytes to reach the time.
   */
  protected static byte[] encodeRecord(String initials,long time){
    ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
    DataOutputStream dataOutputStream=new DataOutputStream(byteArrayOutputStream);
    try{
      dataOutputStream.writeUTF(initials);
      dataOutputStream.writeLong(time);
    }catch(IOException ex){}
    return byteArrayOutputStream.toByteArray();
  }
  
  protected final void exitApp(){
    destroyApp(false);
    
    notifyDestroyed();
  }
}
