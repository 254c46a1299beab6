/*
 * Holds the position, motion, hit box and counters of one animated sprite, and loops its frame
 * index through a range that setAnimation sets and advanceFrame steps.
 */
package selsavan;

public final class Animator{
  protected short x;
  protected short y;
  protected short phase;
  protected byte frame;
  private byte frameEnd;
  private byte frameStart;
  protected byte type;
  protected byte dirX;
  protected byte dirY;
  protected byte open;
  protected byte active;
  protected byte delay;
  protected byte hit;
  protected byte width;
  protected byte height;
  protected byte boxX;
  protected byte boxY;
  protected byte boxWidth;
  protected byte boxHeight;
  protected byte skip;
  protected byte shake;
  protected byte fallTimer;
  protected byte tick;
  protected byte counter;
  protected byte triggered;
  protected byte touched;
  protected byte occupied;
  protected byte speedX;
  protected byte speedY;
  protected short direction;
  protected byte struck;
  protected byte waitCounter;
  protected byte hoverCounter;
  
  protected Animator(short x,short y,short frameWidth,byte type){
    phase=0;
    this.x=x;
    this.y=y;
    this.type=type;
  }
  
  /**
   * The old frame is compared before the increment. With start 2 and end 4, successive calls give
   * 3, 4, then 2, so the end frame is shown before the wrap.
   */
  final void advanceFrame(){
    if(frame++>=frameEnd) 
      frame=frameStart;
  }
  
  /**
   * Resetting frame to start means a new range never begins partway through the old cycle.
   */
  final void setAnimation(byte start,byte end){
    frame=start;
    frameStart=start;
    frameEnd=end;
  }
}
