/*
 * Once a second until the game's stop flag is set, adds 1000 ms to its play time, except while the
 * game is paused.
 */
package selsavan;

final class ClockThread extends Thread{
  private final PlayCanvas game;
  
  ClockThread(PlayCanvas playCanvas){
    game=playCanvas;
  }
  
  public final void run(){
    while(PlayCanvas.getStop(game)==0){
      try{
        Thread.sleep(1000L);
      }catch(Exception ex){}
      
      if(PlayCanvas.getPause(game)==0) 
        game.playTime+=1000L;
    }
  }
}
